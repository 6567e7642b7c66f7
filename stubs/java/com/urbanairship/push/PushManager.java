/*
 * Stand-in for the Urban Airship push library: see com.urbanairship.AirshipConfigOptions.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;

import com.urbanairship.UAirship;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	private final PushPreferences preferences = new PushPreferences();
	private Class<? extends BroadcastReceiver> intentReceiver;

	/** Like the library, it needs UAirship.takeOff first. */
	public static PushManager shared() {
		if (!UAirship.isFlying()) {
			throw new IllegalStateException("UAirship.takeOff must be called first");
		}
		return INSTANCE;
	}

	public static void enablePush() {
		// Only sets a flag here; the library's enablePush also starts registering the device for
		// push.
		shared().preferences.setPushEnabled(true);
	}

	public static void disablePush() {
		shared().preferences.setPushEnabled(false);
	}

	public PushPreferences getPreferences() {
		return preferences;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}

	public Class<? extends BroadcastReceiver> getIntentReceiver() {
		return intentReceiver;
	}
}
