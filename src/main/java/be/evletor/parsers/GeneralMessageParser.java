package be.evletor.parsers;

import be.evletor.exception.STIBException;
import be.evletor.messages.GeneralMessage;
import be.evletor.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser of the general messages
 */

public class GeneralMessageParser extends BaseParser {
	private String url;

	public GeneralMessageParser(String url) throws STIBException {
		super(url);
		this.url = url;
	}
	
	public GeneralMessageParser(InputStream stream) {
		super(stream);
	}

	/**
	 * Fetches the URL and reads one message. Network failures return null; any later failure,
	 * including bad XML or a non-numeric id, is thrown as STIBException.
	 */
	public GeneralMessage parse() throws STIBException {

		try {
			// Create a new HTTP Client
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 30000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
	        HttpGet getMethod = new HttpGet(url);
	        HttpClient client = new DefaultHttpClient(httpParameters);
	        ResponseHandler responseHandler = new BasicResponseHandler();
	        
	        String response = null;
	        
	        try {
	            // BasicResponseHandler throws on a status of 300 or above, which lands in the
	            // ClientProtocolException branch.
	            response = (String) client.execute(getMethod, responseHandler);
	            Log.v(getClass().getName(), response );
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	            return null;
	        } catch (IOException e) {
	            e.printStackTrace();
	            return null;
	        }
	        
	        // parse the response
	        
	        final GeneralMessage generalMessage = new GeneralMessage();
	        String tmpValue = null;
	        
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        XmlPullParser xpp = factory.newPullParser();
	        
	        xpp.setInput(new StringReader(response) );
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
