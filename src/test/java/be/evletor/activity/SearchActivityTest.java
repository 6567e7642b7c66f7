/*
 * Robolectric tests for stop search. An explicit search intent from search is started through
 * searchFor, which runs the started services so that results are in the list before any assertion.
 * The tests cover matches grouped by stop, the extras sent to the waiting-time screen, saving the
 * query as a suggestion, replacing results when a new intent arrives, the dialogs for no result, a
 * too-short query and a failed load, the on/off switch words, the manifest's search wiring, and
 * the provider's replacement of stored rows per query. Every test begins with Host.startServer,
 * and the test that stops the server restarts it in a finally block.
 */
package be.evletor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import be.evletor.Host;
import be.evletor.R;
import be.evletor.application.STIBApplication;
import be.evletor.provider.STIBProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/**
	 * The intent names SearchActivity explicitly, so it reaches the activity both when the
	 * activity is built and when it is delivered through newIntent.
	 */
	private static Intent search(String query) {
		return new Intent(Intent.ACTION_SEARCH).setClass(RuntimeEnvironment.getApplication(), SearchActivity.class)
				.putExtra(SearchManager.QUERY, query);
	}

	private static ActivityController<SearchActivity> searchFor(String query) throws Exception {
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, search(query)).setup();
		// Results arrive only after the fetch service started by the activity has run.
		Host.runStartedServices();
		return controller;
	}

	/** Each row as stop header (when shown), line and destination. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Footer views are left out of the count, so the trailing spacer is not read as a result.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View header = row.findViewById(R.id.header_closeststops);
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			// The header is visible only on the first row of each stop, which gives "Porte de
			// l'Ouest: 1 Forêt" followed by "212 Place Royale" for the same stop; the line number
			// comes from the cursor and the destination from the row view.
			rows.add((header.getVisibility() == View.VISIBLE ? ((TextView) row.findViewById(R.id.headerTitle)).getText() + ": " : "")
					+ c.getString(c.getColumnIndex("line")) + " " + ((TextView) row.findViewById(R.id.destination)).getText());
		}
		return rows;
	}

	private static String dialogMessage() {
		// Reads the message of the most recently shown alert dialog and converts it to a String
		// for comparison.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void searchListsMatchingStopsGroupedAndOpensWaitingTimes() throws Exception {
		// Surrounding spaces and letter case are ignored: "  PORTE " matches both Porte stops, and
		// the suggestion is later stored as "porte".
		SearchActivity activity = searchFor("  PORTE ").get();
		ListView list = activity.getListView();
		assertEquals(List.of("Porte de l'Ouest: 1 Forêt", "212 Place Royale", "212 Moulin", "Porte Verte: 2 Gare du Nord",
				"2 Stade", "7 Observatoire", "7 Université", "92 Hôpital", "92 Piscine"), rows(list));

		// The spacer below the last result opens nothing.
		shadowOf(list).performItemClick(list.getCount() - 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(list).performItemClick(0);
		Intent waiting = shadowOf(activity).getNextStartedActivity();
		assertEquals(WaitingTimeActivity.class.getName(), waiting.getComponent().getClassName());
		assertEquals("1001", waiting.getStringExtra("be.evletor.HALTNUMBER"));
		assertEquals("Porte de l'Ouest", waiting.getStringExtra("be.evletor.HALTNAME"));
		assertEquals("1", waiting.getStringExtra("be.evletor.LINENUMBER"));
		assertEquals("2", waiting.getStringExtra("be.evletor.ITINERARY"));
		assertEquals("Forêt", waiting.getStringExtra("be.evletor.DESTINATION"));
		assertEquals("M", waiting.getStringExtra("be.evletor.MODE"));

		// The query is kept as a recent suggestion.
		Uri suggestions = Uri.parse("content://be.evletor.provider.STIBSuggestionsProvider/suggestions");
		// The suggestion may not be written when the screen is ready, so the check repeats until
		// exactly one row for the trimmed, lower-cased query exists.
		Host.waitFor(() -> {
			try (Cursor c = activity.getContentResolver().query(suggestions, null, "query=?", new String[] { "porte" }, null)) {
				return c.getCount() == 1;
			}
		});
	}

	@Test
	public void newSearchWhileOpenReplacesTheResults() throws Exception {
		ActivityController<SearchActivity> controller = searchFor("porte");
		// A second search on the open activity arrives through newIntent; the list then holds only
		// the new query's results, with nothing left from the first search.
		controller.newIntent(search("stade"));
		Host.runStartedServices();
		assertEquals(List.of("Stade: 2 Gare du Nord"), rows(controller.get().getListView()));
	}

	@Test
	public void noResultTooShortAndErrorDialogs() throws Exception {
		SearchActivity none = searchFor("zzz").get();
		assertEquals("No stop found for \"zzz\".", dialogMessage());
		// Confirming the no-result dialog finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(none.isFinishing());

		SearchActivity tooShort = searchFor("ab").get();
		assertEquals("Type at least three characters.", dialogMessage());
		// A two-character query is rejected before any fetch service is started.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(tooShort.isFinishing());

		// With the server down the fetch fails and the error dialog appears; the finally block
		// restarts the server whatever the assertion's outcome.
		Host.stopServer();
		try {
			searchFor("parc");
			assertEquals("The data could not be loaded. Check your connection and try again.", dialogMessage());
		} finally {
			Host.startServer();
		}
	}

	@Test
	public void switchWordsSetTheirSettingsAndClose() throws Exception {
		// Switch words match without regard to case ("Now:On", "now:off"). Each one sets the
		// application flag instead of searching, and "now" closes the screen with a toast.
		SearchActivity now = searchFor("Now:On").get();
		assertTrue(STIBApplication.getInstance().isNowEnabled());
		assertTrue(now.isFinishing());
		assertEquals("Now enabled, please restart the app.", ShadowToast.getTextOfLatestToast());
		searchFor("now:off");
		assertFalse(STIBApplication.getInstance().isNowEnabled());
		searchFor("foursquare:on");
		assertTrue(STIBApplication.getInstance().isFoursquareEnabled());
		searchFor("foursquare:off");
		assertFalse(STIBApplication.getInstance().isFoursquareEnabled());
	}

	@Test
	public void searchMenuItemsFindTheSearchScreen() throws Exception {
		// Checks the manifest wiring: the application's default searchable, the activity that
		// answers ACTION_SEARCH in the package and its searchable metadata. The main screen must
		// then report that it handled its search menu item.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ApplicationInfo app = pm.getApplicationInfo("be.evletor", PackageManager.GET_META_DATA);
		assertEquals(".activity.SearchActivity", app.metaData.getString("android.app.default_searchable"));
		assertEquals(SearchActivity.class.getName(),
				pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage("be.evletor"), 0).get(0).activityInfo.name);
		assertTrue(pm.getActivityInfo(new android.content.ComponentName("be.evletor", SearchActivity.class.getName()),
				PackageManager.GET_META_DATA).metaData.containsKey("android.app.searchable"));
		be.evletor.activity.v2.MainActivity main = Robolectric.buildActivity(be.evletor.activity.v2.MainActivity.class).setup().get();
		assertTrue(Host.select(main, Host.menu(main), R.id.menuItemSearch));
	}

	@Test
	public void providerReplacesOnlyTheSameQuerysRows() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Rows are stored under one URI per query. The second "parc" insert replaces both earlier
		// "parc" rows with one, while the "stade" row is untouched.
		Uri parc = Uri.withAppendedPath(STIBProvider.SEARCH_URI, "parc");
		Uri stade = Uri.withAppendedPath(STIBProvider.SEARCH_URI, "stade");
		resolver.bulkInsert(stade, new ContentValues[] { row("2004", "2") });
		resolver.bulkInsert(parc, new ContentValues[] { row("1006", "1"), row("1006", "38") });
		resolver.bulkInsert(parc, new ContentValues[] { row("1006", "38") });
		try (Cursor c = resolver.query(parc, null, null, null, null)) {
			assertEquals(1, c.getCount());
		}
		try (Cursor c = resolver.query(stade, null, null, null, null)) {
			assertEquals(1, c.getCount());
		}
	}

	/**
	 * A minimal search row: the stop id also serves as its name, and the destination fields are
	 * fixed because only row counts are checked.
	 */
	private static ContentValues row(String stop, String line) {
		ContentValues cv = new ContentValues();
		cv.put("stopid", stop);
		cv.put("stopname", stop);
		cv.put("line", line);
		cv.put("destinationname", "x");
		cv.put("destinationcode", "1");
		return cv;
	}
}
