/*
 * Shows the stops of one line in one direction from the itinerary provider, and while resumed asks
 * STIBService every 10 s to refresh that itinerary. setupLineDirectionModeAndDestination fills the
 * line, direction, mode and adapter fields; until its first call, startThread does nothing.
 * Results come back as a broadcast that is registered in onResume and unregistered in onPause. A
 * failure shows an error dialog, an unavailability message shows its own dialog, each at most once
 * per instance, and a success scrolls once toward a nearby stop. Tapping a stop launches its
 * waiting times and finishes the activity.
 */
package be.evletor.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import be.evletor.R;
import be.evletor.adapters.ItineraryAdapter;
import be.evletor.application.STIBApplication;
import be.evletor.listeners.WaitingTimeLauncher;
import be.evletor.messages.ItineraryMessage;
import be.evletor.provider.STIBProvider;
import be.evletor.service.STIBService;
import be.evletor.util.Log;

import java.util.List;

public class LineFragment extends ListFragment implements AdapterView.OnItemClickListener {

	/**
	 * Intent extra keys that ModeFragment uses when it starts LineActivity for a chosen line and
	 * destination.
	 */
	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_LINE = "line";
	public static final String EXTRA_DIRECTION = "direction";
	public static final String EXTRA_DESTINATION = "destination";
	
	protected String mode;
	protected String line;
	protected String direction;
	protected String destination;
	
	protected boolean dialogshown = false;
	/**
	 * Only the thread stored here keeps polling; replacing it makes the older thread exit after
	 * its current sleep.
	 */
	protected volatile Thread refreshThread;
	/**
	 * Set in onPause and reportError, cleared in onResume; the polling loop reads it between
	 * sleeps.
	 */
	protected volatile boolean stopped = false;
	public static final int ERROR_DIALOG_DUE_TO_IO = 25302;
	public static final int IO_EXCEPTION = 25303;

	protected List<ItineraryMessage> stops;
	protected ItineraryAdapter itineraryAdapter = null;

	protected Location location = null;

	protected boolean isFirstDisplay = true;

	/**
	 * Neither dialog flag is saved to the bundle, so a recreated fragment may show each dialog
	 * once more.
	 */
	protected boolean hasShownDialog = false;
	protected boolean hasShownUnavailabilityDialog = false;
	private static final String EXTRA_HASJUMPEDTOCLOSESTSTOP = "hasjumpedtocloseststop";
	private static final String EXTRA_UNAVAILABILITY_MESSAGE = "unavailabilitymessage";
	/**
	 * Saved across recreation so that a rotation does not scroll the list to the nearest stop
	 * again.
	 */
	protected boolean hasJumpedToClosestStop = false;
	/**
	 * Set on the first setup call only; it gates startThread so that no thread polls before line,
	 * direction and mode are known.
	 */
	private boolean isInitialized = false;

