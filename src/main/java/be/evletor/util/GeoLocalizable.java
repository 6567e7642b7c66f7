/*
 * Callback for any object that accepts a position, given latitude first, then longitude.
 */
package be.evletor.util;

public interface GeoLocalizable 
{
	public void locationSet(double latitude, double longitude);
}
