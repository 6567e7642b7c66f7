package be.evletor.messages;

import java.util.List;

/**
 * One hour of a timetable with the minutes of its departures.
 */
public class ScheduleMessage extends Message {

	protected String hour;
	protected List<String> minutes;

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public List<String> getMinutes() {
		return minutes;
	}

	public void setMinutes(List<String> minutes) {
		this.minutes = minutes;
	}
}
