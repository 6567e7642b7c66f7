/*
 * Stand-in for Google Maps v1 (com.google.android.maps): see GeoPoint.
 */
package com.google.android.maps;

import android.content.Context;

/** The device's position on the map; this stand-in draws nothing for it. */
public class MyLocationOverlay extends Overlay {

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		return true;
	}

	public void disableMyLocation() {
	}

	public boolean enableCompass() {
		return true;
	}

	public void disableCompass() {
	}
}
