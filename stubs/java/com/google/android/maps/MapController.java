/*
 * Stand-in for Google Maps v1 (com.google.android.maps): see GeoPoint.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/** Zoom level 1 shows the whole world; each level halves the span. */
	public int setZoom(int zoomLevel) {
		mapView.latitudeSpanE6 = (int) (180e6 / (1 << zoomLevel));
		mapView.longitudeSpanE6 = (int) (360e6 / (1 << zoomLevel));
		mapView.invalidate();
		return zoomLevel;
	}

	public void zoomToSpan(int latitudeSpanE6, int longitudeSpanE6) {
		mapView.latitudeSpanE6 = Math.max(latitudeSpanE6, 1);
		mapView.longitudeSpanE6 = Math.max(longitudeSpanE6, 1);
		mapView.invalidate();
	}
}
