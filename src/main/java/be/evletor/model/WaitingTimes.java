package be.evletor.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Model of stib waiting times
 */
@Root(strict = false)
public class WaitingTimes {

	@Element
	public String stopname;
	@Element(required = false)
	public Position position;

	/**
	 * Inline and optional: a response with no entries leaves this null.
	 */
	@ElementList(inline = true, required = false)
	public List<WaitingTime> waitingtime;

	@Element(required = false)
	public String message;
	
	/**
	 * The two filters split the entries by exact line match, keeping order; each returns a new
	 * list, empty when nothing was parsed. An entry without a line, such as a message alone, goes
	 * with the other lines.
	 */
	public List<WaitingTime> getWaitingTimesForLine(String line) {
		final ArrayList<WaitingTime> waitingTimesForLine = new ArrayList<WaitingTime>();
		if (waitingtime != null && waitingtime.size()!=0) {
            for (WaitingTime currentWaitingTime : waitingtime) {
                if (currentWaitingTime.line != null && currentWaitingTime.line.equals(line)) {
                	waitingTimesForLine.add(currentWaitingTime);
                }
            }
		}
		return waitingTimesForLine;
	}
	
	public List<WaitingTime> getWaitingTimesForOtherLines(String line) {
		final ArrayList<WaitingTime> waitingTimesForOtherLines = new ArrayList<WaitingTime>();
		if (waitingtime != null && waitingtime.size()!=0) {
            for (WaitingTime currentWaitingTime : waitingtime) {
                if (currentWaitingTime.line == null || !currentWaitingTime.line.equals(line)) {
                	waitingTimesForOtherLines.add(currentWaitingTime);
                }
            }
		}
		return waitingTimesForOtherLines;
	}

}
