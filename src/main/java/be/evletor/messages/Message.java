package be.evletor.messages;

import android.content.ContentValues;

/**
 * Base of the parsed messages: a position, given as text by the parsers, and the distance to it in
 * kilometres once it has been computed.
 */
public class Message {

	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String DISTANCE = "distance";

	protected Double latitude;
	protected Double longitude;
	protected Double distance;

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = Double.valueOf(latitude);
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = Double.valueOf(longitude);
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	/**
	 * The position and distance columns; unset values are written as nulls.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(LATITUDE, latitude);
		cv.put(LONGITUDE, longitude);
		cv.put(DISTANCE, distance);
		return cv;
	}
}
