/*
 * Intent action names and extra keys shared by senders and receivers; ACTION_UPDATE_WIDGET is sent
 * by HistoryFavoriteUtil whenever entries of type "f" change.
 */
package be.evletor.util;

public class Broadcast
{
	public static final String ACTION_LOCATION_UPDATED 	= "be.evletor.ACTION_LOCATION_UPDATED";
	public static final String ACTION_REQUEST_LOCATION 	= "be.evletor.ACTION_REQUEST_LOCATION";
	public static final String ACTION_UPDATE_WIDGET		= "be.evletor.ACTION_UPDATE_WIDGET";
	
	public static final String EXTRA_LONGITUDE			= "be.evletor.LONGITUDE";
	public static final String EXTRA_LATITUDE			= "be.evletor.LATITUDE";
}
