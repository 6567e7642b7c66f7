package be.evletor.messages;

/**
 * One coming departure at a stop: line, destination, minutes to wait and an optional message.
 */
public class WaitingTimeMessage extends Message {

	protected String line;
	protected String destination;
	protected String minutes;
	protected String message;

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getMinutes() {
		return minutes;
	}

	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
