/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: a renderer is
 * not rebuilt here. These classes keep the members the app calls, hold the map's state and draw
 * plain markers so the app's map screen runs. See README.md.
 */
package com.google.android.maps;

/** A position in microdegrees. */
public class GeoPoint {

	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
