/*
 * Reads a schedule XML document from the inherited stream into one ScheduleMessage per schedule
 * element, filling each from its hour and minutes children. As a side effect the same parse call
 * also collects every note under any notes element into barredDestinations. Callers must run parse
 * before getBarredDestinations returns the notes; until then it returns null unless the setter was
 * used. Any failure while reading or walking the document surfaces as an unchecked
 * RuntimeException.
 */
package be.evletor.parsers;

import be.evletor.exception.STIBException;
import be.evletor.messages.BarredDestinationMessage;
import be.evletor.messages.ScheduleMessage;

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

public class ScheduleParser extends BaseParser {
	
	public static final String SCHEDULE = "schedule";
	public static final String SCHEDULES = "schedules";
	public static final String HOUR = "hour";
	public static final String MINUTES = "minutes";
	public static final String MINUTE = "minute";
	public static final String NOTES = "notes";
	public static final String NOTE = "note";
	public static final String INDICATOR = "indicator";
	public static final String DESTINATION = "destination";
	/**
	 * Replaced on each parse call and kept afterwards.
	 */
	protected Document dom;
	
	/**
	 * Null until parse runs or the setter is called; each parse call replaces it with a fresh
	 * list.
	 */
	public List<BarredDestinationMessage> barredDestinations;
	
	public ScheduleParser(String url) throws STIBException{
		super(url);
	}
	
	public ScheduleParser(InputStream stream){
		super(stream);
	}

	public List<ScheduleMessage> parse() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Don't resolve external entities where the parser supports turning them off
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ignored) {
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			dom = db.parse(stream);

		}
		// A feed that can't be read fails the parse, as every later failure does below.
		catch (ParserConfigurationException pce) {
			throw new RuntimeException(pce);
		} catch (SAXException se) {
			throw new RuntimeException(se);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
		
		// Reset here so that a second parse call does not add to the notes from an earlier one.
		barredDestinations = new ArrayList<BarredDestinationMessage>();
		List<ScheduleMessage> messages = new ArrayList<ScheduleMessage>();
		
		try {
			Element document = dom.getDocumentElement();

			if(document != null){
				// getElementsByTagName matches at any depth in document order, so nested schedule
				// elements are also counted.
				NodeList list = document.getElementsByTagName(SCHEDULE);
				for(int scheduleCount =0; scheduleCount<list.getLength(); scheduleCount++) {
					ScheduleMessage message = new ScheduleMessage();
					Node scheduleNode = list.item(scheduleCount);
					NodeList scheduleChildren = scheduleNode.getChildNodes();
					
					// Children include whitespace text nodes named "#text"; these match neither
					// branch and are skipped.
					for (int j = 0; j < scheduleChildren.getLength(); j++) {
						Node childNode = scheduleChildren.item(j);
						String nodeName = childNode.getNodeName();

						if(nodeName.equalsIgnoreCase(HOUR)){
							// An empty hour element has no first child, so this throws a
							// NullPointerException, which the outer catch rethrows.
							message.setHour(childNode.getFirstChild().getNodeValue());
						}
						else if(nodeName.equalsIgnoreCase(MINUTES)){
							message.setMinutes(parseMinutes(childNode.getChildNodes()));
						}
						
					}
					// Added even when neither hour nor minutes was found, leaving those fields
					// unset.
					messages.add(message);
					
				}
				
				// Notes from all notes elements are appended in document order; children not named
				// note are ignored.
				list = document.getElementsByTagName(NOTES);
				for(int i = 0; i<list.getLength(); i++){
					Node notesNode = list.item(i);
					
					NodeList notes = notesNode.getChildNodes();
					
					for (int j = 0; j < notes.getLength(); j++) {
						Node childNode = notes.item(j);
						if(childNode.getNodeName().equalsIgnoreCase(NOTE)){
							barredDestinations.add(parseBarredDestination(childNode.getChildNodes()));
						}
					}
				}
			}

		}catch (Exception e) {
			// Any failure aborts the whole parse, so no partial schedule list is ever returned.
			throw new RuntimeException(e);
		}
		
		return messages;
	}

	/**
	 * Every child element becomes one entry and must contain text; whitespace between them is
	 * skipped.
	 */
	protected List<String> parseMinutes(NodeList minutes){
		ArrayList<String> minutesList = new ArrayList<String>();
		for (int i = 0; i < minutes.getLength(); i++) {
			Node childNode = minutes.item(i);
			// For example, minutes holding the elements 05 and 35 with whitespace between them
			// yields the list ["05", "35"].
			if (childNode.getNodeType() == Node.ELEMENT_NODE)
				minutesList.add(childNode.getFirstChild().getNodeValue());
		}
		return minutesList;
	}
	
	protected BarredDestinationMessage parseBarredDestination(NodeList barredDestinations){
		BarredDestinationMessage msg = new BarredDestinationMessage();
		
		
		for (int i = 0; i < barredDestinations.getLength(); i++) {
			Node childNode = barredDestinations.item(i);
			String nodeName = childNode.getNodeName();
			
			// Names are matched case-sensitively here, while hour and minutes ignore case; an
			// empty element gives "" rather than null.
			if(nodeName.equals(INDICATOR)){
				if(childNode != null && childNode.getFirstChild() != null){
					msg.setIndicator(childNode.getFirstChild().getNodeValue());	
				}
				else{
					msg.setIndicator("");
				}
			}
			// If a note repeats an element, the last value wins.
			if(nodeName.equals(DESTINATION)){
				if(childNode != null && childNode.getFirstChild() != null){
					msg.setDestination(childNode.getFirstChild().getNodeValue());
				}
				else{
					msg.setDestination("");
				}
			}
		}
		
		
		return msg;
	}

	public List<BarredDestinationMessage> getBarredDestinations() {
		return barredDestinations;
	}

	public void setBarredDestinations(List<BarredDestinationMessage> barredDestinations) {
		this.barredDestinations = barredDestinations;
	}

}
