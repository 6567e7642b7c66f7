/*
 * Activity side of a beam: it supplies the outgoing text and MIME type, and receives incoming
 * text.
 */
package be.evletor.beam;

public interface IBeamableActivity {
	
	String getMessage();
	
	String getMimeType();

	void handleReceivedBeamMessage(String message);

}
