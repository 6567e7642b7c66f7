/*
 * Carries a message text and an integer mode; the mode reads 0 until setMessageMode is called.
 */
package be.evletor.messages;

public class InterruptionMessage extends Message {
	protected String message;
	protected int messageMode;

	public String getMessage() {
		return message;
	}

	public int getMessageMode() {
		return messageMode;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setMessageMode(int messageMode) {
		this.messageMode = messageMode;
	}
	
	
}
