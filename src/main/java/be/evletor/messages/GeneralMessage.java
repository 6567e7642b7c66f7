/*
 * Holds a message's numeric id, title and text content as plain fields with a getter and setter
 * each; position and distance come from Message.
 */
package be.evletor.messages;

/**
 * The home message: its id, title and content.
 */
public class GeneralMessage extends Message {

	protected int id;
	protected String title;
	protected String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
