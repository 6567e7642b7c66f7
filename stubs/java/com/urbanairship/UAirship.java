/*
 * Stand-in for the Urban Airship push library: see AirshipConfigOptions.
 */
package com.urbanairship;

import android.app.Application;

public class UAirship {

	private static Application application;

	public static void takeOff(Application app, AirshipConfigOptions options) {
		application = app;
	}

	public static boolean isFlying() {
		return application != null;
	}
}
