/*
 * Shows the real-time waiting times and the timetable of one line at one stop in two tabs, with a
 * banner for service interruptions and footers for warnings. Background threads download data
 * through the parsers, store it in fields and post a message to the handler, which draws the lists
 * on the main thread. setupFragment must run after onActivityCreated has built the views and
 * adapter; it starts a one-time load and a refresh loop every ten seconds, both governed by the
 * stopped and paused flags. The timetable is fetched only when its tab is first opened. The
 * instance is retained, so data already loaded is redrawn when the view is rebuilt.
 */
package be.evletor.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import be.evletor.R;
import be.evletor.activity.WaitingTime;
import be.evletor.adapters.ScheduleAdapter;
import be.evletor.adapters.SectionedWaitingTimeAdapter;
import be.evletor.application.STIBApplication;
import be.evletor.messages.BarredDestinationMessage;
import be.evletor.messages.InterruptionMessage;
import be.evletor.messages.PositionMessage;
import be.evletor.messages.ScheduleMessage;
import be.evletor.messages.WaitingTimeMessage;
import be.evletor.parsers.ScheduleParser;
import be.evletor.parsers.WaitingTimeParser;
import be.evletor.util.HistoryFavoriteUtil;
import be.evletor.util.Log;
import be.evletor.util.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RealtimeAndScheduleFragment extends Fragment {

	/**
	 * Set by the loader threads, read by the handler; null means no waiting times have been
	 * fetched yet.
	 */
	protected List<WaitingTimeMessage> waitingTimes;
	protected PositionMessage positionMessage;
	protected InterruptionMessage interruptionMessage;

	/**
	 * Set in onDestroy; it ends the refresh loop and keeps threads from posting to the handler
	 * once true.
	 */
	protected boolean stopped = false;
	protected boolean errorshown = false;
	/**
	 * Becomes true only after a timetable result reaches the handler, so a failed load is tried
	 * again the next time the schedule tab opens.
	 */
	protected boolean isTheoricScheduleLoaded = false;
	/**
	 * Toggled by onPause and onResume; the refresh loop keeps sleeping while it is set but skips
	 * the download.
	 */
	protected boolean paused = false;
	protected boolean isFavorite = false;
	protected SectionedWaitingTimeAdapter waitingTimeAdapter = null;
	/**
	 * True while the no-results footer is attached to the waiting time list.
	 */
	protected boolean hasFooter = false;

	protected List<ScheduleMessage> scheduleTimes;
	protected List<BarredDestinationMessage> barredDestinations;

	protected ListView schedulesListView = null;
	protected ScheduleAdapter schedulesAdapter = null;

	protected ListView waitingTimeListView = null;

	protected TextView textViewTitle;
	protected TextView textViewContent;

	protected ProgressBar progressBarWaitingTime = null;
	protected ProgressBar progressBarSchedules = null;

	protected String iti;
	protected String lineNumber;
	protected String mode;
	protected String destination;
	protected String haltNumber;
	protected String haltName;

	protected LinearLayout linearLayoutInterruptionMessage;

	protected Thread refreshThread;

	protected Typeface brusselineRegular;
	protected Typeface brusselineBold;

	protected TextView footerView = null;

	/**
	 * Codes the handler reads from Message.arg1; any other message, such as sendEmptyMessage(0),
	 * is treated as new waiting times.
	 */
	public static final int IO_EXCEPTION = 25301;
	public static final int REFRESHSCHEDULES = 25303;
	/**
	 * Compared with Message.what, not arg1, and its branch does nothing.
	 */
	public static final int MSG_REMOVELOADINGDIALOG = 25306;
	/**
	 * Index of the tab to restore: 0 for real time, 1 for schedule, in the order the tabs are
	 * added.
	 */
	protected int currentTab = 0;
	public static final String REALTIME = "realtime";
	public static final String SCHEDULE = "schedule";

	/**
	 * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	public static final int MENU_RELOAD = 0;
	public static final int MENU_MAP = 1;
	public static final int MENU_STREETVIEW = 2;
	public static final int MENU_FAVORITE = 3;
	public static final int MENU_FOURSQUARE = 4;

	public static final String ITINERARY = "be.evletor.ITINERARY";
	public static final String LINENUMBER = "be.evletor.LINENUMBER";
	public static final String MODE = "be.evletor.MODE";
	public static final String DESTINATION = "be.evletor.DESTINATION";
	public static final String HALTNUMBER = "be.evletor.HALTNUMBER";
	public static final String HALTNAME = "be.evletor.HALTNAME";

	public static final int ERROR_DIALOG_DUE_TO_IO = 25307;

	/**
	 * Created with the fragment on the main thread, so its messages run there and may touch views
	 * even though background threads post them.
	 */
	protected Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Log.v(getClass().getName(), "***** handler handle message *****");

			// The schedule list is made visible before it is filled, then the flag stops later tab
			// switches from downloading again.
			if (msg != null && msg.arg1 == REFRESHSCHEDULES) {
				showSchedules(true); // remove loading animation

				renderSchedule();

				isTheoricScheduleLoaded = true;

			} else if (msg != null && msg.arg1 == IO_EXCEPTION) { // IO Exception

				// One error dialog at a time: errorshown stays set until its Close button clears it.
				// It is also shown when the screen went to the background after saving its state.
				if (!errorshown) {
					errorshown = true;
					AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
					alertDialogFragment.setTargetFragment(RealtimeAndScheduleFragment.this, 0);
					getFragmentManager().beginTransaction().add(alertDialogFragment, "dialog").commitAllowingStateLoss();
				}

				// continue anyway, this will show "no results found"
				refreshWaitingTimes();
				showSchedules(true); // remove loading animation
				renderSchedule();

			} else if (msg != null && msg.what == MSG_REMOVELOADINGDIALOG) {

			} else {
				refreshWaitingTimes();
				showWaitingTime(true); // remove loading animation
			}

		}
	};

	protected TextView scheduleFooterView = null;
	protected List<View> barredDestinationFooterViews = new ArrayList<View>();

	/**
	 * Reports an error to the user
	 */
	protected void reportError() {

		// Goes through the handler because background threads call this and the dialog must be
		// shown on the main thread.
		Message msg = new Message();
		msg.arg1 = IO_EXCEPTION;
		// Nothing is posted once the fragment is stopped.
		if (!stopped) {
			handler.sendMessage(msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.v(getClass().getName(), "***** onCreate *****");
		// The fragment outlives configuration changes, so the data fields stay set and
		// onActivityCreated can redraw them without downloading again.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.v(getClass().getName(), "***** onCreateView *****");

		// Inflated without attaching; the fragment manager adds the returned view to the
		// container.
		View view = inflater.inflate(R.layout.waitingtime, container, false);

		return view;
	}

	/**
	 * Setup a new fragment, for example when moving to another waiting time
	 * 
	 * @param lineNumber
	 * @param iti
	 * @param mode
	 * @param destination
	 * @param haltNumber
	 * @param haltName
	 */
	public void setupFragment(String lineNumber, String iti, String mode, String destination, String haltNumber,
			String haltName) {
		this.iti = iti;
		this.lineNumber = lineNumber;
		this.mode = mode;
		this.destination = destination;
		this.haltNumber = haltNumber;
		this.haltName = haltName;

		// waitingTimeAdapter is created in onActivityCreated, so calling this earlier fails on a
		// null adapter.
		waitingTimeAdapter.setCurrentLineNumber(lineNumber);
		loadAndLayoutWaitingTimes();
		STIBApplication.getInstance().track(
				"/waitingtime/" + mode + "/" + lineNumber + "/" + iti + "/" + destination + "/" + haltNumber + "/"
						+ haltName + "/");

		invalidateMenu();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		Log.v(getClass().getName(), "***** onActivityCreated *****");

		// Adding tabs
		TabHost tabHost = (TabHost) getView().findViewById(android.R.id.tabhost);
		// setup must come before addTab when the TabHost is found in a layout rather than hosted
		// by a TabActivity.
		tabHost.setup();

		tabHost.addTab(tabHost.newTabSpec(REALTIME)
				.setIndicator(getString(R.string.realtime), getResources().getDrawable(R.drawable.ic_tab_realtime))
				.setContent(R.id.waitingtimelayout));

		tabHost.addTab(tabHost.newTabSpec(SCHEDULE)
				.setIndicator(getString(R.string.schedules), getResources().getDrawable(R.drawable.ic_tab_schedule))
				.setContent(R.id.schedulelayout));

		// The listener is set after the tab is restored, so reselecting the schedule tab here does
		// not start a timetable download.
		tabHost.setCurrentTab(currentTab);

		tabHost.setOnTabChangedListener(new ScheduleTabChangeListener());

		saveToBookmarks();

		brusselineRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BRUSSELR.TTF");
		brusselineBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BRUSSELB.TTF");

		linearLayoutInterruptionMessage = (LinearLayout) getView().findViewById(R.id.linearLayoutInterruptionMessage);
		textViewContent = (TextView) linearLayoutInterruptionMessage.findViewById(R.id.textViewContents);
		textViewContent.setTypeface(brusselineRegular);
		textViewTitle = (TextView) linearLayoutInterruptionMessage.findViewById(R.id.textViewTitle);
		textViewTitle.setTypeface(brusselineBold);
		linearLayoutInterruptionMessage.setVisibility(View.GONE);

		waitingTimeListView = (ListView) getView().findViewById(R.id.waitingtimelist);
		waitingTimeAdapter = new SectionedWaitingTimeAdapter(getActivity(), lineNumber);
		waitingTimeListView.setAdapter(waitingTimeAdapter);

		schedulesListView = (ListView) getView().findViewById(R.id.schedulelist);

		progressBarSchedules = (ProgressBar) getView().findViewById(R.id.scheduleempty);
		progressBarWaitingTime = (ProgressBar) getView().findViewById(R.id.waitingtimeempty);

		// Data kept by the retained instance is drawn right away and the spinners are hidden.
		if (waitingTimes != null) {
			refreshWaitingTimes();
			showWaitingTime(true);

		}

		if (scheduleTimes != null) {
			renderSchedule();
			showSchedules(true);

		}

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Add the current waiting time to the history
	 */
	protected void saveToBookmarks() {

		// The history entry uses the type "h", while favorites use "f" in toggleFavorite;
		// coordinates are passed as null until a position has been parsed.
		if (lineNumber != null) {
			HistoryFavoriteUtil.addBookmarkLine(getActivity(), lineNumber, iti, mode, haltNumber, haltName, destination,
					"h", positionMessage == null ? null : positionMessage.getLatitude(), positionMessage == null ? null
							: positionMessage.getLongitude());
		}
		// Called both from onActivityCreated and from the loader thread, so the favorite state is
		// read again once data has arrived.
		isFavorite = HistoryFavoriteUtil.isFavorite(getActivity(), haltNumber, iti, lineNumber);
		invalidateMenu();
	}

	/**
	 * Get the URL to retrieve waiting times
	 * 
	 * @return the URL as a string
	 */
	protected String getUrl() {
		// The base query already holds a parameter, so each optional one can begin with "&". For
		// example, line "3", mode "T", halt "5", a null iti and a French locale add
		// "&line=3&mode=T&halt=5&lang=fr". Values are appended as given.
		String url = "http://m.evletor.be/api/getwaitingtimes.php?1=1"; //$NON-NLS-1$
		if (lineNumber != null) {
			url += "&line=" + lineNumber; //$NON-NLS-1$
		}
		if (mode != null) {
			url += "&mode=" + mode; //$NON-NLS-1$
		}
		if (iti != null) {
			url += "&iti=" + iti; //$NON-NLS-1$
		}
		if (haltNumber != null) {
			url += "&halt=" + haltNumber; //$NON-NLS-1$
		}

		url += "&lang=" + getResources().getConfiguration().locale.getLanguage();

		Log.v(getClass().getSimpleName(), "URL: " + url); //$NON-NLS-1$

		return url;
	}

	/**
	 * Get URL for schedule times
	 * 
	 * @return the URL as a string
	 */
	protected String getScheduleUrl() {
		// Builds the same query as getUrl for the timetable endpoint, so both requests describe
		// the same line, mode, route and stop.
		String url = "http://m.evletor.be/api/getschedule.php?1=1"; //$NON-NLS-1$
		if (lineNumber != null) {
			url += "&line=" + lineNumber; //$NON-NLS-1$
		}
		if (mode != null) {
			url += "&mode=" + mode; //$NON-NLS-1$
		}
		if (iti != null) {
			url += "&iti=" + iti; //$NON-NLS-1$
		}
		if (haltNumber != null) {
			url += "&halt=" + haltNumber; //$NON-NLS-1$
		}
		url += "&lang=" + getResources().getConfiguration().locale.getLanguage();

		Log.v(getClass().getName(), url);

		return url;
	}

	/**
	 * Removes loading bar and shows schedule
	 * 
	 * @param visible
	 */
	protected void showSchedules(boolean visible) {
		// True hides the spinner and shows the list; false does the reverse.
		progressBarSchedules.setVisibility(visible ? View.GONE : View.VISIBLE);
		schedulesListView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Removes loading bar and shows waiting time
	 * 
	 * @param visible
	 */
	protected void showWaitingTime(boolean visible) {
		// Same toggle as showSchedules, for the real-time tab.
		progressBarWaitingTime.setVisibility(visible ? View.GONE : View.VISIBLE);
		waitingTimeListView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Loads the waiting time in a background thread
	 */
	protected void loadAndLayoutWaitingTimes() {

		// The first full download runs only when nothing has been loaded, so a retained instance
		// with data skips it and relies on the refresh loop.
		if (waitingTimes == null && positionMessage == null && interruptionMessage == null && scheduleTimes == null) {
			Log.v(WaitingTime.class.getName(), "data = null");
			showWaitingTime(false);
			showSchedules(false);

			Thread startThread = new Thread() {

				@Override
				public void run() {
					try {
						Log.v(getClass().getName(), "URL: " + getUrl());
						WaitingTimeParser waitingTimeParser = new WaitingTimeParser(getUrl());
						// One response gives three results: waiting times, the stop position used
						// by the map, street view and bookmarks, and any interruption message.
						waitingTimes = waitingTimeParser.parse();
						positionMessage = waitingTimeParser.parsePosition();
						interruptionMessage = waitingTimeParser.parseMessage();

						saveToBookmarks();

						if (!stopped) {
							handler.sendEmptyMessage(0);
						}

					} catch (Exception e) {
						e.printStackTrace();
						reportError();
					}
				}
			};
			startThread.start();
		}

		// Separate thread to retrieve the waiting times in the background
		refreshThread = new Thread() {

			@Override
			public void run() {

				while (!stopped) {
					try {
						Log.v(getClass().getName(), "***** Thread sleep ******");

						Thread.sleep(10000); // 10 secs
						Log.v(getClass().getName(), "***** Thread wake up ******");

						if (!paused) {
							WaitingTimeParser waitingTimeParser = new WaitingTimeParser(getUrl());
							// Only the waiting times are refreshed here; the position and
							// interruption message stay as the first load left them.
							waitingTimes = waitingTimeParser.parse();

							if (!stopped) {
								handler.sendEmptyMessage(0);
							}
						}
					} catch (Exception e) {

						e.printStackTrace();
						reportError();
					}
				}
			}
		};
		refreshThread.start();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, MENU_RELOAD, 0, R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, MENU_MAP, 0, R.string.map).setIcon(android.R.drawable.ic_menu_mapmode);
		menu.add(0, MENU_STREETVIEW, 0, R.string.streetview).setIcon(android.R.drawable.ic_menu_camera);

		// The favorite item's label and star depend on isFavorite, so the menu must be rebuilt
		// after that flag changes.
		if (isFavorite) {
			menu.add(0, MENU_FAVORITE, 0, R.string.unmarkfavorite).setIcon(android.R.drawable.btn_star_big_on);
		} else {
			menu.add(0, MENU_FAVORITE, 0, R.string.markfavorite).setIcon(android.R.drawable.btn_star_big_off);
		}
		// The external search item appears only when the application enables it.
		if (STIBApplication.getInstance().isFoursquareEnabled()) {
			menu.add(0, MENU_FOURSQUARE, 0, "Foursquare").setIcon(android.R.drawable.ic_menu_share);
		}
	}

	protected void callMap() {
		// Does nothing until a position has been parsed. For latitude 50.85 and longitude 4.35 the
		// URI is "geo:0,0?q=50.85,4.35&z=10", a query around that point at zoom 10.
		if (positionMessage != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="
					+ positionMessage.getLatitude() + "," + positionMessage.getLongitude() + "&z=10"));
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_RELOAD:
			reloadWaitingTimesManually();
			return true;
		case MENU_MAP:
			callMap();
			return true;
		case MENU_STREETVIEW:
			// Opens a street view URI for the stop's coordinates, or does nothing without a
			// position.
			if (positionMessage != null) {
				String uri = "google.streetview:cbll=" + positionMessage.getLatitude() + ","
						+ positionMessage.getLongitude();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(intent);
			}
			return true;
		case MENU_FAVORITE:
			toggleFavorite();
			return true;
		case MENU_FOURSQUARE:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The one-argument URLEncoder.encode uses the platform default charset to encode the
			// stop name and suffix as the search query.
			intent.setData(Uri.parse("http://m.foursquare.com/search?q="
					+ URLEncoder.encode(haltName + " STIB")));
			startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Share something using an intent
	 * 
	 * @param subject
	 * @param text
	 */
	public void share(String subject, String text) {
		// Sends plain text with a subject through a chooser titled "Share", so the user picks the
		// receiving app.
		final Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		startActivity(Intent.createChooser(intent, "Share"));
	}

	/**
	 * Allows to bookmark or remove this waitingtime
	 */
	private void toggleFavorite() {
		// A favorite is removed by stop, route and line with the type "f". Adding stores the same
		// fields as the history entry.
		if (isFavorite) {
			HistoryFavoriteUtil.deleteFromBookmarks(getActivity(), haltNumber, iti, lineNumber, "f");
			Util.ShowToast(getActivity(), getString(R.string.stopremovedfromfavorites));
		} else {
			HistoryFavoriteUtil.addBookmarkLine(getActivity(), lineNumber, iti, mode, haltNumber, haltName, destination,
					"f", positionMessage == null ? null : positionMessage.getLatitude(), positionMessage == null ? null
							: positionMessage.getLongitude());

			Util.ShowToast(getActivity(), getString(R.string.stopaddedtofavorites));

		}
		isFavorite = !isFavorite;
		// invalidateMenu reads the stored favorite state again, so what was saved decides the menu
		// label, not only the flipped flag.
		invalidateMenu();

	}

	/**
	 * Manually refresh the waitingtimes
	 */
	protected void reloadWaitingTimesManually() {

		Thread reloadThread = new Thread() {

			@Override
			public void run() {
				try {

					WaitingTimeParser waitingTimeParser = new WaitingTimeParser(getUrl());
					// Unlike the other loaders, a failure here is only printed; no error dialog
					// appears.
					waitingTimes = waitingTimeParser.parse();

					if (!stopped) {
						handler.sendEmptyMessage(0);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		reloadThread.start();
	}

	@Override
	public void onDestroy() {

		Log.v(getClass().getName(), "***** onDestroy *****");
		// stopped is set only once a refresh thread exists. The loop then ends after its current
		// sleep, and no message is posted after that.
		if (refreshThread != null) {
			stopped = true;
		}
		super.onDestroy();
	}

	/**
	 * Display the waiting times
	 */
	protected void refreshWaitingTimes() {
		Log.v(getClass().getName(), "refreshWaitingTimes");
		// The banner shows only when the interruption text is not empty, in white on red.
		if (interruptionMessage != null && interruptionMessage.getMessage().length() > 0) {
			linearLayoutInterruptionMessage.setVisibility(View.VISIBLE);
			textViewContent.setText(interruptionMessage.getMessage());
			textViewContent.setTextColor(Color.WHITE);
			textViewTitle.setTextColor(Color.WHITE);
			linearLayoutInterruptionMessage.setBackgroundColor(Color.parseColor("#cc0000"));
		} else {
			linearLayoutInterruptionMessage.setVisibility(View.GONE);
		}

		// A null list leaves the adapter's earlier waiting times in place.
		if (waitingTimes != null) {
			waitingTimeAdapter.setWaitingTimes(waitingTimes);
		}

		// The warning footer appears only when there are no waiting times and no interruption
		// text. hasFooter tracks whether that footer is currently attached, so it is never added
		// twice.
		if ((waitingTimes != null && waitingTimes.size() != 0)
				|| (interruptionMessage != null && interruptionMessage.getMessage() != null && interruptionMessage
						.getMessage().length() != 0)) {
			if (hasFooter) {
				waitingTimeListView.removeFooterView(footerView);
				// The adapter is set again after each footer change, since older platform versions
				// accept footers only before setAdapter.
				waitingTimeListView.setAdapter(waitingTimeAdapter);
				hasFooter = false;
			}

		} else {
			if (!hasFooter) {
				footerView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.warningitem, null);
				hasFooter = true;
				waitingTimeListView.addFooterView(footerView);
				waitingTimeListView.setAdapter(waitingTimeAdapter);
				Log.v(getClass().getName(), "Putting footer");
			}
		}
	}

	/**
	 * Display the schedules
	 */
	protected void renderSchedule() {
		// A null or empty timetable takes the else branch and shows the not-working warning
		// instead.
		if (scheduleTimes != null && scheduleTimes.size() > 0) {
			// A page view is recorded only when a timetable has rows.
			STIBApplication.getInstance().track(
					"/schedule/" + mode + "/" + lineNumber + "/" + iti + "/" + destination + "/" + haltNumber + "/"
							+ haltName + "/");
			schedulesAdapter = new ScheduleAdapter(getActivity(), scheduleTimes);

			// The font is loaded again from assets here, in a local variable that shadows the
			// field.
			Typeface brusselineRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BRUSSELR.TTF");
			// The warning footer of an earlier empty result is removed so it does not stay under
			// real rows.
			if (scheduleFooterView != null) {
				schedulesListView.removeFooterView(scheduleFooterView);
			}
			scheduleFooterView = null;

			// barredDestinations must be non-null whenever scheduleTimes is non-empty. Each entry
			// becomes its own footer labelled indicator + " - " + destination, for example "A -
			// X". The footers of an earlier render are removed first.
			for (View view : barredDestinationFooterViews) {
				schedulesListView.removeFooterView(view);
			}
			barredDestinationFooterViews.clear();
			for (BarredDestinationMessage barredDestination : barredDestinations) {
				RelativeLayout view = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_destinations, null);
				TextView footerDestination = (TextView) view.findViewById(R.id.footerTitle);
				footerDestination.setTypeface(brusselineRegular);
				footerDestination.setText(barredDestination.getIndicator() + " - "
						+ barredDestination.getDestination());
				schedulesListView.addFooterView(view);
				barredDestinationFooterViews.add(view);
			}
			// Setting the adapter after adding footers makes the list show the new footers on all
			// platform versions.
			schedulesListView.setAdapter(schedulesAdapter);
		} else {

			if (scheduleFooterView != null) {
				schedulesListView.removeFooterView(scheduleFooterView);
			}

			// Any earlier warning footer is replaced rather than stacked, and the adapter gets a
			// null list so only the warning shows.
			scheduleFooterView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.warningitem, null);
			scheduleFooterView.setText(getString(R.string.schedulenotworking));
			schedulesListView.addFooterView(scheduleFooterView);
			schedulesListView.setAdapter(new ScheduleAdapter(getActivity(), null));

		}
	}

	/**
	 * Downloads the timetable and its barred destinations on a background thread; the handler
	 * draws them once REFRESHSCHEDULES arrives.
	 */
	protected void loadTheoricSchedule() {
		if (!isTheoricScheduleLoaded) {
			showSchedules(false); // show loading schedule times

			Thread startThread = new Thread() {

				@Override
				public void run() {
					try {

						ScheduleParser scheduleParser = new ScheduleParser(getScheduleUrl());
						scheduleTimes = scheduleParser.parse();
						// Read from the same parser after parse, so barred destinations always
						// come from the same response as the timetable.
						barredDestinations = scheduleParser.getBarredDestinations();
						Message msg = new Message();
						msg.arg1 = REFRESHSCHEDULES;
						if (!stopped) {
							handler.sendMessage(msg);
						}

					} catch (Exception e) {
						e.printStackTrace();
						reportError();
					}
				}
			};
			startThread.start();
		}
	}

	/**
	 * Loads the schedules when the schedule tab is selected and remembers the current tab
	 * 
	 */
	protected class ScheduleTabChangeListener implements TabHost.OnTabChangeListener {

		@Override
		public void onTabChanged(String tabName) {

			// Compares with the tag given to addTab; any other tag counts as the real-time tab.
			if (tabName.equals(SCHEDULE)) {
				loadTheoricSchedule();
				currentTab = 1;
			} else {
				currentTab = 0;

			}
		}

	}

	@Override
	public void onPause() {

		Log.v(getClass().getName(), "***** onPause *****");
		// Only pauses downloads in the refresh loop; the one-time loaders started earlier still
		// post their results.
		paused = true;

		super.onPause();
	}

	@Override
	public void onResume() {

		Log.v(getClass().getName(), "***** onResume *****");
		paused = false;
		super.onResume();
	}

	/**
	 * Reports the flag as last read from storage by saveToBookmarks, toggleFavorite or
	 * invalidateMenu.
	 */
	public boolean isFavorite() {
		return isFavorite;
	}

	/**
	 * Static so that the framework can build it again after a rotation; the waiting-time fragment
	 * is its target fragment.
	 */
	public static class AlertDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.error)).setMessage(getString(R.string.ioerrorretrievingdata))
					.setNeutralButton("Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Clears the flag set when the dialog was shown, once the user closes
							// it.
							((RealtimeAndScheduleFragment) getTargetFragment()).errorshown = false;
						}
					});
			// Create the AlertDialog object and return it
			return builder.create();
		}
	}

	/**
	 * Reads the favorite state from storage, then asks the activity to rebuild the options menu on
	 * Honeycomb and later, which runs onCreateOptionsMenu again with the new label.
	 */
	private void invalidateMenu() {
		isFavorite = HistoryFavoriteUtil.isFavorite(getActivity(), haltNumber, iti, lineNumber);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().invalidateOptionsMenu();
		}
	}
}