	/**
	 * Created with the fragment, so posted selections run on the thread that built it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Target list position, stored for the posted Runnable to read.
	 */
	private int mSelection;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.listlayout, container, false);
    }
	
	public void setupLineDirectionModeAndDestination(String line, String direction, String mode, String destination) {
		this.line = line;
		this.direction = direction;
		this.mode = mode;
		this.destination = destination;
		
		// Itinerary rows are addressed by line and direction in the path; for example, line "7"
		// with direction "2" appends "7/2".
		Cursor c = getActivity().getContentResolver().query(Uri.withAppendedPath(STIBProvider.URI_ITINERARY, line + "/" + direction), null, null, null, null);
		
		// The first call builds the adapter, and later calls only swap its cursor, which also
		// closes the previous one.
		if (itineraryAdapter == null) {
			itineraryAdapter = new ItineraryAdapter(getActivity(), c , mode, line, null);
		} else {
			itineraryAdapter.changeCursor(c);
		}
		
		if (c.getCount() > 0) {
			jumpToClosestStop();
		}
		
		STIBApplication.getInstance().track("/line/" + mode + "/" + line + "/" + direction + "/" + destination);
		
		// Later calls start no new thread: the running loop reads the line, direction and mode
		// fields on every pass, so it picks up the new values.
		if (!isInitialized) {
			isInitialized = true;
			startThread();
		}
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	getListView().setOnItemClickListener(this);
    	View headerView = new View(getActivity());
		headerView.setLayoutParams(new AbsListView.LayoutParams(10, (int) getActivity().getResources().getDimension(R.dimen.standardspacing)));
		
		View footerView = new View(getActivity());
		footerView.setLayoutParams(new AbsListView.LayoutParams(10, (int) getActivity().getResources().getDimension(R.dimen.standardspacing)));
		
		// Spacers go in before the adapter is set, so list position 0 is the header and cursor row
		// n sits at position n + 1.
		getListView().addHeaderView(headerView);
		getListView().addFooterView(footerView);
		setListAdapter(itineraryAdapter);
		
		// The presence values are cleared only on a fresh start, not when the fragment is
		// restored.
		if (savedInstanceState == null) {
			resetPresence();
        }
		
		if (savedInstanceState != null) {
			hasJumpedToClosestStop = savedInstanceState.getBoolean(EXTRA_HASJUMPEDTOCLOSESTSTOP, false);
		}
		
    }
      
    private void resetPresence() {
    	// Writes an empty presence value to every itinerary row of the current line and direction,
    	// since the selection is null.
    	ContentValues cv = new ContentValues(1);
		cv.put("presence", "");
		getActivity().getContentResolver().update(Uri.withAppendedPath(STIBProvider.URI_ITINERARY, line + "/" + direction), cv, null, null);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	outState.putBoolean(EXTRA_HASJUMPEDTOCLOSESTSTOP, hasJumpedToClosestStop);
    	
    	super.onSaveInstanceState(outState);
    }

	protected String getLanguage() {
		String language = getResources().getConfiguration().locale.getLanguage();
		// Any language except Dutch falls back to French; for example, "en" gives "fr".
		if (!language.equals("nl"))
			language = "fr";
		return language;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Matches the registration in onResume; setting stopped makes the polling thread quit once
		// its current sleep ends.
		getActivity().unregisterReceiver(receiver);
		stopped = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Must be cleared before startThread, or the new thread would exit on its first check.
		stopped = false;
		getActivity().registerReceiver(receiver,
				new IntentFilter("be.evletor.action.fetchitineraryresult"));
		
		// Replaces refreshThread, so a thread left over from before the pause stops when it wakes
		// up, even if stopped is false again.
		startThread();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("be.evletor.action.fetchitineraryresult".equals(intent
					.getAction())) {
				// A broadcast without the success extra counts as a success.
				if (!intent.getBooleanExtra("be.evletor.extra.success", true)) {
					if (!hasShownDialog) {
						AlertDialogFragment alertDialog = new AlertDialogFragment();
						// The dialog reaches this fragment through its target, so the link
						// survives when the framework recreates the dialog.
						alertDialog.setTargetFragment(LineFragment.this, 0);
						alertDialog.show(getFragmentManager(), "dialog");
						hasShownDialog = true;
					}
				} else {
					jumpToClosestStop();
				}
				
				// Checked separately from success, so one broadcast can show both the error dialog
				// and the unavailability dialog.
				if (intent.getStringExtra("be.evletor.extra.unavailability.message") != null && !hasShownUnavailabilityDialog) {
					UnavailabilityDialogFragment udf = new UnavailabilityDialogFragment(intent.getStringExtra("be.evletor.extra.unavailability.message"));
					udf.setTargetFragment(LineFragment.this, 0);
					udf.show(getFragmentManager(), "dialog");
					hasShownUnavailabilityDialog = true;
				}
			}
		}
	};

	/**
	 * Each call starts a new thread. It sends a fetch request, then sleeps 10000 ms, until stopped
	 * becomes true or a newer call has started another thread. Because both are checked only
	 * between sleeps, a stop can take up to 10 s to be noticed.
	 */
	public void startThread() {
		if (isInitialized) {
			Thread t = new Thread() {
				public void run() {
					// Ask the service for fresh itinerary data every 10 seconds until stopped
					while (!stopped && refreshThread == this) {
						Intent i = new Intent(getActivity(), STIBService.class);
						i.setAction("be.evletor.action.fetchitinerary");
						i.putExtra("be.evletor.extra.line", line);
						i.putExtra("be.evletor.extra.destinationcode", direction);
						i.putExtra("be.evletor.extra.mode", mode);
						getActivity().startService(i);
						SystemClock.sleep(10000);
					}
				}
			};
			// Assigned before start so that the new thread's first loop check sees itself as the
			// current thread.
			refreshThread = t;
			t.start();
		}
	}

	protected void reportError() {
		// Ends the polling loop until the next onResume clears the flag and starts a new thread.
		stopped = true;
	}
	
	/**
	 * Static, like the dialog below, so that the framework can build it again after a rotation;
	 * the line screen is its target fragment.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					getActivity());
			alertBuilder
					.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.ioerrorvehiclesonline))
					.setNeutralButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									ItineraryAdapter itineraryAdapter = ((LineFragment) getTargetFragment()).itineraryAdapter;
									// Closing the error dialog finishes the activity only when
									// there are no stops to show, either because the cursor is
									// null or because it has no rows.
									if (itineraryAdapter.getCursor() == null
											|| itineraryAdapter.getCursor().getCount() == 0) { 
										getActivity().finish();
									}
								}
							});
			return alertBuilder.create();
		}
	}
	
	public static class UnavailabilityDialogFragment extends DialogFragment {
		
		/**
		 * An empty constructor lets the framework rebuild the dialog; the message is restored from
		 * the arguments set by the other constructor.
		 */
		public UnavailabilityDialogFragment() {
		}
		
		public UnavailabilityDialogFragment(String unavailabilityMessage) {
			Bundle arguments = new Bundle();
			arguments.putString(EXTRA_UNAVAILABILITY_MESSAGE, unavailabilityMessage);
			setArguments(arguments);
		}
		
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					getActivity());
			
			// The title takes the line from the target fragment.
			alertBuilder.setTitle(getString(R.string.ligne) + " " + ((LineFragment) getTargetFragment()).line);
			alertBuilder
					.setMessage(getArguments().getString(EXTRA_UNAVAILABILITY_MESSAGE))
					.setNeutralButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							});
			return alertBuilder.create();
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		Cursor c = itineraryAdapter.getCursor();
		// Subtracting 1 skips the spacer header; the spacers have no row.
		if (!c.moveToPosition(position - 1))
			return;
		
		// Stop id and name come from the tapped row; line, direction, mode and destination come
		// from this fragment.
		WaitingTimeLauncher wtl = new WaitingTimeLauncher(getActivity(), line, direction, mode, c.getString(c.getColumnIndex("stopid")),
				c.getString(c.getColumnIndex("stopname")), destination);
		wtl.launch();
		
		// The line screen closes once the waiting-time screen has been launched.
		getActivity().finish();
	}
	
	private void jumpToClosestStop() {
		Log.v(getClass().getName(), "Jump to closest stops / " + hasJumpedToClosestStop);
		
		if (!hasJumpedToClosestStop) {
			// A strict less-than keeps the first of several equally close rows; position stays -1
			// if the cursor is empty.
			Double minDistance = Double.MAX_VALUE;
			int position = -1;
			
			Cursor c = itineraryAdapter.getCursor();
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					Double distance = c.getDouble(c.getColumnIndex("distance"));
					if (distance < minDistance) {
						minDistance = distance;
						position = c.getPosition();
					}
				} while (c.moveToNext());
			}
			
			Log.v(getClass().getName(), "Jump to closest stops / " + position);
			
			// Scrolls only when a stop lies nearer than 0.25 in the units of the distance column;
			// otherwise the flag stays false and the next successful refresh tries again.
			if (position != -1 && minDistance < 0.25) {
				
				// Scroll so that the closest stop appears roughly in the middle of the screen
				int height = getActivity().getWindow().getWindowManager().getDefaultDisplay().getHeight();
				float itemHeight = getResources().getDimension(R.dimen.itineraryheight);
				// Number of rows to keep above the closest stop: with a height of 800 and an item
				// height of 80, floor(10) - 2 = 8, and 8 / 2 gives 4.
				double previousStops = ((Math.floor(height / itemHeight)) - 2) / 2;
				
				// The target must be positive and below the row count; for example, a closest row
				// of 9 with 4 rows above gives a selection of 5, while a closest row of 3 gives -1
				// and no scroll.
				if (position - (int) previousStops > 0 && position - (int) previousStops < c.getCount()) {
					
					mSelection = position - (int) previousStops;
					
					// Posted to the handler rather than applied directly, so setSelection runs on
					// the handler's thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							getListView().setSelection(mSelection);
						}
					});
					
					Log.v(getClass().getName(), "Jump to closest stops / Setting selection / " + (position - (int) previousStops));
				}
				
				// Set whenever a close stop exists, even if the range check skipped the scroll.
				hasJumpedToClosestStop = true;
			}
		}
	}

}
