/*
 * Robolectric tests for the home screen, MainActivity, and for the line JSON parser. Each test
 * starts Host's server, then opens one or more screens with start(). State kept on the
 * STIBApplication singleton, such as preferences and the last dismissed message id, carries from
 * one start() to the next within a test, and that is how relaunches are tested. Dialogs are found
 * through Robolectric's list of shown dialogs, narrowed to those still showing and matched by
 * title.
 */
package be.evletor.activity.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import be.evletor.Host;
import be.evletor.R;
import be.evletor.application.STIBApplication;
import be.evletor.parsers.LineParser;
import be.evletor.provider.STIBProvider;
import be.evletor.util.NoctisUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/**
	 * Each call opens a new MainActivity through Host, while the application's state stays as the
	 * earlier calls left it.
	 */
	private static MainActivity start() throws Exception {
		return Host.startMain();
	}

	/**
	 * Titles come in the order the dialogs were shown. Every dialog is cast to AlertDialog, so any
	 * other kind of dialog would throw ClassCastException.
	 */
	static List<String> shownDialogTitles() {
		List<String> titles = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
			}
		}
		return titles;
	}

	/**
	 * Returns the first showing dialog with exactly this title. When none matches, the error lists
	 * the titles that are showing, so a failed lookup reports what was open.
	 */
	private static AlertDialog shownDialog(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		throw new AssertionError("No dialog " + title + " in " + shownDialogTitles());
	}

	@Test
	public void startShowsLinesMessageAndDisclaimer() throws Exception {
		MainActivity activity = start();

		assertEquals(List.of("Lines", "Favourites"), Host.pageTitles(activity));
		assertTrue("page titles readable", Host.titleContrast(activity) >= 3);
		ListView lines = (ListView) activity.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		// Positions 0 and count - 1 are the header and footer spacers, so only the rows between
		// them are read from the cursor, by column name.
		for (int i = 1; i < lines.getCount() - 1; i++) {
			Cursor row = (Cursor) lines.getItemAtPosition(i);
			rows.add(row.getString(row.getColumnIndex("id")) + " " + row.getString(row.getColumnIndex("mode")) + " "
					+ row.getString(row.getColumnIndex("destination1")) + " / " + row.getString(row.getColumnIndex("destination2")));
		}
		// Line 09 is left out (ids starting with 0) and 212, a night line, gets mode N.
		assertEquals(List.of("1 M Porte de l'Ouest / Forêt", "2 M Gare du Nord / Stade", "7 T Observatoire / Université",
				"92 T Hôpital / Piscine", "38 B Musée / Beau Site", "71 B Hôtel de Ville / Les Tilleuls",
				"212 N Place Royale / Moulin"), rows);

		TextView banner = (TextView) activity.findViewById(R.id.textViewMessage);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.getText().toString().startsWith("New timetable"));
		// On a first start both dialogs open by themselves, the disclaimer shown before the
		// message.
		assertEquals(List.of("Disclaimer", "New timetable"), shownDialogTitles());
	}

	@Test
	public void messageOpensByItselfUntilOkIsPressed() throws Exception {
		start();
		shownDialog("New timetable").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Pressing OK stores the message's id, 3, as dismissed. A later start then opens the
		// message only through a tap on the banner.
		assertEquals(3, STIBApplication.getInstance().getLastHomeMessageDismissedId());

		MainActivity again = start();
		assertFalse(shownDialogTitles().contains("New timetable"));
		again.findViewById(R.id.textViewMessage).performClick();
		assertTrue(shownDialogTitles().contains("New timetable"));

		// A newer message id than the dismissed one opens by itself again.
		STIBApplication.getInstance().setLastHomeMessageDismissedId(2);
		start();
		assertTrue(shownDialogTitles().contains("New timetable"));
	}

	@Test
	public void newerMessageFetchedWhileOpenShowsItsOwnTitleAndText() throws Exception {
		MainActivity activity = start();
		shownDialog("New timetable").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		STIBApplication.getInstance().setHomeMessage(4, "Strike", "No metro today");
		// The fetch-completed broadcast makes the open screen show the message set just before, id
		// 4, under its own title. OK then records 4 as dismissed.
		activity.sendBroadcast(new Intent("be.evletor.action.fetchmessagecompleted"));
		Host.idle();
		AlertDialog message = shownDialog("Strike");
		assertEquals("No metro today", String.valueOf(shadowOf(message).getMessage()));
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(4, STIBApplication.getInstance().getLastHomeMessageDismissedId());
	}

	@Test
	public void lineParserReadsAGivenAnswer() {
		// Each object in the JSON array becomes one ContentValues, and todestination is stored
		// under the DESTINATION2 key.
		List<ContentValues> lines = new LineParser(stream("[{\"id\":\"7\",\"mode\":\"T\",\"fromdestination\":\"Observatoire\","
				+ "\"todestination\":\"Université\",\"fgcolor\":\"FFFFFF\",\"bgcolor\":\"C4008F\"}]")).parse();
		assertEquals(1, lines.size());
		assertEquals("Université", lines.get(0).getAsString(LineParser.DESTINATION2));
	}

	private static ByteArrayInputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void disclaimerAcceptedStaysAwayAndRefusedCloses() throws Exception {
		MainActivity first = start();
		// The negative button refuses the disclaimer and finishes the screen. A press of the
		// positive button is remembered, so the third start shows no disclaimer.
		shownDialog("Disclaimer").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertTrue(first.isFinishing());

		start();
		shownDialog("Disclaimer").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		start();
		assertFalse(shownDialogTitles().contains("Disclaimer"));
	}

	@Test
	public void pagesFollowTheGroupingSetting() throws Exception {
		// commit() writes the preference before start() reads it. Grouping "1" gives one page per
		// mode, with night lines on the Bus page.
		STIBApplication.getInstance().getPreferences().edit().putString(STIBApplication.KEY_GROUPMODES, "1").commit();
		MainActivity grouped = start();
		assertEquals(List.of("Bus", "Tram", "Metro", "Favourites"), Host.pageTitles(grouped));
		ListView busAndNight = (ListView) grouped.findViewById(android.R.id.list);
		// Bus lines 38 and 71 with night line 212, between the header and footer spacers.
		assertEquals(3, busAndNight.getCount() - 2);

		STIBApplication.getInstance().getPreferences().edit().putString(STIBApplication.KEY_GROUPMODES, "2").commit();
		List<String> separate = Host.pageTitles(start());
		// Under "2", night lines get their own page, placed first while
		// NoctisUtil.isNoctisDriving() is true and after Metro otherwise. The expected list is
		// chosen from that same call, so the test holds whichever value it returns.
		assertEquals(NoctisUtil.isNoctisDriving() ? List.of("Night", "Bus", "Tram", "Metro", "Favourites")
				: List.of("Bus", "Tram", "Metro", "Night", "Favourites"), separate);
	}

	@Test
	public void serverDownShowsTheErrorDialog() throws Exception {
		// With the server stopped, starting the screen must show an Error dialog. The finally
		// block starts the server again even if that check fails.
		Host.stopServer();
		try {
			start();
			assertTrue(shownDialogTitles().contains("Error"));
		} finally {
			Host.startServer();
		}
	}

	@Test
	public void linesTableIsReplacedWhole() throws Exception {
		// Two starts load the lines twice, yet the table holds 7 rows, the seven listed in the
		// first test, so each load replaces the table rather than adding to it.
		start();
		start();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(STIBProvider.URI_LINES, null, null, null, null)) {
			assertEquals(7, c.getCount());
		}
	}
}
