/*
 * Stand-in for the Google Analytics v1 tracker, which no registry serves; an analytics service is
 * not rebuilt here. It accepts the app's hits and sends nothing. See README.md.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void trackPageView(String pageUrl) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	/** @return whether there was anything to send: never, here */
	public boolean dispatch() {
		return false;
	}
}
