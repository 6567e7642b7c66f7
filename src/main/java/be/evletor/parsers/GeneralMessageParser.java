package be.evletor.parsers;

import be.evletor.exception.STIBException;
import be.evletor.messages.GeneralMessage;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser of the general messages
 */

public class GeneralMessageParser extends BaseParser {
	public GeneralMessageParser(String url) throws STIBException {
		super(url);
	}
	
	public GeneralMessageParser(InputStream stream) {
		super(stream);
	}

	/**
	 * Reads one message from the answer that the URL constructor fetched, or from the given
	 * stream. Any failure, including bad XML or a non-numeric id, is thrown as STIBException.
	 */
	public GeneralMessage parse() throws STIBException {

		try {
	        // parse the response
	        
	        final GeneralMessage generalMessage = new GeneralMessage();
	        String tmpValue = null;
	        
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        XmlPullParser xpp = factory.newPullParser();
	        
	        xpp.setInput(stream, null);
            int eventType = xpp.getEventType();
            
            while (eventType != XmlPullParser.END_DOCUMENT) {
               if(eventType == XmlPullParser.START_TAG) {
            	   if (xpp.getName().equals("message")) {
            		   // parse out id attribute
            		  if (xpp.getAttributeCount() > 0) {
            			  // Takes the first attribute as the id, whatever its name.
            			  String id = xpp.getAttributeValue(0);
            			  generalMessage.setId(Integer.parseInt(id));
            		  }
            	   }
               } else if(eventType == XmlPullParser.END_TAG) {
                   // tmpValue holds the last text event, so title and content get the text just
                   // before their closing tag; an empty element gives null.
                   if (xpp.getName().equals("title")) {
                	   generalMessage.setTitle(tmpValue);
                   } else if (xpp.getName().equals("content")) {
                	   generalMessage.setContent(tmpValue);
                   }	
                   // Cleared at every end tag so text cannot carry over into a later element.
                   tmpValue = null;
               } else if(eventType == XmlPullParser.TEXT) {
                   tmpValue = xpp.getText();
               }
               eventType = xpp.next();
            }
		
		return generalMessage;
		
		} catch (Exception ex) { 
			ex.printStackTrace();
			throw new STIBException(ex);
		} 
	}

}
