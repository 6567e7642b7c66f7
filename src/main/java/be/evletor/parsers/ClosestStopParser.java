package be.evletor.parsers;

import be.evletor.exception.STIBException;
import be.evletor.messages.ClosestStopsMessage;
import be.evletor.messages.DestinationMessage;

import java.io.IOException;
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
import org.xml.sax.SAXException;

public class ClosestStopParser extends BaseParser {
	protected static final String HALT = "halt";
	protected static final String ID = "id";
	protected static final String NAME = "name";
	protected static final String LATITUDE = "latitude";
	protected static final String LONGITUDE = "longitude";
	protected static final String DESTINATIONS = "destinations";
	protected static final String DESTINATION = "destination";
	protected static final String DESTCODE = "destcode";
	protected static final String MODE = "mode";
	protected static final String LINE = "line";
	
	private Integer mMaxDistance;
	protected Document dom;
	
	public ClosestStopParser(String url) throws STIBException {
		super(url);
	}
	
	public ClosestStopParser(InputStream stream) {
		super(stream);
	}

	/**
	 * Builds one message per halt element found at any depth; halts that end up with no
	 * destinations or no position are left out.
	 */
	public List<ClosestStopsMessage> parse() {
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db;

			// Entity features are optional here; if unsupported, parsing goes on without them.
			try {
				// keep external entities out of the parsed document
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException pce) {
				// the platform parser does not support these features
			}

			// An answer that can't be read fails the parse with its own cause, as a RuntimeException
			// like every failure below.
			try {
				db = dbf.newDocumentBuilder();
				dom = db.parse(stream);
			} catch (ParserConfigurationException pce) {
				throw new RuntimeException(pce);
			} catch (SAXException se) {
				throw new RuntimeException(se);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}

			List<ClosestStopsMessage> messages = new ArrayList<ClosestStopsMessage>();
			try {
				Element root = dom.getDocumentElement();
				if (root != null) {
					NodeList items = root.getElementsByTagName(HALT);
					for (int i = 0; i < items.getLength(); i++) {
						ClosestStopsMessage message = new ClosestStopsMessage();
						Node item = items.item(i);
						NodeList properties = item.getChildNodes();
						
						for (int j = 0; j < properties.getLength(); j++) {
							Node property = properties.item(j);
							String name = property.getNodeName();
							// Child names match case-insensitively; whitespace text nodes are
							// named #text and match nothing. An empty element leaves its field unset.
							if (name.equalsIgnoreCase(ID)) {
								if (property.getFirstChild() != null)
									message.setId(property.getFirstChild().getNodeValue());
							} else if (name.equalsIgnoreCase(NAME)) {
								if (property != null && property.getFirstChild() != null) {
									message.setName(property.getFirstChild().getNodeValue());
								} else {
									// An empty name element becomes N/A instead of null.
									message.setName("N/A");
								}
							} else if (name.equalsIgnoreCase(LATITUDE)) {
								if (property.getFirstChild() != null)
									message.setLatitude(property.getFirstChild().getNodeValue());
							} else if (name.equalsIgnoreCase(LONGITUDE)) {
								if (property.getFirstChild() != null)
									message.setLongitude(property.getFirstChild().getNodeValue());
							} else if (name.equalsIgnoreCase(DESTINATIONS)) {
								message.setDestinations(parseDestinations(property.getChildNodes()));
							}
						}
						// A halt without a position can be neither placed nor sorted, so it is left
						// out too.
						if (message.getDestinations() != null && !message.getDestinations().isEmpty()
								&& message.getLatitude() != null && message.getLongitude() != null) {
							messages.add(message);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			return messages;
		}
	
	protected List<DestinationMessage> parseDestinations(NodeList destinations) {
		ArrayList<DestinationMessage> destinationMessageList = new ArrayList<DestinationMessage>();
		// Whitespace text nodes also yield a DestinationMessage here; having no line, they are
		// dropped below.
		for (int i = 0; i < destinations.getLength(); i++) {
			DestinationMessage dm = new DestinationMessage();
			Node item = destinations.item(i);
			NodeList properties = item.getChildNodes();
			
			for (int j = 0; j < properties.getLength(); j++) {
				Node property = properties.item(j);
				String name = property.getNodeName();
				// An empty element leaves its field unset; without a line the destination is dropped.
				if (name.equalsIgnoreCase(LINE)) {
					if (property.getFirstChild() != null)
						dm.setLine(property.getFirstChild().getNodeValue());
				} else if (name.equalsIgnoreCase(DESTCODE)) {
					if (property.getFirstChild() != null)
						dm.setDestinationCode(property.getFirstChild().getNodeValue());
				} else if (name.equalsIgnoreCase(MODE)) {
					if (property.getFirstChild() != null) {
						dm.setMode(property.getFirstChild().getNodeValue());
					} 
				} else if (name.equalsIgnoreCase(NAME)) {
					if (property.getFirstChild() != null)
						dm.setName(property.getFirstChild().getNodeValue());
				}
			}
			// Destinations without a line, or whose line starts with 0, are skipped; "012" would
			// be dropped.
			if (dm.getLine() != null && !dm.getLine().startsWith("0")) {
				destinationMessageList.add(dm);
			}
		}
		return destinationMessageList;
	}
}
