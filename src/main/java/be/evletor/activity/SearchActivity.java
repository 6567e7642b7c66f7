package be.evletor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.Toast;

import be.evletor.R;
import be.evletor.adapters.SearchResultsAdapter;
import be.evletor.application.STIBApplication;
import be.evletor.provider.STIBProvider;
import be.evletor.provider.STIBSuggestionsProvider;
import be.evletor.service.STIBService;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import java.net.URLEncoder;

/**
 * Activity to allow the users to search for a destination respecting a query.
 * 
 */
public class SearchActivity extends SherlockListActivity {
	/** Intent extra holding the query */
	public static final String EXTRA_QUERY = "be.evletor.query";

	/** Search results adapter */
	private SearchResultsAdapter adapter;
	/** Query handled by this activity */
	private String query;

	// Dialogs
	/** Error dialog */
	private static final int DIALOG_ERROR = 123;
	/** Empty result dialog */
	private static final int DIALOG_EMPTY_RESULT = 124;
	/** Query too short dialog */
	private static final int DIALOG_TOO_SHORT = 125;

	/** Handler used by the receiver to launch the dialogs */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what carries the dialog id to show. DIALOG_TOO_SHORT never arrives here because
			// handleSearch shows it directly.
			switch (msg.what) {
			case DIALOG_ERROR:
				showDialog(DIALOG_ERROR);
				break;
			case DIALOG_EMPTY_RESULT:
				showDialog(DIALOG_EMPTY_RESULT);
				break;
			}
		}
	};

	/**
	 * BroadcastReceiver launched by the service when the data has been processed.
	 */
	protected BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("be.evletor.action.resultsearchresult".equals(intent.getAction())) {
				// Only an explicit count of 0 shows the empty dialog; a missing count reads as -1
				// and shows nothing.
				if (intent.getIntExtra("be.evletor.extra.count", -1) == 0) {
					Message msg = handler.obtainMessage();
					msg.what = DIALOG_EMPTY_RESULT;
					handler.sendMessage(msg);
				}
			} else if ("be.evletor.action.errorsearchresult".equals(intent.getAction())) {
				Message msg = handler.obtainMessage();
				msg.what = DIALOG_ERROR;
				handler.sendMessage(msg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search);
		adapter = new SearchResultsAdapter(this, null);
		View footerView = new View(this);
		// This empty footer adds standardspacing of blank space below the last result.
		footerView.setLayoutParams(new AbsListView.LayoutParams(10, (int) getResources().getDimension(R.dimen.standardspacing)));
		getListView().addFooterView(footerView);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setListAdapter(adapter);
		// On restore only the cursor is rebuilt from the saved query. The service is not
		// restarted, no suggestion is saved and no dialog is shown.
		if (savedInstanceState != null) {
			query = savedInstanceState.getString(EXTRA_QUERY);
			adapter.changeCursor(getContentResolver().query(Uri.withAppendedPath(STIBProvider.SEARCH_URI, URLEncoder.encode(query)),
					null, null, null, null));
		} else {
			handleSearch(getIntent());
		}

		// One receiver serves both actions. The single unregisterReceiver in onDestroy removes
		// both filters.
		registerReceiver(receiver, new IntentFilter("be.evletor.action.resultsearchresult"));
		registerReceiver(receiver, new IntentFilter("be.evletor.action.errorsearchresult"));

		STIBApplication.getInstance().track("/search");
	}

	/**
	 * Called when there's a new intent for the activity. We handle the new
	 * search in the received intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handleSearch(intent);
	}

	/**
	 * Called when the activity needs to be destroyed. We save the state of the
	 * activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved so onCreate can rebuild the result cursor without running the search again.
		outState.putString(EXTRA_QUERY, query);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The search query is in the intent extra. If the intent's action is a
	 * search intent, we launch the service which will do the query better be
	 * greater than 2...
	 * 
	 * @param intent the intent containing the search query
	 */
	private void handleSearch(Intent intent) {
		// The query is trimmed and lowercased before the length check and keyword matches, so "
		// Now:On " is treated as "now:on" and counts 6 characters.
		query = intent.getStringExtra(SearchManager.QUERY).trim().toLowerCase();
		// Only search intents with at least 3 characters start the service and are saved as recent
		// suggestions; any other intent still reloads the cursor below.
		if (Intent.ACTION_SEARCH.equals(intent.getAction()) && query.length() > 2) {
			if (query.equals("trololo")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.youtube.com/watch?v=2Z4m4lnjxkY"));
				startActivity(i);
				finish();
			}
			if (query.equals("nyan")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://www.youtube.com/watch?v=QH2-TGUlwu4"));
				startActivity(i);
				finish();
			}
			if (query.equals("now:on")) {
				STIBApplication.getInstance().setNowEnabled(true);
				finish();
				Toast.makeText(this, "Now enabled, please restart the app.", Toast.LENGTH_SHORT).show();
			}
			if (query.equals("now:off")) {
				STIBApplication.getInstance().setNowEnabled(false);
				finish();
				Toast.makeText(this, "Now disabled, please restart the app.", Toast.LENGTH_SHORT).show();
			}
			if (query.equals("foursquare:on")) {
				STIBApplication.getInstance().setFoursquareEnabled(true);
				finish();
				Toast.makeText(this, "Foursquare enabled in waiting time screen", Toast.LENGTH_SHORT).show();
			}
			if (query.equals("foursquare:off")) {
				STIBApplication.getInstance().setFoursquareEnabled(false);
				finish();
				Toast.makeText(this, "Foursquare disabled in waiting time screen", Toast.LENGTH_SHORT).show();
			}
			Intent i = new Intent(this, STIBService.class);
			i.setAction("be.evletor.action.search");
			i.putExtra("be.evletor.extra.query", query);
			startService(i);

			// The authority and mode given here must match those the suggestions provider was set
			// up with, or the saved queries are not found.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, STIBSuggestionsProvider.AUTHORITY,
					STIBSuggestionsProvider.MODE);
			suggestions.saveRecentQuery(query, null);
		}

		// Queries of 0 to 2 characters show this dialog, and its OK button closes the activity.
		if (query.length() < 3)
			showDialog(DIALOG_TOO_SHORT);

		// The query is URL-encoded into one path segment, so "gare du midi" becomes "gare+du+midi"
		// and a slash in the query can't split the path.
		adapter.changeCursor(getContentResolver().query(Uri.withAppendedPath(STIBProvider.SEARCH_URI, URLEncoder.encode(query)), null,
				null, null, null));
	}

	/**
	 * When an list item has been clicked, we get the cursor from the list which
	 * handles the current item (the one clicked) and we get the information to
	 * launch the waiting times activity.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = ((CursorAdapter) getListAdapter()).getCursor();
		// No header view is added, so the clicked position is also the cursor row; the spacer footer
		// below the last row has none and opens nothing.
		if (!c.moveToPosition(position))
			return;

		Intent i = new Intent(this, WaitingTimeActivity.class);
		// These keys must match the constants WaitingTime reads. The column names must exist in
		// the search cursor, since getColumnIndex returns -1 for an unknown name.
		i.putExtra("be.evletor.ITINERARY", c.getString(c.getColumnIndex("destinationcode")));
		i.putExtra("be.evletor.DESTINATION", c.getString(c.getColumnIndex("destinationname")));
		i.putExtra("be.evletor.HALTNUMBER", c.getString(c.getColumnIndex("stopid")));
		i.putExtra("be.evletor.HALTNAME", c.getString(c.getColumnIndex("stopname")));
		i.putExtra("be.evletor.LINENUMBER", c.getString(c.getColumnIndex("line")));
		i.putExtra("be.evletor.MODE", c.getString(c.getColumnIndex("destinationmode")));
		startActivity(i);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		AlertDialog.Builder b;
		switch (id) {
		case DIALOG_ERROR:
			b = new AlertDialog.Builder(this);
			b.setTitle(getResources().getString(R.string.error));
			b.setMessage(getResources().getString(R.string.ioerrorretrievingdata));
			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The activity closes only when the list has no rows, so results already shown
					// stay browsable.
					if (((CursorAdapter) getListAdapter()).getCursor().getCount() == 0)
						finish();
				}
			});
			d = b.create();
			break;
		case DIALOG_EMPTY_RESULT:
			b = new AlertDialog.Builder(this);
			b.setTitle(getResources().getString(R.string.search));
			b.setMessage(String.format(getResources().getString(R.string.noresultsfound), query));
			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if (((CursorAdapter) getListAdapter()).getCursor().getCount() == 0)
						finish();
				}
			});
			d = b.create();
			break;
		case DIALOG_TOO_SHORT:
			b = new AlertDialog.Builder(this);
			b.setTitle(getResources().getString(R.string.error));
			b.setMessage(getResources().getString(R.string.searchtooshort));
			b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			d = b.create();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	/**
	 * Back to home button has been pressed.
	 * 
	 * @param item The item clicked
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every options item, including home, closes the activity.
		finish();
		return true;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		adapter.changeCursor(null);
		super.onDestroy();
	}
}
