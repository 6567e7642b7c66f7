/*
 * Robolectric tests for the WaitingTime screen and for the two XML parsers behind it. Each test
 * starts Host's server, then opens the screen with open(), which passes line, itinerary, mode,
 * stop and destination as intent extras. It then polls with Host.waitFor until a list turns
 * visible before reading its rows or footers. Every controller that open() creates is kept in
 * opened and taken down after the test, and failNextRefresh interrupts the fragment's threads to
 * drive the error dialog. The parser tests read fixed XML from memory and open no screen.
 */
package be.evletor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import be.evletor.Host;
import be.evletor.R;
import be.evletor.fragment.RealtimeAndScheduleFragment;
import be.evletor.messages.BarredDestinationMessage;
import be.evletor.messages.ScheduleMessage;
import be.evletor.messages.WaitingTimeMessage;
import be.evletor.parsers.ScheduleParser;
import be.evletor.parsers.WaitingTimeParser;
import be.evletor.provider.STIBProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WaitingTimeTest {

	/**
	 * Runs before every test, so each screen opened below has Host's server to load from.
	 */
	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/** Screens opened by a test; closing them ends their refresh threads. */
	private final List<ActivityController<WaitingTime>> opened = new ArrayList<ActivityController<WaitingTime>>();

	/**
	 * The tests leave each screen resumed, so teardown goes down the lifecycle in order: pause,
	 * then stop, then destroy. JUnit makes a new instance for each test, so the list holds only
	 * this test's screens.
	 */
	@After
	public void close() {
		for (ActivityController<WaitingTime> screen : opened) {
			screen.pause().stop().destroy();
		}
	}

	/**
	 * Puts each argument under its WaitingTime key, and setup() then drives the activity through
	 * create, start, resume and visible. For example, open("92", "2", "T", "2002", "Marché",
	 * "Piscine") gives the title "92 Piscine @ Marché". The controller is recorded so close() can
	 * take it down.
	 */
	private WaitingTime open(String line, String iti, String mode, String stop, String stopName, String destination) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaitingTime.class).putExtra(WaitingTime.ITINERARY, iti)
				.putExtra(WaitingTime.HALTNUMBER, stop).putExtra(WaitingTime.HALTNAME, stopName)
				.putExtra(WaitingTime.LINENUMBER, line).putExtra(WaitingTime.MODE, mode).putExtra(WaitingTime.DESTINATION, destination);
		ActivityController<WaitingTime> screen = Robolectric.buildActivity(WaitingTime.class, intent).setup();
		opened.add(screen);
		return screen.get();
	}

	/**
	 * Finds the fragment held in the fragmentRealtimeAndSchedule container, whose menu methods the
	 * tests call directly.
	 */
	private static RealtimeAndScheduleFragment fragment(WaitingTime activity) {
		return (RealtimeAndScheduleFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentRealtimeAndSchedule);
	}

	/** Section titles in brackets, then each waiting time as line, destination and minutes. */
	private static List<String> rows(ListView list) {
		// Each WaitingTimeMessage becomes line, destination and minutes, so tram 92 to Piscine in
		// 4 minutes reads "92 Piscine 4". A null item reads "footer", and any other item hands
		// null to Host.sectionRows.
		return Host.sectionRows(list, item -> {
			if (item instanceof WaitingTimeMessage) {
				WaitingTimeMessage wt = (WaitingTimeMessage) item;
				return wt.getLine() + " " + wt.getDestination() + " " + wt.getMinutes();
			}
			return item == null ? "footer" : null;
		});
	}

	/**
	 * The adapter places footers after the data rows, so they are the last getFooterViewsCount()
	 * positions; with 12 items and 1 footer, only position 11 is read. A footer is either a
	 * TextView itself or a layout holding one with the id footerTitle.
	 */
	private static List<String> footers(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = list.getAdapter().getCount() - list.getFooterViewsCount(); i < list.getAdapter().getCount(); i++) {
			View footer = list.getAdapter().getView(i, null, list);
			TextView text = footer instanceof TextView ? (TextView) footer : (TextView) footer.findViewById(R.id.footerTitle);
			texts.add(text.getText().toString());
		}
		return texts;
	}

	@Test
	public void realtimeTabShowsTheLineThenOtherLinesByMinutesAndTheScheduleTabItsNotes() throws Exception {
		WaitingTime activity = open("92", "2", "T", "2002", "Marché", "Piscine");
		assertEquals("92 Piscine @ Marché", activity.getTitle().toString());
		ListView realtime = (ListView) activity.findViewById(R.id.waitingtimelist);
		// Rows are read only after the list turns visible, which this test takes to mean that the
		// first fetch is on screen.
		Host.waitFor(() -> realtime.getVisibility() == View.VISIBLE);

		// At 10:00 on the stand-in: tram 92 both ways, then trams 7 and metro 2 by minutes.
		List<String> rows = rows(realtime);
		// Positions 0 and 5 are bracketed section titles. Between them come this line's four
		// departures, grouped by destination with ascending minutes in each group.
		assertEquals("[This line]", rows.get(0));
		assertEquals(List.of("92 Hôpital 6", "92 Hôpital 16", "92 Piscine 4", "92 Piscine 14"), rows.subList(1, 5));
		assertEquals("[Other lines]", rows.get(5));
		// Every later row must belong to another line and be in ascending minutes. The number
		// after each row's last space is parsed and compared with a sorted copy, since sort(null)
		// uses natural Integer order.
		List<Integer> minutes = new ArrayList<Integer>();
		for (String row : rows.subList(6, rows.size())) {
			assertTrue(row, !row.startsWith("92 "));
			minutes.add(Integer.valueOf(row.substring(row.lastIndexOf(' ') + 1)));
		}
		List<Integer> sorted = new ArrayList<Integer>(minutes);
		sorted.sort(null);
		assertEquals(sorted, minutes);
		assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutInterruptionMessage).getVisibility());

		try (Cursor history = activity.getContentResolver().query(STIBProvider.URI_HISTORY, null, "entrytype='h'", null, null)) {
			assertEquals(1, history.getCount());
		}

		// Tab 1 is the timetable, which has its own list and loads separately, hence the second
		// wait.
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		ListView schedule = (ListView) activity.findViewById(R.id.schedulelist);
		Host.waitFor(() -> schedule.getVisibility() == View.VISIBLE);
		assertTrue(schedule.getAdapter().getCount() > 10);
		// The timetable list carries one footer, the note for indicator A, which names the
		// destination Université.
		assertEquals(List.of("A - Terminus at Université"), footers(schedule));
	}

	@Test
	public void interruptionBoxAndTimetableNotWorkingAtTheTerminus() throws Exception {
		WaitingTime activity = open("38", "2", "B", "3005", "Beau Site", "Beau Site");
		ListView realtime = (ListView) activity.findViewById(R.id.waitingtimelist);
		Host.waitFor(() -> realtime.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutInterruptionMessage).getVisibility());
		assertTrue(((TextView) activity.findViewById(R.id.textViewContents)).getText().toString().startsWith("Works on the route"));

		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		ListView schedule = (ListView) activity.findViewById(R.id.schedulelist);
		Host.waitFor(() -> schedule.getVisibility() == View.VISIBLE);
		assertEquals(List.of("The timetable could not be loaded."), footers(schedule));
	}

	@Test
	public void unknownStopShowsTheErrorDialogAndTheWarningFooter() throws Exception {
		// Stop 9999 makes the screen raise its Error alert, so the test waits for that dialog
		// rather than for list visibility. It then reads the warning footer of the realtime list.
		WaitingTime activity = open("1", "2", "M", "9999", "Nowhere", "Forêt");
		ListView realtime = (ListView) activity.findViewById(R.id.waitingtimelist);
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Error", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals(List.of("No waiting times available"), footers(realtime));
	}

	/**
	 * Wakes the refresh loops from their ten-second wait; an interrupted wait takes the loop's
	 * error path, as a failed fetch does.
	 */
	private static void failNextRefresh() throws InterruptedException {
		// getAllStackTraces covers every live thread. Only threads whose class is declared inside
		// RealtimeAndScheduleFragment, as its inner and anonymous classes are, get interrupted;
		// all other threads keep running.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getEnclosingClass() == RealtimeAndScheduleFragment.class) {
				thread.interrupt();
			}
		}
		// The fixed 300 ms pause lets the woken threads reach their error path before Host.idle()
		// is called.
		Thread.sleep(300);
		Host.idle();
	}

	@Test
	public void failedRefreshesShowOneErrorDialogThatSurvivesRotationAndTheBackground() throws Exception {
		open("92", "2", "T", "2002", "Marché", "Piscine");
		// open() just added this controller to a list that is new for each test, so index 0 is it.
		ActivityController<WaitingTime> screen = opened.get(0);
		((TabHost) screen.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		Host.waitFor(() -> screen.get().findViewById(R.id.schedulelist).getVisibility() == View.VISIBLE);

		// Two failures in a row must still leave only one dialog showing.
		failNextRefresh();
		failNextRefresh();
		assertEquals(1, showingDialogs().size());
		assertEquals(List.of("A - Terminus at Université"), footers((ListView) screen.get().findViewById(R.id.schedulelist)));

		// Rotated while the error shows, the screen builds the dialog again, and its Close button
		// lets the next failure be shown.
		Dialog before = showingDialogs().get(0);
		screen.recreate();
		Host.idle();
		assertEquals(1, showingDialogs().size());
		// A different Dialog object shows that the recreated screen built its own dialog rather
		// than keeping the old one.
		assertNotSame(before, showingDialogs().get(0));
		((AlertDialog) showingDialogs().get(0)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.idle();
		// With the dialog closed, none shows, so the next failure is free to raise a new one.
		assertEquals(0, showingDialogs().size());
		// A failure while the screen is stopped is not lost: after start and resume, exactly one
		// dialog shows.
		screen.pause().stop();
		failNextRefresh();
		screen.start().resume();
		Host.idle();
		assertEquals(1, showingDialogs().size());
	}

	/**
	 * getShownDialogs also lists dialogs that have been dismissed, such as the one replaced by
	 * recreate; isShowing drops those. The contains check, which uses Dialog's identity equality,
	 * keeps each object only once.
	 */
	private static List<Dialog> showingDialogs() {
		List<Dialog> showing = new ArrayList<Dialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && !showing.contains(dialog)) {
				showing.add(dialog);
			}
		}
		return showing;
	}

	@Test
	public void menuMapsTheStopAndTogglesTheFavourite() throws Exception {
		WaitingTime activity = open("1", "2", "M", "1006", "Parc", "Forêt");
		Host.waitFor(() -> activity.findViewById(R.id.waitingtimelist).getVisibility() == View.VISIBLE);
		RealtimeAndScheduleFragment fragment = fragment(activity);
		// A RoboMenu is filled by calling the fragment's menu callbacks directly, so items are
		// looked up by its MENU_ constants without going through the action bar.
		RoboMenu menu = new RoboMenu(activity);
		fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
		// Before any toggle the stop is not a favourite, so the item offers to add it.
		assertEquals("Add to favourites", menu.findItem(RealtimeAndScheduleFragment.MENU_FAVORITE).getTitle().toString());

		fragment.onOptionsItemSelected(menu.findItem(RealtimeAndScheduleFragment.MENU_MAP));
		// The map item sends a geo: URI centred on the stop's position, 50.846, 4.365, at zoom 10,
		// and the street view item sends the same coordinates.
		assertEquals("geo:0,0?q=50.846,4.365&z=10", shadowOf(activity).getNextStartedActivity().getDataString());
		fragment.onOptionsItemSelected(menu.findItem(RealtimeAndScheduleFragment.MENU_STREETVIEW));
		assertEquals("google.streetview:cbll=50.846,4.365", shadowOf(activity).getNextStartedActivity().getDataString());

		// Adding the stop stores a history row of type 'f' that carries its latitude.
		fragment.onOptionsItemSelected(menu.findItem(RealtimeAndScheduleFragment.MENU_FAVORITE));
		assertEquals("Stop added to favourites", ShadowToast.getTextOfLatestToast());
		assertTrue(fragment.isFavorite());
		try (Cursor favourite = activity.getContentResolver().query(STIBProvider.URI_HISTORY, null, "entrytype='f'", null, null)) {
			favourite.moveToFirst();
			assertEquals(50.846, favourite.getDouble(favourite.getColumnIndex("latitude")), 0.0001);
		}
		// A second selection, made on a freshly built menu, removes the stop: the toast changes
		// and no 'f' row remains.
		menu = new RoboMenu(activity);
		fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
		fragment.onOptionsItemSelected(menu.findItem(RealtimeAndScheduleFragment.MENU_FAVORITE));
		assertEquals("Stop removed from favourites", ShadowToast.getTextOfLatestToast());
		try (Cursor favourite = activity.getContentResolver().query(STIBProvider.URI_HISTORY, null, "entrytype='f'", null, null)) {
			assertEquals(0, favourite.getCount());
		}
	}

	/**
	 * parse() gives one entry per waitingtime element, in document order. A message inside an
	 * entry stays with that entry, while the message directly under waitingtimes is the stop-wide
	 * one that parseMessage reads. Minutes stay strings, such as "12".
	 */
	@Test
	public void waitingTimeParserReadsEntriesPositionAndMessage() {
		WaitingTimeParser parser = new WaitingTimeParser(stream("<waitingtimes><stopname>Parc</stopname>"
				+ "<position><latitude>50.846</latitude><longitude>4.365</longitude></position>"
				+ "<waitingtime><mode>M</mode><line>1</line><destination>Forêt</destination><minutes>3</minutes></waitingtime>"
				+ "<waitingtime><mode>B</mode><line>38</line><destination>Musée</destination><minutes>12</minutes>"
				+ "<message>Last departure</message></waitingtime><message>Works</message></waitingtimes>"));
		List<WaitingTimeMessage> times = parser.parse();
		assertEquals(2, times.size());
		assertEquals("Forêt", times.get(0).getDestination());
		assertNull(times.get(0).getMessage());
		assertEquals("12", times.get(1).getMinutes());
		assertEquals("Last departure", times.get(1).getMessage());
		// parsePosition is called twice on the same parser and succeeds both times, unlike the
		// second ScheduleParser.parse below.
		assertEquals(50.846, parser.parsePosition().getLatitude(), 0.0001);
		assertEquals(4.365, parser.parsePosition().getLongitude(), 0.0001);
		assertEquals("Works", parser.parseMessage().getMessage());

		// With no waitingtime or position elements, parse gives an empty list and parsePosition
		// gives null. An empty message element also gives null rather than an empty message.
		WaitingTimeParser empty = new WaitingTimeParser(stream("<waitingtimes><stopname>X</stopname><message></message></waitingtimes>"));
		assertEquals(0, empty.parse().size());
		assertNull(empty.parsePosition());
		assertNull(empty.parseMessage());
	}

	@Test
	public void scheduleParserReadsHoursAndBarredDestinations() {
		// Minute values come back without the surrounding newlines and indentation. They keep
		// leading zeros such as "06" because they stay strings.
		ScheduleParser parser = new ScheduleParser(stream("<schedules><schedule><hour>5</hour><minutes>\n  <minute>36</minute>\n"
				+ "  <minute>46</minute>\n</minutes></schedule><schedule><hour>6</hour><minutes><minute>06</minute></minutes></schedule>"
				+ "<notes><note><destination>Université</destination><indicator>A</indicator></note>"
				+ "<note><destination>Stade</destination><indicator></indicator></note></notes></schedules>"));
		List<ScheduleMessage> hours = parser.parse();
		assertEquals(2, hours.size());
		assertEquals("5", hours.get(0).getHour());
		assertEquals(List.of("36", "46"), hours.get(0).getMinutes());
		assertEquals(List.of("06"), hours.get(1).getMinutes());
		List<BarredDestinationMessage> barred = parser.getBarredDestinations();
		assertEquals(2, barred.size());
		assertEquals("A", barred.get(0).getIndicator());
		assertEquals("Université", barred.get(0).getDestination());
		// An empty indicator element reads as "", whereas an empty waiting-time message gave null
		// above.
		assertEquals("", barred.get(1).getIndicator());
		// The answer is read once: a second parse fails instead of returning the same hours.
		assertThrows(RuntimeException.class, parser::parse);
	}

	/**
	 * UTF-8 is the XML default when no declaration names another encoding, so accented names such
	 * as Forêt and Université read back unchanged.
	 */
	private static ByteArrayInputStream stream(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}
}
