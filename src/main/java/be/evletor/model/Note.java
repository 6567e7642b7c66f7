/*
 * Maps a note element with required destination and indicator child texts.
 */
package be.evletor.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class Note {
	@Element
	public String destination;
	@Element
	public String indicator;
}
