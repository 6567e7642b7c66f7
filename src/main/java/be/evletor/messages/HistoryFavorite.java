/*
 * Holds only constants and no state: column key names, plus the two one-letter entry type values,
 * "h" for history and "f" for favorite.
 */
package be.evletor.messages;

public class HistoryFavorite {
	public static final String TYPE_HISTORY = "h";
	public static final String TYPE_FAVORITE = "f";
	public static final String ENTRYTYPE = "entrytype";
	public static final String ID = "_id";
	public static final String LINE = "line";
	public static final String STOPNAME = "stopname";
	public static final String DESTINATION = "destination";
	public static final String MODE = "mode";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String DISTANCE = "distance";
	public static final String ITI = "iti";
	public static final String STOP = "stop";
}
