package be.evletor.messages;

/**
 * A timetable note: the indicator shown beside some departures and the destination it stands for.
 */
public class BarredDestinationMessage extends Message {

	protected String indicator;
	protected String destination;

	public String getIndicator() {
		return indicator;
	}

	public void setIndicator(String indicator) {
		this.indicator = indicator;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}
}
