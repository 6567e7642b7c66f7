/*
 * Schedule entries appear inline under the root, notes inside a notes wrapper; unknown elements
 * are skipped.
 */
package be.evletor.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Model of stib schedules 
 */
@Root(strict=false)
public class Schedules {

	@ElementList(inline=true,name="schedules") 
	public List<Schedule> schedules;
	@ElementList(name= "notes")
	public List<Note> notes;
}
