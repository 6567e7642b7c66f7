/*
 * Reads an itinerary XML answer into one ContentValues row per stop element, each tagged with the
 * line, destination code and mode given to the URL constructor; the stream constructor leaves
 * those three null. The answer is parsed into a DOM with external entities turned off where the
 * platform allows it. parse first records the unavailability message, then copies id, name,
 * presence and coordinates from each stop's children. Any failure, including a coordinate that is
 * not a number, is rethrown as STIBException.
 */
package be.evletor.parsers;

import android.content.ContentValues;

import be.evletor.exception.STIBException;
import be.evletor.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser of the stops of an itinerary
 */

public class ItineraryParser extends BaseParser {

	public final static String ID = "id";
	public final static String NAME = "name";
	public final static String LATITUDE = "latitude";
	public final static String LONGITUDE = "longitude";
	public final static String PRESENT = "present";
	public final static String UNAVAILABILITY_MESSAGE = "unavailabilityMessage";
	public final static String STOP = "stop";
	
	protected String line;
	protected String destinationCode;
	protected String mode;
	/**
	 * Stays null until a parse finds a non-empty unavailabilityMessage element, and a later parse
	 * that finds none keeps the earlier value.
	 */
	protected String unavailabilityMessage;
	
	public ItineraryParser(String url, String line, String destinationCode, String mode) throws STIBException {
		super(url);
		this.line = line;
		this.destinationCode = destinationCode;
		this.mode = mode;
	}
	
	public ItineraryParser(InputStream stream) {
		super(stream);
	}
	
	public List<ContentValues> parse() throws STIBException {
		List<ContentValues> contentValues = new ArrayList<ContentValues>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// keep external entities out of the parsed document
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException pce) {
				// the platform parser does not support these features
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(stream);
	
			Element root = dom.getDocumentElement();
			if (root != null) {
				
				// Logs the root's correctkey attribute; per the DOM API it logs an empty string
				// when the attribute is absent.
				Log.v(getClass().getName(), root.getAttribute("correctkey"));
				// check if unavailabilitymessage exists
				NodeList unAvailabilityMessages = root.getElementsByTagName(UNAVAILABILITY_MESSAGE);
				
				// Only the first matching element counts, and an empty element has no child text,
				// so it leaves the field unchanged.
				if (unAvailabilityMessages != null && unAvailabilityMessages.getLength() > 0
						&& unAvailabilityMessages.item(0).getFirstChild() != null) {
					unavailabilityMessage = unAvailabilityMessages.item(0).getFirstChild().getNodeValue();
				}
				
				// Matches stop elements at any depth under the root, in document order.
				NodeList items = root.getElementsByTagName(STOP);
				

				for (int i = 0; i < items.getLength(); i++) {

					// A stop with no recognised children still gives a row holding only line,
					// destcode and mode.
					ContentValues cv = new ContentValues();
					cv.put("line", line);
					cv.put("destcode", destinationCode);
					cv.put("mode", mode);

					Node item = items.item(i);
					NodeList properties = item.getChildNodes();
					for (int j = 0; j < properties.getLength(); j++) {
						Node property = properties.item(j);

						String name = property.getNodeName();

						if (name.equalsIgnoreCase(ID)) {
							if (property.getFirstChild()!= null) {
								cv.put("stopid", property.getFirstChild().getNodeValue());
							}
						} else if (name.equalsIgnoreCase(NAME)) {
							if (property.getFirstChild()!= null) {
								cv.put("stopname", property.getFirstChild().getNodeValue());
							}
						} else if (name.equalsIgnoreCase(PRESENT)) {
							if (property.getFirstChild()!= null) {
								cv.put("presence",  property.getFirstChild().getNodeValue());
							}
						} else if (name.equalsIgnoreCase(LATITUDE)) {
							if (property.getFirstChild()!= null) {
								Double latitude = Double.parseDouble(property.getFirstChild().getNodeValue());
								// The value, not the tag, picks the key: a number strictly between
								// 48 and 52 goes under latitude, any other under longitude. For
								// example, a latitude element holding 4.35 is stored as longitude.
								// The original text is stored, not the parsed double, and when
								// both tags land on the same key the later child wins.
								String latfield = (latitude > 48 && latitude < 52)?LATITUDE:LONGITUDE;		
								cv.put(latfield, property.getFirstChild().getNodeValue());
							}
						} else if (name.equalsIgnoreCase(LONGITUDE)) {
							if (property.getFirstChild()!= null) {
								Double longitude = Double.parseDouble(property.getFirstChild().getNodeValue());
								String longfield = (longitude > 48 && longitude < 52)?LATITUDE:LONGITUDE;		
								cv.put(longfield, property.getFirstChild().getNodeValue());
							}
						}
					}
					contentValues.add(cv);
				}
			}
		} catch (Exception ex) {
			// Wraps every failure, from unreadable XML to a NumberFormatException from a
			// coordinate, so callers handle just STIBException.
			throw new STIBException(ex);
		}
		
		return contentValues;
	}

	public String getUnavailabilityMessage() {
		return unavailabilityMessage;
	}
	
	
	
	
}
