/*
 * Robolectric tests for the waiting-time screen of one stop. Its pager holds a live waiting-times
 * page and a timetable page, which the tests read through page and rows. forStop builds the
 * explicit intent with the six extras, and open starts the activity and waits until page 0 has
 * rows and page 1 has an adapter. The tests check the order of lines, the route message, the
 * timetable hours, the history and favourite rows in the provider, the menu actions that need the
 * stop's position, opening by link and by NFC beam, and that rotation or repeated reloads keep the
 * refresh rate of a single polling chain. Every test starts the server in the @Before method.
 */
package be.evletor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import be.evletor.Host;
import be.evletor.R;
import be.evletor.model.Schedule;
import be.evletor.model.WaitingTime;
import be.evletor.model.WaitingTimes;
import be.evletor.provider.STIBProvider;
import be.evletor.service.STIBService;

import com.actionbarsherlock.view.Menu;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class WaitingTimeActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/**
	 * The parameters come in the order line, itinerary, mode, stop, stop name, destination, which
	 * is not the order the extras are put.
	 */
	static Intent forStop(String line, String iti, String mode, String stop, String stopName, String destination) {
		return new Intent(RuntimeEnvironment.getApplication(), WaitingTimeActivity.class).putExtra(WaitingTimeActivity.ITINERARY, iti)
				.putExtra(WaitingTimeActivity.HALTNUMBER, stop).putExtra(WaitingTimeActivity.HALTNAME, stopName)
				.putExtra(WaitingTimeActivity.LINENUMBER, line).putExtra(WaitingTimeActivity.MODE, mode)
				.putExtra(WaitingTimeActivity.DESTINATION, destination);
	}

	/** Opens the screen and waits for both pages to be filled. */
	static WaitingTimeActivity open(Intent intent) throws Exception {
		WaitingTimeActivity activity = Robolectric.buildActivity(WaitingTimeActivity.class, intent).setup().get();
		// For page 1 only an adapter is required, because its timetable can be a single
		// placeholder, as at a terminus.
		Host.waitFor(() -> rows(page(activity, 0)).size() > 0 && page(activity, 1).getAdapter() != null);
		return activity;
	}

	static ListView page(WaitingTimeActivity activity, int index) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPagerMain);
		// Expects the pager to have created both pages as children 0 and 1, each holding a
		// ListView with android.R.id.list.
		return (ListView) pager.getChildAt(index).findViewById(android.R.id.list);
	}

	/** The rows of a page: section titles in brackets, waiting times and timetable hours as text. */
	static List<String> rows(ListView list) {
		// Waiting times become "line destination minutes" and timetable rows "hour: minutes joined
		// by spaces"; any other item maps to null, and Host.sectionRows supplies the bracketed
		// section titles.
		return Host.sectionRows(list, item -> {
			if (item instanceof WaitingTime) {
				WaitingTime wt = (WaitingTime) item;
				return wt.line + " " + wt.destination + " " + wt.minutes;
			}
			return item instanceof Schedule ? ((Schedule) item).hour + ": " + String.join(" ", ((Schedule) item).minutes) : null;
		});
	}

	@Test
	public void showsTheChosenLineFirstThenOtherLinesAndTheTimetable() throws Exception {
		WaitingTimeActivity activity = open(forStop("1", "2", "M", "1006", "Parc", "Forêt"));

		// A contrast ratio of at least 3 keeps the page titles readable against their background.
		assertTrue("page titles readable", Host.titleContrast(activity) >= 3);
		// At 10:00 on the stand-in, metro 1 and bus 38 call at Parc.
		assertEquals(List.of("[Stop \"Parc\"]", "1 Porte de l'Ouest 4", "1 Porte de l'Ouest 10", "1 Forêt 0", "1 Forêt 6",
				"[Other lines]", "38 Musée 2", "38 Musée 14", "38 Beau Site 4", "38 Beau Site 16"), rows(page(activity, 0)));
		TextView message = (TextView) activity.findViewById(R.id.textViewMessage);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertTrue(message.getText().toString().startsWith("Works on the route: line 38"));

		List<String> hours = rows(page(activity, 1));
		// The timetable runs from hour 5 down to hour 0, so the first row is the first morning
		// hour and the last is past midnight.
		assertEquals("5: 36 42 48 54", hours.get(0));
		assertEquals("0: 00 06 12 18 24 30 36", hours.get(hours.size() - 1));

		// Opening the screen leaves one history row ('h') for the stop, with its name and
		// latitude.
		try (Cursor history = activity.getContentResolver().query(STIBProvider.URI_HISTORY, null, "entrytype='h'", null, null)) {
			assertEquals(1, history.getCount());
			history.moveToFirst();
			assertEquals("Parc", history.getString(history.getColumnIndex("stopname")));
			assertEquals(50.846, history.getDouble(history.getColumnIndex("latitude")), 0.0001);
		}
	}

	@Test
	public void messageHidesAndTimetableIsUnavailableAtTheTerminus() throws Exception {
		// At the terminus Porte de l'Ouest on itinerary 1, no route message is shown and the
		// timetable page holds a placeholder row at position 1.
		WaitingTimeActivity activity = open(forStop("1", "1", "M", "1001", "Porte de l'Ouest", "Porte de l'Ouest"));
		assertEquals(View.GONE, activity.findViewById(R.id.textViewMessage).getVisibility());
		ListView timetable = page(activity, 1);
		View placeholder = timetable.getAdapter().getView(1, null, timetable);
		assertEquals("Timetable unavailable", ((TextView) placeholder.findViewById(R.id.destination)).getText().toString());
	}

	@Test
	public void menuItemsNeedTheStopPosition() throws Exception {
		// While no waiting times have come, the position is unknown.
		Host.stopServer();
		// With the server down no waiting times arrive, so the stop's position stays unknown.
		WaitingTimeActivity activity = Robolectric.buildActivity(WaitingTimeActivity.class,
				forStop("1", "2", "M", "1006", "Parc", "Forêt")).setup().get();
		Menu menu = Host.menu(activity);
		for (int id : new int[] { WaitingTimeActivity.MENU_MAP, WaitingTimeActivity.MENU_NEARBY, WaitingTimeActivity.MENU_STREETVIEW }) {
			// Resetting before each pass makes the check read the dialog opened by this menu item,
			// not the one from the previous pass.
			ShadowAlertDialog.reset();
			Host.select(activity, menu, id);
			assertEquals("Error", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
			assertNull(shadowOf(activity).getNextStartedActivity());
		}

		Host.startServer();
		// Once the server is restarted, a reload fetches the waiting times, which carry the
		// position used by the map, Street View and nearby actions.
		Host.select(activity, menu, WaitingTimeActivity.MENU_RELOAD);
		Host.waitFor(() -> rows(page(activity, 0)).size() > 0);
		Host.select(activity, menu, WaitingTimeActivity.MENU_MAP);
		// The map URI centres a query on the stop's coordinates at zoom 10.
		assertEquals("geo:0,0?q=50.846,4.365&z=10", shadowOf(activity).getNextStartedActivity().getDataString());
		Host.select(activity, menu, WaitingTimeActivity.MENU_STREETVIEW);
		assertEquals("google.streetview:cbll=50.846,4.365", shadowOf(activity).getNextStartedActivity().getDataString());
		Host.select(activity, menu, WaitingTimeActivity.MENU_NEARBY);
		Intent nearby = shadowOf(activity).getNextStartedActivity();
		assertEquals(ClosestStopsActivity.class.getName(), nearby.getComponent().getClassName());
		assertTrue(nearby.getBooleanExtra("be.evletor.extra.nearby_stops", false));
		assertEquals(50.846, nearby.getDoubleExtra("be.evletor.extra.latitude", 0), 0.0001);


		// Favourite on, then off.
		Host.select(activity, menu, WaitingTimeActivity.MENU_FAVORITE);
		// The first selection adds a favourite row ('f') for stop 1006 and switches the icon to
		// the active bookmark.
		assertEquals("Stop added to favourites", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_menu_bookmark_active,
				shadowOf(menu.findItem(WaitingTimeActivity.MENU_FAVORITE).getIcon()).getCreatedFromResId());
		try (Cursor favourite = activity.getContentResolver().query(STIBProvider.URI_HISTORY, null, "entrytype='f'", null, null)) {
			assertEquals(1, favourite.getCount());
			favourite.moveToFirst();
			assertEquals("1006", favourite.getString(favourite.getColumnIndex("stop")));
		}
		// The same item toggles: a second selection removes the favourite row.
		Host.select(activity, menu, WaitingTimeActivity.MENU_FAVORITE);
		assertEquals("Stop removed from favourites", ShadowToast.getTextOfLatestToast());
		try (Cursor favourite = activity.getContentResolver().query(STIBProvider.URI_HISTORY, null, "entrytype='f'", null, null)) {
			assertEquals(0, favourite.getCount());
		}
	}

	@Test
	public void homeOpensTheLineAndFoursquareShowsWhenSwitchedOn() throws Exception {
		// The Foursquare item depends on the application flag, so the flag is set before the
		// screen builds its menu.
		be.evletor.application.STIBApplication.getInstance().setFoursquareEnabled(true);
		WaitingTimeActivity activity = open(forStop("1", "2", "M", "1006", "Parc", "Forêt"));
		Menu menu = Host.menu(activity);
		Host.select(activity, menu, WaitingTimeActivity.MENU_FOURSQUARE);
		// The search query is the stop name followed by STIB, URL-encoded with '+' in place of the
		// space.
		assertEquals("http://m.foursquare.com/search?q=Parc+STIB", shadowOf(activity).getNextStartedActivity().getDataString());

		menu.add(0, android.R.id.home, 0, "home");
		Host.select(activity, menu, android.R.id.home);
		Intent line = shadowOf(activity).getNextStartedActivity();
		assertEquals(LineActivity.class.getName(), line.getComponent().getClassName());
		assertEquals("1", line.getStringExtra("line"));
		assertEquals("2", line.getStringExtra("direction"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linkOpensTheStopWithDestinationAndModeFromTheLines() throws Exception {
		// Lines are fetched first because the link gives only itinerary, stop and line; the
		// history row shows the destination and mode taken from the stored lines.
		Host.runService(STIBService.ACTION_FETCHLINES);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.evletor.be/stop?iti=1&stop=1006&line=38"));
		assertEquals(WaitingTimeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(link, 0).get(0).activityInfo.name);
		// After confirming that the link resolves to this activity, the test sets the class
		// explicitly to build it.
		WaitingTimeActivity activity = open(link.setClass(RuntimeEnvironment.getApplication(), WaitingTimeActivity.class));
		List<String> rows = rows(page(activity, 0));
		assertEquals(List.of("[Stop \"Parc\"]", "38 Musée 2", "38 Musée 14", "38 Beau Site 4", "38 Beau Site 16"), rows.subList(0, 5));
		try (Cursor history = activity.getContentResolver().query(STIBProvider.URI_HISTORY, null, null, null, null)) {
			history.moveToFirst();
			// Destination Musée and mode B are not in the link; they come from the fetched lines.
			assertEquals("Musée", history.getString(history.getColumnIndex("destination")));
			assertEquals("B", history.getString(history.getColumnIndex("mode")));
		}
	}

	@Test
	public void entryWithoutALineGoesWithTheOtherLines() throws Exception {
		// Parsed directly with Simple XML; the second entry has a message but no line.
		WaitingTimes times = new Persister().read(WaitingTimes.class, "<waitingtimes><stopname>Parc</stopname>"
				+ "<waitingtime><line>1</line><destination>Forêt</destination><minutes>3</minutes></waitingtime>"
				+ "<waitingtime><message>No service tonight</message></waitingtime></waitingtimes>");
		assertEquals(1, times.getWaitingTimesForLine("1").size());
		assertEquals("No service tonight", times.getWaitingTimesForOtherLines("1").get(0).message);
	}

	@Test
	public void beamMessageOpensTheSameStop() throws Exception {
		Host.runService(STIBService.ACTION_FETCHLINES);
		// NFC is declared present so the activity registers its push callback.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// The sender opened from the lines or from a link sends the same stop.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.evletor.be/stop?iti=2&stop=1003&line=38"))
				.setClass(RuntimeEnvironment.getApplication(), WaitingTimeActivity.class);
		// The stop is sent once from a screen opened from the lines and once from one opened by
		// link, and both must produce the same stop on the receiving side.
		for (Intent start : new Intent[] { forStop("38", "2", "B", "1003", "Place Royale", "Beau Site"), link }) {
			WaitingTimeActivity sender = Robolectric.buildActivity(WaitingTimeActivity.class, start).setup().get();
			// Asks the registered callback for the message it would beam; its first record carries
			// the app's MIME type.
			NdefMessage message = shadowOf(NfcAdapter.getDefaultAdapter(sender)).getNdefPushMessageCallback().createNdefMessage(null);
			assertEquals("application/be.evletor", new String(message.getRecords()[0].getType()));

			Intent received = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/be.evletor")
					.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
			assertEquals(WaitingTimeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(received, 0).get(0).activityInfo.name);
			WaitingTimeActivity activity = open(received.setClass(RuntimeEnvironment.getApplication(), WaitingTimeActivity.class));
			assertEquals("[Stop \"Place Royale\"]", rows(page(activity, 0)).get(0));
			assertEquals("38", ((be.evletor.model.WaitingTime) page(activity, 0).getAdapter().getItem(1)).line);
			// The count stays at one on the second pass, so opening the same stop again does not
			// add a second history row; itinerary and destination match the sender's.
			try (Cursor history = activity.getContentResolver().query(STIBProvider.URI_HISTORY, null, "entrytype='h' and stop='1003'", null, null)) {
				assertEquals(1, history.getCount());
				history.moveToFirst();
				assertEquals("2", history.getString(history.getColumnIndex("iti")));
				assertEquals("Beau Site", history.getString(history.getColumnIndex("destination")));
			}
		}
	}

	/** How often the waiting-time page is refreshed over the next 35 seconds: three polls of one chain. */
	private static int refreshesInThirtyFiveSeconds(WaitingTimeActivity activity) {
		// A one-element array lets the anonymous observer increment a counter that the method then
		// returns.
		int[] changes = { 0 };
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		};
		page(activity, 0).getAdapter().registerDataSetObserver(observer);
		// Advances the paused main looper by 35 seconds, running every refresh posted in that
		// time; a second chain would raise the count.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
		page(activity, 0).getAdapter().unregisterDataSetObserver(observer);
		return changes[0];
	}

	@Test
	public void rotationAndOverlappingReloadsKeepOnePollingChain() throws Exception {
		// Each fetch runs as it starts; its result waits on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<WaitingTimeActivity> controller = Robolectric.buildActivity(WaitingTimeActivity.class,
				forStop("1", "2", "M", "1006", "Parc", "Forêt")).setup();
		Host.idle();
		// The count for one chain is the baseline, and later counts must equal it exactly, since
		// any extra chain adds refreshes.
		int onePoll = refreshesInThirtyFiveSeconds(controller.get());
		assertTrue(onePoll > 0);

		// recreate rebuilds the activity as a rotation does; the old instance's polling must stop,
		// or the count would rise above the baseline.
		controller.recreate();
		Host.idle();
		assertEquals(onePoll, refreshesInThirtyFiveSeconds(controller.get()));

		// Reload refreshes the page the rotation restored; two reloads before either result comes
		// back still leave one chain.
		Menu menu = Host.menu(controller.get());
		// Two reloads are fired back to back, before the looper delivers either result.
		controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(WaitingTimeActivity.MENU_RELOAD));
		controller.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(WaitingTimeActivity.MENU_RELOAD));
		Host.idle();
		assertEquals(onePoll, refreshesInThirtyFiveSeconds(controller.get()));
		// The reloaded page still starts with the Parc stop section.
		assertEquals("[Stop \"Parc\"]", rows(page(controller.get(), 0)).get(0));
	}
}
