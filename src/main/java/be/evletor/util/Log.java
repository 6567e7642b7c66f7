package be.evletor.util;

import be.evletor.BuildConfig;

/**
 * Verbose logging for the app's own classes, written only in debug builds.
 */
public class Log {

	public static void v(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.v(tag, String.valueOf(msg));
		}
	}
}
