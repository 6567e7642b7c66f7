/*
 * Maps a position element; each coordinate is an optional string, left null when absent.
 */
package be.evletor.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Position {
	@Element(required = false)
	public String longitude;
	@Element(required = false)
	public String latitude;

}
