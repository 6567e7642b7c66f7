/*
 * Holds one stop with its id, name and destination list, and flattens it into database rows.
 * toContentValuesList starts from the Message base values, adds stop id and name, then gives each
 * destination its own copy overlaid with that destination's four keys. The destination key
 * constants here are the same strings DestinationMessage writes, so both name the same columns.
 */
package be.evletor.messages;

import android.content.ContentValues;

import be.evletor.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ClosestStopsMessage  extends Message {
	public static final String STOPID = "stopid";
	public static final String STOPNAME = "stopname";
	public static final String QUERY = "queryText";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String DISTANCE = "distance";
	
	public static final String DESTINATIONLINE = "line";
	public static final String DESTINATIONCODE = "destinationcode";
	public static final String DESTINATIONMODE = "destinationmode";
	public static final String DESTINATIONNAME = "destinationname";
	
	protected String id;
	protected String name;
	protected String distanceAddOn;
	/**
	 * Starts as an empty list so addDestination works without setDestinations; setDestinations
	 * stores the caller's list itself, and a null list there makes a later addDestination throw.
	 */
	protected List<DestinationMessage> destinations = new ArrayList<DestinationMessage>();
	
	public ClosestStopsMessage() {
		
	}
		
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public List<DestinationMessage> getDestinations() {
		return destinations;
	}

	public void setDestinations(List<DestinationMessage> destinations) {
		this.destinations = destinations;
	}
	public void addDestination(String line, String name, String code, String mode) {
		DestinationMessage dm = new DestinationMessage(line, name, code, mode);
		destinations.add(dm);
	}
	
	public String getDistanceAddOn() {
		// A null add-on reads as the empty string, so callers can append it without a check.
		return (distanceAddOn == null)?"":distanceAddOn;
	}

	public void setDistanceAddOn(String distanceAddOn) {
		this.distanceAddOn = distanceAddOn;
	}


	/**
	 * Returns an empty list when the stop has no destinations; for example, a stop with two
	 * destinations gives two rows sharing stopid and stopname but differing in line, code, mode
	 * and name.
	 */
	public List<ContentValues> toContentValuesList() {
		ContentValues cvBase = toContentValues(); 
		cvBase.put(STOPID, this.id);
		cvBase.put(STOPNAME, this.name);

		List<ContentValues> values = new ArrayList<ContentValues>();
		for (DestinationMessage dm : this.destinations) {
			ContentValues cv = new ContentValues();
			// Copying the base first and the destination second means any destination key also
			// present in the base takes the destination's value.
			cv.putAll(cvBase);
			cv.putAll(dm.getAsContentValues());
			Log.v(this.getClass().getSimpleName(), "CV: "+cv);
			values.add(cv);
		}
		return values;
	}
	
	
}
