/*
 * Checks favourites and history end to end under Robolectric against the local API server. It
 * covers adding favourites from the waiting-time screen, their order and distances once the device
 * has a location, and switching the launcher page between favourites and history. It also covers
 * the separate bookmark screen, the home-screen widget and the provider's bookkeeping. Data is
 * built through HistoryFavoriteUtil or the screens, then read back from list rows, widget views,
 * started intents and provider queries.
 */
package be.evletor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import be.evletor.Host;
import be.evletor.R;
import be.evletor.activity.v2.MainActivity;
import be.evletor.application.STIBApplication;
import be.evletor.fragment.BookmarkFragment;
import be.evletor.provider.STIBProvider;
import be.evletor.util.HistoryFavoriteUtil;
import be.evletor.widget.STIBWidgetProvider;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	/** Beside Place Royale, about 850 m from Parc. */
	private static final double LATITUDE = 50.8466;
	private static final double LONGITUDE = 4.3529;

	/**
	 * startServer keeps the server in the system properties, so only the first test in the JVM
	 * actually starts it.
	 */
	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/** Each row as its stop text and direction. */
	private static List<String> rows(ListView list) {
		return Host.rowTexts(list, R.id.bookmarkitem_lineStopName, R.id.bookmarkitem_lineStopDirection);
	}

	/**
	 * Stores one favourite, kind "f", with the third field fixed at "B" and the stop position
	 * given; the second test passes "h" directly for a history row.
	 */
	private static void favourite(String line, String iti, String stop, String name, String destination, double latitude,
			double longitude) {
		HistoryFavoriteUtil.addBookmarkLine(RuntimeEnvironment.getApplication(), line, iti, "B", stop, name, destination, "f",
				latitude, longitude);
	}

	@Test
	public void favouritesFromWaitingTimesShowDistancesAfterAFixThenHistory() throws Exception {
		String[][] stops = { { "1", "2", "M", "1006", "Parc", "Forêt" }, { "38", "2", "B", "1003", "Place Royale", "Beau Site" } };
		// Opening each stop's waiting-time screen and choosing its favourite menu item stores the
		// favourite as the app itself would.
		for (String[] stop : stops) {
			WaitingTimeActivity screen = WaitingTimeActivityTest
					.open(WaitingTimeActivityTest.forStop(stop[0], stop[1], stop[2], stop[3], stop[4], stop[5]));
			Host.select(screen, Host.menu(screen), WaitingTimeActivity.MENU_FAVORITE);
		}

		MainActivity main = Host.startMain();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewPagerMain);
		BookmarkFragment bookmarks = (BookmarkFragment) ((MainActivity.MainAdapter) pager.getAdapter()).getItem(1);
		ListView list = bookmarks.getListView();
		assertEquals(2, rows(list).size());

		// The fix makes the provider recompute the distances, and the open list follows.
		Host.locate(LATITUDE, LONGITUDE);
		// Place Royale was favourited second but comes first, so rows follow distance from the
		// location. With the coordinates the later tests give these stops, 0.0001° of longitude
		// here is about 7 m, and Parc comes to about 852 m.
		assertEquals(List.of("Place Royale (±7m) | To Beau Site", "Parc (±852m) | To Forêt"), rows(list));

		// The spacers above and below the favourites open nothing.
		shadowOf(list).performItemClick(0);
		// These taps hit the adapter's first and last positions, which hold no favourite;
		// getNextStartedActivity returning null shows that neither started a screen.
		shadowOf(list).performItemClick(list.getCount() - 1);
		assertNull(shadowOf(main).getNextStartedActivity());

		bookmarks.getView().findViewById(R.id.buttonHistory).performClick();
		// The same ListView now shows history rows, which carry no distance suffix. The page title
		// and the mode kept by the application change with it.
		assertEquals(List.of("Place Royale | To Beau Site", "Parc | To Forêt"), rows(list));
		assertEquals("History", pager.getAdapter().getPageTitle(1));
		assertEquals(1, STIBApplication.getInstance().getSelectedBookmarkMode());

		shadowOf(list).performItemClick(2);
		Intent waiting = shadowOf(main).getNextStartedActivity();
		assertEquals(WaitingTimeActivity.class.getName(), waiting.getComponent().getClassName());
		assertEquals("1006", waiting.getStringExtra("be.evletor.HALTNUMBER"));
		assertEquals("1", waiting.getStringExtra("be.evletor.LINENUMBER"));

		// The choice is kept: the next start opens on the history.
		MainActivity again = Host.startMain();
		assertEquals("History", ((ViewPager) again.findViewById(R.id.viewPagerMain)).getAdapter().getPageTitle(1));
	}

	@Test
	public void bookmarkActivityListsEitherKindAndHistoryClosesAfterATap() throws Exception {
		favourite("38", "2", "1003", "Place Royale", "Beau Site", 50.8466, 4.3528);
		HistoryFavoriteUtil.addBookmarkLine(RuntimeEnvironment.getApplication(), "7", "1", "T", "3003", "Université",
				"Observatoire", "h", 50.8720, 4.3500);

		Intent history = new Intent(RuntimeEnvironment.getApplication(), BookmarkActivity.class)
				.putExtra(BookmarkActivity.EXTRA_BOOKMARK_TYPE, "h");
		// This screen's list has no spacer row, so position 0 is the only history entry; the Place
		// Royale favourite is not in it.
		BookmarkActivity historyScreen = Robolectric.buildActivity(BookmarkActivity.class, history).setup().get();
		assertEquals("History", historyScreen.getTitle().toString());
		assertEquals(List.of("Université | To Observatoire"), rows(historyScreen.getListView()));
		shadowOf(historyScreen.getListView()).performItemClick(0);
		assertEquals("3003", shadowOf(historyScreen).getNextStartedActivity().getStringExtra("be.evletor.HALTNUMBER"));
		assertTrue(historyScreen.isFinishing());

		Intent favourites = new Intent(history).putExtra(BookmarkActivity.EXTRA_BOOKMARK_TYPE, "f");
		BookmarkActivity favouriteScreen = Robolectric.buildActivity(BookmarkActivity.class, favourites).setup().get();
		assertEquals(1, rows(favouriteScreen.getListView()).size());
		shadowOf(favouriteScreen.getListView()).performItemClick(0);
		assertEquals("1003", shadowOf(favouriteScreen).getNextStartedActivity().getStringExtra("be.evletor.HALTNUMBER"));
		assertFalse(favouriteScreen.isFinishing());
	}

	@Test
	public void widgetShowsTheThreeNearestFavouritesAndFollowsChanges() throws Exception {
		// The location is set before the favourites are added. From it, Place Royale lies about 7
		// m away, Hôtel de Ville about 181 m (0.0011° south, 0.0019° west), Parc about 852 m and
		// Gare du Nord about 1.6 km, so the three slots take the first three in that order.
		Host.locate(LATITUDE, LONGITUDE);
		favourite("1", "2", "1006", "Parc", "Forêt", 50.8460, 4.3650);
		favourite("38", "2", "1003", "Place Royale", "Beau Site", 50.8466, 4.3528);
		favourite("2", "1", "2001", "Gare du Nord", "Gare du Nord", 50.8600, 4.3610);
		favourite("71", "1", "1005", "Hôtel de Ville", "Hôtel de Ville", 50.8455, 4.3510);

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// Two widgets on the home screen show the same favourites.
		int[] ids = widgets.createWidgets(STIBWidgetProvider.class, R.layout.stib_widget, 2);
		int id = ids[0];
		View widget = widgets.getViewFor(id);
		assertEquals("Place Royale", ((TextView) widget.findViewById(R.id.widget_stib_stop1)).getText().toString());
		assertEquals("Hôtel de Ville", ((TextView) widget.findViewById(R.id.widget_stib_stop2)).getText().toString());
		assertEquals("Parc", ((TextView) widget.findViewById(R.id.widget_stib_stop3)).getText().toString());
		assertEquals("Forêt", ((TextView) widget.findViewById(R.id.widget_stib_direction3)).getText().toString());

		// Slot one opens the waiting times of the nearest favourite, Place Royale, stop 1003.
		widget.findViewById(R.id.widget_rule1).performClick();
		Intent waiting = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WaitingTimeActivity.class.getName(), waiting.getComponent().getClassName());
		assertEquals("1003", waiting.getStringExtra("be.evletor.HALTNUMBER"));

		// Removing favourites refreshes the widget; the empty slots open the legacy home.
		HistoryFavoriteUtil.deleteFromBookmarks(RuntimeEnvironment.getApplication(), "1003", "2", "38", "f");
		HistoryFavoriteUtil.deleteFromBookmarks(RuntimeEnvironment.getApplication(), "1005", "1", "71", "f");
		HistoryFavoriteUtil.deleteFromBookmarks(RuntimeEnvironment.getApplication(), "1006", "2", "1", "f");
		// Runs what the deletions posted to the main looper, so the widgets are redrawn before
		// being read again.
		Host.idle();
		widget = widgets.getViewFor(id);
		assertEquals("Gare du Nord", ((TextView) widget.findViewById(R.id.widget_stib_stop1)).getText().toString());
		assertEquals("Gare du Nord", ((TextView) widgets.getViewFor(ids[1]).findViewById(R.id.widget_stib_stop1)).getText().toString());
		assertEquals("", ((TextView) widget.findViewById(R.id.widget_stib_stop2)).getText().toString());
		widget.findViewById(R.id.widget_rule2).performClick();
		assertEquals(HomeScreen.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void favouritesAreAddedOnceDeletedAndRecognised() {
		favourite("38", "2", "1003", "Place Royale", "Beau Site", 50.8466, 4.3528);
		favourite("38", "2", "1003", "Place Royale", "Beau Site", 50.8466, 4.3528);
		assertTrue(HistoryFavoriteUtil.isFavorite(RuntimeEnvironment.getApplication(), "1003", "2", "38"));
		// A favourite is matched by stop, itinerary and line, so the same stop and line on
		// itinerary 1 is not one.
		assertFalse(HistoryFavoriteUtil.isFavorite(RuntimeEnvironment.getApplication(), "1003", "1", "38"));
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(STIBProvider.URI_HISTORY, null, null, null, null)) {
			// The history URI returns favourites as well, so a single row here means the duplicate
			// add stored nothing.
			assertEquals(1, c.getCount());
		}
		assertTrue(HistoryFavoriteUtil.deleteFromBookmarks(RuntimeEnvironment.getApplication(), "1003", "2", "38", "f"));
		assertFalse(HistoryFavoriteUtil.isFavorite(RuntimeEnvironment.getApplication(), "1003", "2", "38"));
		// Returns true only when a row was removed; the second delete finds none.
		assertFalse(HistoryFavoriteUtil.deleteFromBookmarks(RuntimeEnvironment.getApplication(), "1003", "2", "38", "f"));
	}

	@Test
	public void favouriteDistanceUpdateNotifiesTheHistory() {
		favourite("1", "2", "1006", "Parc", "Forêt", 50.8460, 4.3650);
		// A one-element array is used because the anonymous observer can only capture effectively
		// final locals.
		boolean[] notified = { false };
		RuntimeEnvironment.getApplication().getContentResolver().registerContentObserver(STIBProvider.URI_HISTORY, false,
				new ContentObserver(new Handler(Looper.getMainLooper())) {
					@Override
					public void onChange(boolean selfChange) {
						notified[0] = true;
					}
				});
		Host.locate(LATITUDE, LONGITUDE);
		int updated = RuntimeEnvironment.getApplication().getContentResolver().update(STIBProvider.URI_UPDATE_FAVORITES_DISTANCES,
				null, null, null);
		// The observer's Handler is on the main looper, so onChange is posted there and runs only
		// once the looper is idled.
		Host.idle();
		assertEquals(1, updated);
		assertTrue(notified[0]);
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(STIBProvider.URI_HISTORY, null, null, null, null)) {
			c.moveToFirst();
			// Distances are stored in kilometres. From the location, Parc is 0.0006° of latitude
			// (about 67 m) and 0.0121° of longitude (about 849 m) away, about 852 m in all.
			assertEquals(0.852, c.getDouble(c.getColumnIndex("distance")), 0.01);
		}
	}
}
