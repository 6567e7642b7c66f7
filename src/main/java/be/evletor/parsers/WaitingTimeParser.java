package be.evletor.parsers;

import be.evletor.exception.STIBException;
import be.evletor.messages.InterruptionMessage;
import be.evletor.messages.PositionMessage;
import be.evletor.messages.WaitingTimeMessage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads a getwaitingtimes.php answer: the waitingtime entries, the stop's position and the
 * message that sits directly under the root. The answer is read once, on the first call.
 */
public class WaitingTimeParser extends XMLPullParser {

	protected List<WaitingTimeMessage> waitingTimes;
	protected PositionMessage position;
	protected InterruptionMessage message;

	public WaitingTimeParser(String url) throws STIBException {
		super(url);
	}

	public WaitingTimeParser(InputStream stream) {
		super(stream);
	}

	/**
	 * @return the entries in document order
	 */
	@Override
	public List<WaitingTimeMessage> parse() {
		read();
		return waitingTimes;
	}

	/**
	 * @return the stop's position, or null when the answer has none
	 */
	public PositionMessage parsePosition() {
		read();
		return position;
	}

	/**
	 * @return the stop's message, or null when the answer has none or it is empty
	 */
	public InterruptionMessage parseMessage() {
		read();
		return message;
	}

	private void read() {
		if (waitingTimes != null) {
			return;
		}
		waitingTimes = new ArrayList<WaitingTimeMessage>();
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(stream, null);
			WaitingTimeMessage current = null;
			String text = null;
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG) {
					text = null;
					if (xpp.getName().equals("waitingtime")) {
						current = new WaitingTimeMessage();
					} else if (xpp.getName().equals("position")) {
						position = new PositionMessage();
					}
				} else if (event == XmlPullParser.TEXT) {
					text = xpp.getText().trim();
				} else if (event == XmlPullParser.END_TAG) {
					String name = xpp.getName();
					if (current != null) {
						if (name.equals("waitingtime")) {
							waitingTimes.add(current);
							current = null;
						} else if (name.equals("line")) {
							current.setLine(text);
						} else if (name.equals("destination")) {
							current.setDestination(text);
						} else if (name.equals("minutes")) {
							current.setMinutes(text);
						} else if (name.equals("message")) {
							current.setMessage(text);
						}
					} else if (name.equals("latitude") && position != null) {
						position.setLatitude(text);
					} else if (name.equals("longitude") && position != null) {
						position.setLongitude(text);
					} else if (name.equals("message") && text != null && text.length() > 0) {
						message = new InterruptionMessage();
						message.setMessage(text);
					}
					text = null;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
