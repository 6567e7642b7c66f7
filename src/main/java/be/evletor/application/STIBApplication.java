/*
 * Application subclass that holds the app's preference keys, network settings and mode constants,
 * and wraps the default SharedPreferences in typed getters and setters. A static instance, set in
 * the constructor, lets other code reach these without a Context. onCreate starts an analytics
 * session, loads the AsyncTask class early, starts Urban Airship push, tags the device with its
 * language, and applies the stored sound, vibrate and push settings. The tracking methods send and
 * dispatch each hit right away and print, rather than throw, any exception.
 */
package be.evletor.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import be.evletor.push.PushReceiver;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Contain application shared values
 */
public class STIBApplication extends Application {

	public static final String KEY_FAVORITES_FIRST = "favoritesFirstPref";

	public static final String BASEURL = "http://m.transit.example/api/";

	public static final int TIMEOUT_SOCKET = 30000;

	public static final int TIMEOUT_CONNECT = 15000;

	public static final String KEY_GROUPMODES = "be.evletor.groupmodes";

	public static final String KEY_LINES_LANG = "LINES_LANG";

	public static final String KEY_LINES_LASTUPDATE = "LINES_LASTUPDATE";

	public static final String KEY_EULA_ACCEPTED = "EULA_ACCEPTED";

	public static final String KEY_NOW_ENABLED = "be.evletor.preference.now.enabled";

	public static final String KEY_FOURSQUARE_ENABLED = "be.evletor.preference.foursquare.enabled";

	public static final String KEY_NOTIFICATIONS_PUSH_ENABLED = "be.evletor.notifications.push.enabled";

	public static final String KEY_NOTIFICATIONS_VIBRATE = "be.evletor.notifications.vibrate";

	public static final String KEY_NOTIFICATIONS_SOUND = "be.evletor.notifications.sound";

	public static final String KEY_SELECTED_BOOKMARK_MODE = "be.evletor.selected.bookmarkmode";

	public static final String KEY_LAST_MESSAGE_TITLE = "be.evletor.preference.message.title";

	public static final String KEY_LAST_MESSAGE_ID = "be.evletor.preference.message.id";

	public static final String KEY_LAST_MESSAGE_LAST_DISMISSED_ID = "be.evletor.preference.message.dismissed.id";

	public static final String KEY_LAST_MESSAGE_CONTENT = "be.evletor.preference.message.content";

	public static final boolean CLOSEST_MAP_VIEW = true;

	public static final boolean CLOSEST_LIST_VIEW = false;

	public static final String KEY_CLOSEST_MODE = "CLOSEST_MODE";

	public static final int GROUP_MODE_ALL = 0;

	public static final int GROUP_MODE_SIMILAR = 1;

	public static final int GROUP_MODE_EXACT = 2;

	/**
	 * Set in the constructor, which runs before onCreate, so getInstance works inside onCreate; it
	 * is null until the application object exists.
	 */
	private static STIBApplication instance;

	public STIBApplication() {
		instance = this;
	}

	// tracker
	public GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-0000000-0", getApplicationContext());

		// Force early loading of the AsyncTask class
		try {
			// Loading the class on the main thread at startup means its static setup happens on
			// that thread rather than on whichever thread first touches it.
			Class.forName("android.os.AsyncTask");
		} catch (Exception e) {
			e.printStackTrace();
		}

		AirshipConfigOptions options = AirshipConfigOptions
				.loadDefaultOptions(this);

		// Airship is started with options read from the app's default configuration before
		// PushManager is used below.
		UAirship.takeOff(this, options);
		PushPreferences prefs = PushManager.shared().getPreferences();
		Set<String> tags=new HashSet<String>();
		// The single tag is "fr", "nl" or "en", as chosen by getLanguage.
		tags.add(getLanguage());
		prefs.setTags(tags);
		PushManager.shared().setIntentReceiver(PushReceiver.class);

		// Update push preferences for sound, vibrate and push enabled.
		PushManager.shared().getPreferences().setSoundEnabled(getInstance().hasSoundForNotifications());
		PushManager.shared().getPreferences().setVibrateEnabled(getInstance().hasVibrateForNotifications());

