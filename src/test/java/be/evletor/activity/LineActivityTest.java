/*
 * Tests the line screen and how it is reached. A tap in a line list opens a destination dialog
 * whose choice builds the intent. LineActivity lists the stops in that direction, marks vehicles
 * and the stop nearest the fix, and opens waiting times. It also handles unavailability messages,
 * fetch errors, rotation and polling. openLine clears recorded dialogs, builds the activity, then
 * runs the services it started in the background before assertions read the list. The provider
 * test writes itineraries through the ContentResolver and reads back distances computed from a
 * fix.
 */
package be.evletor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import be.evletor.Host;
import be.evletor.R;
import be.evletor.activity.modes.TramActivity;
import be.evletor.activity.v2.MainActivity;
import be.evletor.activity.v2.ModeFragmentActivity;
import be.evletor.provider.STIBProvider;
import be.evletor.renderers.ItineraryIconView;
import be.evletor.service.STIBService;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LineActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/** Taps the line at the given row of the first list on screen and picks a destination. */
	private static Intent pickLine(Activity activity, int row, int destination) {
		ListView lines = (ListView) activity.findViewById(android.R.id.list);
		shadowOf(lines).performItemClick(row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(destination);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static ActivityController<LineActivity> openLine(Intent intent) throws Exception {
		// Clears recorded dialogs so the latest-dialog lookups and counts only see what this line
		// screen opens.
		ShadowDialog.reset();
		ActivityController<LineActivity> controller = Robolectric.buildActivity(LineActivity.class, intent).setup();
		// Runs the services the new screen started, so its stops are loaded when openLine returns.
		Host.runServicesStartedInBackground();
		return controller;
	}

	/** The line screen's intent, as the line lists build it. */
	private static Intent lineIntent(String line, String direction, String mode, String destination) {
		// The extras use plain keys, matching what pickLine reads back from intents built by the
		// line lists.
		return new Intent(RuntimeEnvironment.getApplication(), LineActivity.class).putExtra("line", line)
				.putExtra("direction", direction).putExtra("mode", mode).putExtra("destination", destination);
	}

	private static List<String> stopNames(ListView stops) {
		List<String> names = new ArrayList<String>();
		// Skips the first and last positions, the spacer rows, and reads stopname from each cursor
		// row.
		for (int i = 1; i < stops.getCount() - 1; i++) {
			Cursor row = (Cursor) stops.getItemAtPosition(i);
			names.add(row.getString(row.getColumnIndex("stopname")));
		}
		return names;
	}

	@Test
	public void lineFromTheMainScreenShowsItsStopsAndOpensWaitingTimes() throws Exception {
		// Within 250 m of Parc (50.8460, 4.3650).
		Host.locate(50.8465, 4.3660);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.runStartedServices();

		// The spacers above and below the lines open nothing.
		ListView lines = (ListView) main.findViewById(android.R.id.list);
		// The dialog count is taken before tapping the spacers, so any dialog they opened would
		// show as a difference.
		int dialogs = ShadowDialog.getShownDialogs().size();
		shadowOf(lines).performItemClick(0);
		shadowOf(lines).performItemClick(lines.getCount() - 1);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// Row 1 (after the spacer) is metro line 1; its second destination is Forêt.
		Intent toForet = pickLine(main, 1, 1);
		// The second destination maps to direction "2", while the first gives "1", as the next
		// test shows.
		assertEquals("1", toForet.getStringExtra("line"));
		assertEquals("2", toForet.getStringExtra("direction"));
		assertEquals("Forêt", toForet.getStringExtra("destination"));
		assertEquals("M", toForet.getStringExtra("mode"));

		ActivityController<LineActivity> controller = openLine(toForet);
		LineActivity line = controller.get();
		assertEquals("Line 1 towards Forêt", line.getTitle().toString());
		ListView stops = (ListView) line.findViewById(android.R.id.list);
		// Direction 2 runs from Porte de l'Ouest to Forêt.
		assertEquals(List.of("Porte de l'Ouest", "Moulin", "Place Royale", "Parc", "Étang", "Forêt"), stopNames(stops));

		// At 10:00 on the stand-in a metro stands at the first stop and at Parc; Parc is in bold.
		List<String> present = new ArrayList<String>();
		// After the loop, other holds the last non-Parc row seen; its typeface is compared with
		// Parc's.
		TextView parc = null;
		TextView other = null;
		for (int i = 0; i < stops.getChildCount(); i++) {
			ItineraryIconView icon = (ItineraryIconView) stops.getChildAt(i).findViewById(R.id.positionIcon);
			// Rows without a position icon, such as the spacers, are skipped.
			if (icon == null) {
				continue;
			}
			TextView name = (TextView) stops.getChildAt(i).findViewById(R.id.destination);
			if (icon.isBusy()) {
				present.add(name.getText().toString());
			}
			if ("Parc".equals(name.getText().toString())) {
				parc = name;
			} else {
				other = name;
			}
		}
		assertEquals(List.of("Porte de l'Ouest", "Parc"), present);
		// Parc's typeface differs from any other stop's, marking the stop near the fix.
		assertNotEquals(other.getTypeface(), parc.getTypeface());

		// Neither spacer starts an activity.
		shadowOf(stops).performItemClick(0);
		shadowOf(stops).performItemClick(stops.getCount() - 1);
		assertNull(shadowOf(line).getNextStartedActivity());
		// Position 4 is Parc: spacer, Porte de l'Ouest, Moulin, Place Royale, Parc.
		shadowOf(stops).performItemClick(4);
		Intent waiting = shadowOf(line).getNextStartedActivity();
		assertEquals(WaitingTimeActivity.class.getName(), waiting.getComponent().getClassName());
		assertEquals("1006", waiting.getStringExtra("be.evletor.HALTNUMBER"));
		assertEquals("Parc", waiting.getStringExtra("be.evletor.HALTNAME"));
		// The itinerary extra carries the direction, and opening waiting times finishes the line
		// screen.
		assertEquals("2", waiting.getStringExtra("be.evletor.ITINERARY"));
		assertTrue(line.isFinishing());
		controller.pause();
	}

	@Test
	public void firstDestinationRunsTheStopsBackwards() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModeFragmentActivity.class)
				.putExtra(ModeFragmentActivity.EXTRA_MODE, "M");
		// Lines are fetched first so the metro list has rows when the activity is built.
		Host.runService(STIBService.ACTION_FETCHLINES);
		ModeFragmentActivity metro = Robolectric.buildActivity(ModeFragmentActivity.class, intent).setup().get();
		// Destination 0 gives direction 1, whose stops run in reverse of direction 2.
		Intent toOuest = pickLine(metro, 1, 0);
		assertEquals("1", toOuest.getStringExtra("direction"));
		ActivityController<LineActivity> controller = openLine(toOuest);
		assertEquals(List.of("Forêt", "Étang", "Parc", "Place Royale", "Moulin", "Porte de l'Ouest"),
				stopNames((ListView) controller.get().findViewById(android.R.id.list)));
		controller.pause();
		// The home item is added by hand, and selecting it finishes the line screen.
		com.actionbarsherlock.view.Menu menu = Host.menu(controller.get());
		menu.add(0, android.R.id.home, 0, "home");
		Host.select(controller.get(), menu, android.R.id.home);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void legacyTramListOpensTheLine() throws Exception {
		Host.runService(STIBService.ACTION_FETCHLINES);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TramActivity.class).putExtra("be.evletor.MODE", "T");
		TramActivity trams = Robolectric.buildActivity(TramActivity.class, intent).setup().get();
		assertEquals(2, ((ListView) trams.findViewById(android.R.id.list)).getCount());
		Intent toUniversite = pickLine(trams, 0, 1);
		assertEquals("7", toUniversite.getStringExtra("line"));
		assertEquals("Université", toUniversite.getStringExtra("destination"));
		ActivityController<LineActivity> controller = openLine(toUniversite);
		assertEquals(7, ((ListView) controller.get().findViewById(android.R.id.list)).getCount() - 2);
		controller.pause();
	}

	@Test
	public void unavailabilityMessageOpensOnceAndFailedFetchShowsTheError() throws Exception {
		Intent line38 = lineIntent("38", "1", "B", "Musée");
		ActivityController<LineActivity> controller = openLine(line38);
		assertEquals("Line 38", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		int shown = ShadowDialog.getShownDialogs().size();
		// A repeated itinerary result carrying a message must not open a second dialog.
		Intent again = new Intent(STIBService.ACTION_FETCHITINERARY_RESULT).putExtra("be.evletor.extra.unavailability.message", "x");
		controller.get().sendBroadcast(again);
		Host.idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// Rotated, the screen shows the same message again.
		String text = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// After recreate, the same title and message are shown again.
		controller.recreate();
		Host.idle();
		AlertDialog restored = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Line 38", String.valueOf(shadowOf(restored).getTitle()));
		assertEquals(text, String.valueOf(shadowOf(restored).getMessage()));
		controller.pause();

		Intent unknown = new Intent(line38).putExtra("line", "99");
		ActivityController<LineActivity> failed = openLine(unknown);
		assertEquals("Error", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// Rotated, the error stays, and closing it on a line without stops closes the screen.
		failed.recreate();
		Host.idle();
		// The neutral button closes the error, and on a line with no stops that finishes the
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle();
		assertTrue(failed.get().isFinishing());
		failed.pause();
	}

	@Test
	public void openLinePollsOnceEveryTenSecondsAlsoAfterAPause() throws Exception {
		Intent line7 = lineIntent("7", "1", "T", "Observatoire");
		ActivityController<LineActivity> controller = openLine(line7);
		// Pausing and resuming must not leave two pollers running: only one request is expected
		// per ten seconds.
		controller.pause().resume();
		// The requests sent at once are left out; then ten seconds bring one more.
		Thread.sleep(1000);
		// The empty body only drains the queue of services started so far.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		// Real time passes here, so the count reflects one poll fired during these ten seconds.
		Thread.sleep(10000);
		int polls = 0;
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			polls++;
		}
		assertEquals(1, polls);
		controller.pause();
	}

	@Test
	public void providerReplacesOneItineraryAndUpdatesItsDistances() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri line7 = Uri.withAppendedPath(STIBProvider.URI_ITINERARY, "7/1");
		Uri line92 = Uri.withAppendedPath(STIBProvider.URI_ITINERARY, "92/1");
		resolver.bulkInsert(line92, new ContentValues[] { stop("92", "3004", 50.8800, 4.3650) });
		resolver.bulkInsert(line7, new ContentValues[] { stop("7", "3001", 50.7980, 4.3580), stop("7", "3002", 50.8180, 4.3560) });
		// The second bulkInsert for 7/1 replaces the earlier two stops instead of adding to them,
		// leaving only 3003.
		resolver.bulkInsert(line7, new ContentValues[] { stop("7", "3003", 50.8720, 4.3500) });

		// The fix is sent after the inserts, and the query then reports distances from it.
		Host.locate(50.8720, 4.3600);
		// Same latitude, 0.0100° of longitude apart: 0.01 × 111.32 km × cos 50.872° ≈ 0.70 km.
		try (Cursor c = resolver.query(line7, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("3003", c.getString(c.getColumnIndex("stopid")));
			// About 700 m east of Université.
			assertEquals(0.70, c.getDouble(c.getColumnIndex("distance")), 0.02);
		}
		try (Cursor c = resolver.query(line92, null, null, null, null)) {
			assertEquals(1, c.getCount());
		}
	}

	@Test
	public void stopIconOfALineWithoutColoursTakesTheDefault() {
		// The test passes if setLine does not throw for a line with no colours of its own.
		new ItineraryIconView(RuntimeEnvironment.getApplication(), null).setLine("999");
	}

	/**
	 * Every stop is direction 1 of a tram line, and the id doubles as the stop name.
	 */
	private static ContentValues stop(String line, String id, double latitude, double longitude) {
		ContentValues cv = new ContentValues();
		cv.put("line", line);
		cv.put("destcode", "1");
		cv.put("mode", "T");
		cv.put("stopid", id);
		cv.put("stopname", id);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		return cv;
	}
}
