/*
 * Maps one waitingtime element; every child is optional text, so minutes stays a string and an
 * entry may carry only a message.
 */
package be.evletor.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "waitingtime")
public class WaitingTime {
	@Element(required = false)
	public String mode;
	@Element(required = false)
	public String line;
	@Element(required = false)
	public String destination;
	@Element(required = false)
	public String minutes;

	@Element(required = false)
	public String message;
}
