/*
 * Covers the main and legacy home screens, the settings screen, and push setup. Tests drive menus
 * through Host or a RoboMenu, then read the started activity, the latest alert dialog or toast,
 * and the push library's preferences. Settings change either through preference widgets or by
 * committing SharedPreferences before a screen is built, and the screen then reflects them in its
 * tabs or pages. The server starts before each test, and the failed-fetch test restarts it in
 * finally.
 */
package be.evletor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.TabHost;
import android.widget.TextView;

import be.evletor.Host;
import be.evletor.R;
import be.evletor.activity.v2.MainActivity;
import be.evletor.application.STIBApplication;
import be.evletor.push.PushReceiver;
import be.evletor.service.STIBService;
import be.evletor.util.ContactCentreUtil;

import com.actionbarsherlock.view.Menu;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAndSettingsTest {

	/**
	 * Runs before each test, because home screens fetch messages and lines as they start.
	 */
	@Before
	public void server() throws Exception {
		Host.startServer();
	}

	/**
	 * Each call consumes one started intent, so calls must follow their menu selections one for
	 * one and in order.
	 */
	private static String startedActivity(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** Each tab as its label and the mode or bookmark type its screen gets. */
	private static List<String> tabs(HomeScreen home) {
		// The loop below has no bound. Moving past the last tab ends in an
		// IndexOutOfBoundsException, which is caught as the loop's exit and returns the labels
		// collected so far.
		TabHost host = home.getTabHost();
		List<String> tabs = new ArrayList<String>();
		try {
			for (int i = 0;; i++) {
				host.setCurrentTab(i);
				ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getCurrentTabSpec());
				Intent content = spec.getContentAsIntent();
				// The MODE extra wins over the bookmark type. A tab with neither extra, such as
				// Nearby stops or Info, gets just its label.
				String extra = content.hasExtra("be.evletor.MODE") ? " " + content.getStringExtra("be.evletor.MODE")
						: content.hasExtra(BookmarkActivity.EXTRA_BOOKMARK_TYPE) ? " " + content.getStringExtra(BookmarkActivity.EXTRA_BOOKMARK_TYPE) : "";
				tabs.add(spec.getIndicatorLabel() + extra);
			}
		} catch (IndexOutOfBoundsException end) {
			return tabs;
		}
	}

	@Test
	public void mainMenuCallsAboutSettingsClosestAndSearch() throws Exception {
		MainActivity main = Host.startMain();
		Menu menu = Host.menu(main);
		// The call item comes first while the contact centre is open, last otherwise.
		int callIndex = ContactCentreUtil.isOpen() ? 0 : menu.size() - 1;
		// The call item's position depends on whether the contact centre is open at test time, so
		// the index is worked out the same way here.
		assertEquals(MainActivity.MENU_CALL, menu.getItem(callIndex).getItemId());

		// The call item opens the dialer with a tel: URI instead of placing the call.
		Host.select(main, menu, MainActivity.MENU_CALL);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertTrue(call.getDataString().startsWith("tel:"));

		Host.select(main, menu, R.id.menuItemAbout);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", String.valueOf(shadowOf(about).getTitle()));
		assertTrue(((TextView) shadowOf(about).getView().findViewById(R.id.message)).getText().toString()
				.contains("http://labs.developer.example"));

		// Each selection below is checked against the next started activity, in the same order.
		Host.select(main, menu, R.id.menuItemSettings);
		assertEquals(Preferences.class.getName(), startedActivity(main));
		Host.select(main, menu, R.id.menuItemGeolocation);
		assertEquals(ClosestStopsActivity.class.getName(), startedActivity(main));
		// Search starts no activity to inspect, so only the handled result is asserted.
		assertTrue(Host.select(main, menu, R.id.menuItemSearch));
	}

	@Test
	public void settingsApplyPushAndRestartBuildsThePagesAgain() throws Exception {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		PushPreferences push = PushManager.shared().getPreferences();
		// Sound, vibration and push all start out enabled.
		assertTrue(push.isSoundEnabled() && push.isVibrateEnabled() && push.isPushEnabled());

		((CheckBoxPreference) settings.findPreference(STIBApplication.KEY_NOTIFICATIONS_SOUND)).setChecked(false);
		// Each checkbox change reaches the push preferences at once.
		assertFalse(push.isSoundEnabled());
		((CheckBoxPreference) settings.findPreference(STIBApplication.KEY_NOTIFICATIONS_VIBRATE)).setChecked(false);
		assertFalse(push.isVibrateEnabled());
		((CheckBoxPreference) settings.findPreference(STIBApplication.KEY_NOTIFICATIONS_PUSH_ENABLED)).setChecked(false);
		assertFalse(push.isPushEnabled());
		// None of the push settings raises a toast.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		((CheckBoxPreference) settings.findPreference(STIBApplication.KEY_FAVORITES_FIRST)).setChecked(true);
		// Favourites-first takes effect only after a restart, which the toast announces.
		assertEquals("Restart the app to apply this setting.", ShadowToast.getTextOfLatestToast());
		ListPreference grouping = (ListPreference) settings.findPreference(STIBApplication.KEY_GROUPMODES);
		assertEquals("Bus with night lines, tram, metro", grouping.getEntries()[1].toString());
		grouping.setValue("1");

		// With favourites first and grouping "1", a newly started MainActivity builds Favourites,
		// then Bus, Tram and Metro pages.
		assertEquals(List.of("Favourites", "Bus", "Tram", "Metro"), Host.pageTitles(Host.startMain()));
	}

	@Test
	@Config(qualifiers = "fr")
	public void legacyHomeBuildsItsTabsFetchesAndOffersItsMenu() throws Exception {
		// Committed before HomeScreen is built. Grouping "2" gives one tab per mode, Noctis
		// included.
		STIBApplication.getInstance().getPreferences().edit().putString(STIBApplication.KEY_GROUPMODES, "2").commit();
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		// Each mode tab carries its mode letter and Favourites carries bookmark type f. Under the
		// fr qualifier the list ends with Info.
		assertEquals(List.of("Bus B", "Tram T", "Metro M", "Noctis N", "Favourites f", "Nearby stops", "Info"), tabs(home));
		// The disclaimer dialog opens as the screen starts.
		assertEquals("Disclaimer", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		List<String> fetches = new ArrayList<String>();
		// Peeks first so the loop stops at the end of the queue, and each getNextStartedService
		// removes one entry. The order is message fetch, then lines fetch.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null;) {
			fetches.add(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		}
		assertEquals(List.of(STIBService.ACTION_FETCHMESSAGE, STIBService.ACTION_FETCHLINES), fetches);

		// HomeScreen's framework menu callbacks are driven directly with a RoboMenu, unlike
		// MainActivity, which goes through Host.menu.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onOptionsItemSelected(menu.findItem(HomeScreen.MENU_BOOKMARKS));
		Intent history = shadowOf(home).getNextStartedActivity();
		assertEquals(BookmarkActivity.class.getName(), history.getComponent().getClassName());
		// The bookmarks menu opens BookmarkActivity with type h, whereas the Favourites tab uses
		// f.
		assertEquals("h", history.getStringExtra(BookmarkActivity.EXTRA_BOOKMARK_TYPE));
		home.onOptionsItemSelected(menu.findItem(HomeScreen.MENU_SETTINGS));
		assertEquals(Preferences.class.getName(), startedActivity(home));
		home.onOptionsItemSelected(menu.findItem(HomeScreen.MENU_ABOUT));
		assertEquals("About", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertTrue(home.onOptionsItemSelected(menu.findItem(HomeScreen.MENU_SEARCH)));
	}

	@Test
	public void legacyHomeShowsTheMessageAndTheErrorOfAFailedLineFetch() throws Exception {
		// Grouping "0" gives a single Lines tab with mode ALL.
		STIBApplication.getInstance().getPreferences().edit().putString(STIBApplication.KEY_GROUPMODES, "0").commit();
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		assertEquals(List.of("Lines ALL", "Favourites f", "Nearby stops"), tabs(home));
		// Running the queued fetches brings the home message, shown in a dialog titled New
		// timetable.
		Host.runStartedServices();
		assertEquals("New timetable", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		// A newer message fetched later opens with its own title.
		STIBApplication.getInstance().setHomeMessage(4, "Strike", "No metro today");
		// The completion broadcast makes the open screen show the message now stored on the
		// application.
		home.sendBroadcast(new Intent("be.evletor.action.fetchmessagecompleted"));
		Host.idle();
		assertEquals("Strike", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		// A second HomeScreen built while the server is stopped shows an Error dialog once its
		// queued fetches run.
		Host.stopServer();
		try {
			Robolectric.buildActivity(HomeScreen.class).setup();
			Host.runStartedServices();
			assertEquals("Error", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		} finally {
			Host.startServer();
		}
	}

	@Test
	@Config(qualifiers = "fr")
	public void legacyHomeInFrenchHasAnInfoTabOfItsOwn() {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		List<String> tabs = tabs(home);
		assertEquals("Info", tabs.get(tabs.size() - 1));
		TabHost host = home.getTabHost();
		host.setCurrentTab(tabs.size() - 1);
		// The last tab's tag differs from TAB_FAVORITES, so Info has a tab of its own.
		assertFalse(HomeScreen.TAB_FAVORITES.equals(host.getCurrentTabTag()));
	}

	@Test
	public void startTakesOffPushWithTheLanguageAndSettings() {
		// Application startup has already set the push tags from the language (en here) and
		// registered PushReceiver.
		PushPreferences push = PushManager.shared().getPreferences();
		assertEquals(Set.of("en"), push.getTags());
		assertEquals(PushReceiver.class, PushManager.shared().getIntentReceiver());
		assertTrue(push.isPushEnabled());

		// Turns push and sound off in storage and reruns onCreate. Push and sound follow the
		// stored values, and vibrate, not written, stays on.
		STIBApplication.getInstance().getPreferences().edit().putBoolean(STIBApplication.KEY_NOTIFICATIONS_PUSH_ENABLED, false)
				.putBoolean(STIBApplication.KEY_NOTIFICATIONS_SOUND, false).commit();
		STIBApplication.getInstance().onCreate();
		assertFalse(push.isPushEnabled());
		assertFalse(push.isSoundEnabled());
		assertTrue(push.isVibrateEnabled());
	}

	@Test
	public void openedPushShowsTheMessageAgain() throws Exception {
		MainActivity main = Host.startMain();
		// Dismissed id 3 marks the current message as already seen.
		STIBApplication.getInstance().setLastHomeMessageDismissedId(3);

		// Opening the notification resets the dismissed id to -1 and starts MainActivity. Starting
		// it from the application context requires FLAG_ACTIVITY_NEW_TASK, which is checked below.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.urbanairship.push.NOTIFICATION_OPENED"));
		Host.idle();
		assertEquals(-1, STIBApplication.getInstance().getLastHomeMessageDismissedId());
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// A new MainActivity shows the message again, since nothing is marked dismissed.
		Host.startMain();
		assertEquals("New timetable", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}
}
