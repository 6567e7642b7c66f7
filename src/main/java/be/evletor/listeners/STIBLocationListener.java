/*
 * Passes location fixes on to a GeoLocalizable owner only when the fix reports an accuracy
 * strictly between 0 and 750; provider and status changes are ignored.
 */
package be.evletor.listeners;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import be.evletor.util.GeoLocalizable;
import be.evletor.util.Log;

public class STIBLocationListener implements LocationListener {

	/**
	 * Must be non-null, since onLocationChanged calls it without a check.
	 */
	protected GeoLocalizable parent = null;

	public STIBLocationListener(GeoLocalizable parent) {
		this.parent = parent;
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.v("STIBLocation", "onLocationChanged");
		Log.v("STIBLocation", "Accuracy: " + location.getAccuracy());
		// Accuracy is a radius in metres: a fix of 120 m is passed on, while 800 m, 0, or no
		// accuracy at all is dropped.
		if (location.hasAccuracy() && location.getAccuracy() < 750
				&& location.getAccuracy() > 0) {
			parent.locationSet(location.getLatitude(), location.getLongitude());
		}
	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

}
