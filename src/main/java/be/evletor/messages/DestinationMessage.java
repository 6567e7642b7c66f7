/*
 * Describes one line and direction served at a stop: line number, destination name, destination
 * code and mode. ClosestStopParser fills an empty instance through the setters, while
 * addDestination uses the four-argument constructor. getAsContentValues exports the fields under
 * the keys below for merging into stop rows.
 */
package be.evletor.messages;

import android.content.ContentValues;

public class DestinationMessage extends Message {
		
	public static final String LINE = "line";
	public static final String MODE = "destinationmode";
	public static final String CODE = "destinationcode";
	public static final String NAME = "destinationname";
	
	protected String line;
	protected String name;
	protected String destinationCode;
	protected String mode;
	
	public DestinationMessage() {		
	}
	
	public DestinationMessage(String line, String name, String code, String mode) {
		this.line = line;
		this.name = name;
		this.destinationCode = code;
		this.mode = mode;
	}

	
	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDestinationCode() {
		return destinationCode;
	}
	public void setDestinationCode(String destinationCode) {
		this.destinationCode = destinationCode;
	}
	public String getMode() {
		return mode;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}


	/**
	 * Builds a fresh ContentValues on each call; a field that is still null is stored as a null
	 * value, so all four keys are always present.
	 */
	public ContentValues getAsContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(LINE, line);
		cv.put(MODE, mode);
		cv.put(CODE, destinationCode);
		cv.put(NAME, name);
		return cv;
	}
	
}