		// Push is on when the setting was never stored, since hasPushNotifications defaults to
		// true.
		if (getInstance().hasPushNotifications()) {
			PushManager.enablePush();
		} else {
			PushManager.disablePush();
		}
	}

	public static STIBApplication getInstance() {
		return instance;
	}

	public SharedPreferences getPreferences() {

		// Fetched on each call rather than cached, so every getter sees the current stored values.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return preferences;
	}

	public int getGroupModes() {
		// The group mode is stored as a string and parsed; the default "0" is GROUP_MODE_ALL, and
		// a stored non-numeric value would throw NumberFormatException.
		return Integer.parseInt(getPreferences().getString(KEY_GROUPMODES, "0"));
	}

	public boolean getFavoritesFirst() {
		return getPreferences().getBoolean(KEY_FAVORITES_FIRST, false);
	}

	public boolean getClosestMode() {
		// Default closest mode is map
		return getPreferences().getBoolean(KEY_CLOSEST_MODE, CLOSEST_MAP_VIEW);
	}

	public void setClosestMode(final boolean closestMode) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(KEY_CLOSEST_MODE, closestMode);
		// commit writes synchronously, so the value is on disk when this returns.
		editor.commit();
	}

	public boolean isEulaAccepted() {
		return getPreferences().getBoolean(KEY_EULA_ACCEPTED, false);
	}

	public void setEulaAccepted(boolean eulaAccepted) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(KEY_EULA_ACCEPTED, eulaAccepted);
		editor.commit();
	}

	/**
	 * Id, title and content are written in one commit so that readers see them change together.
	 */
	public void setHomeMessage(int id, String title, String content) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(KEY_LAST_MESSAGE_ID, id);
		editor.putString(KEY_LAST_MESSAGE_TITLE, title);
		editor.putString(KEY_LAST_MESSAGE_CONTENT, content);
		editor.commit();
	}

	public int getLastMessageId() {
		// -1 means no message has been stored yet.
		return getPreferences().getInt(KEY_LAST_MESSAGE_ID, -1);
	}

	public String getLastMessageTitle() {
		return getPreferences().getString(KEY_LAST_MESSAGE_TITLE, null);
	}

	public String getLastMessageContent() {
		return getPreferences().getString(KEY_LAST_MESSAGE_CONTENT, null);
	}

	public void setLastHomeMessageDismissedId(int lastHomeMessageDismissedId) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(KEY_LAST_MESSAGE_LAST_DISMISSED_ID, lastHomeMessageDismissedId);
		editor.commit();
	}

	public int getLastHomeMessageDismissedId() {
		// -1 means no message has been dismissed yet; compare with getLastMessageId to tell
		// whether the current one was dismissed.
		return getPreferences().getInt(KEY_LAST_MESSAGE_LAST_DISMISSED_ID, -1);
	}

	public boolean isFoursquareEnabled() {
		return getPreferences().getBoolean(KEY_FOURSQUARE_ENABLED, false);
	}

	public void setFoursquareEnabled(boolean isFoursquareEnabled) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(KEY_FOURSQUARE_ENABLED, isFoursquareEnabled);
		editor.commit();
	}

	public boolean isNowEnabled() {
		return getPreferences().getBoolean(KEY_NOW_ENABLED, false);
	}

	public void setNowEnabled(boolean isNowEnabled) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(KEY_NOW_ENABLED, isNowEnabled);
		editor.commit();
	}

	/**
	 * Each page view is dispatched at once; failures are caught and printed so tracking never
	 * breaks the caller, and nothing is sent before onCreate sets the tracker.
	 */
	public void track(String pageName) {
		try {
			if (tracker != null) {
				tracker.trackPageView(pageName);
				tracker.dispatch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void track(final String category, final String action, final String label, final int value) {
		try {
			if (tracker != null) {
				tracker.trackEvent(category, action, label, value);
				tracker.dispatch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Vibrate, sound and push all default to true when the user never changed them.
	 */
	public boolean hasVibrateForNotifications() {
		return getPreferences().getBoolean(KEY_NOTIFICATIONS_VIBRATE, true);
	}

	public boolean hasSoundForNotifications() {
		return getPreferences().getBoolean(KEY_NOTIFICATIONS_SOUND, true);
	}

	public boolean hasPushNotifications() {
		return getPreferences().getBoolean(KEY_NOTIFICATIONS_PUSH_ENABLED, true);
	}

	/**
	 * Only French and Dutch are kept; any other locale falls back to English, e.g. "de" becomes
	 * "en" while "nl" stays "nl".
	 */
	public String getLanguage() {
		String language = Locale.getDefault().getLanguage();
		if (!("fr".equals(language) || "nl".equals(language))) {
			language = "en";
		}
		return language;
	}

	/**
	 * @return last bookmark mode displayed
	 */
	public int getSelectedBookmarkMode() {
		// Defaults to 0 when no mode was saved.
		return getPreferences().getInt(KEY_SELECTED_BOOKMARK_MODE, 0);
	}

	/**
	 * Stores the mode's ordinal, read back by getSelectedBookmarkMode.
	 */
	public void setSelectedBookmarkMode(int ordinal) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(KEY_SELECTED_BOOKMARK_MODE, ordinal);
		editor.commit();
	}
}
