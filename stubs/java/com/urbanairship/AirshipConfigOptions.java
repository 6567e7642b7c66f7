/*
 * Stand-in for the Urban Airship push library, which no registry serves; a push service is not
 * rebuilt here. It keeps the app's push settings and receives no pushes. See README.md.
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		return new AirshipConfigOptions();
	}
}
