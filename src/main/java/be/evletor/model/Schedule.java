/*
 * Maps one hour of a schedule: its hour text and the minute entries inside the minutes element.
 */
package be.evletor.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Schedule {

	@Element
	public String hour;
	@ElementList(name = "minutes",entry = "minute")
	public List<String> minutes;
	
}
