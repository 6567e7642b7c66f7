package be.evletor.parsers;

import be.evletor.exception.STIBException;
import be.evletor.pojo.RSSFeed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser of a RSS feed 
 */
public class RSSFeedParser extends STIBParser {
	
	public RSSFeedParser(String url) {
		super(url, null, null,  0);
	}

	@Override
	public RSSFeed parse() throws STIBException {
		
    	// STIBException from fetching passes through unchanged.
    	try {
			String content = getContent();
			return parseXml( content );
		} catch (STIBException ex) {
			throw ex;
		}
	}
	
	public RSSFeed parseXml( final String rss ) throws STIBException {
		// Pull-parser errors are wrapped with code 2 and I/O errors, including an unsupported
		// encoding, with code 1.
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			// XML is UTF-8, but String is UTF-16 - so we have to encode the string 
			// (which is not advisable usually, BUT in this case in this particular case, it is valid)
			xpp.setInput(new ByteArrayInputStream(rss.getBytes("UTF-8")), "UTF-8");
	
			RSSFeed rssFeed = new RSSFeed();
			rssFeed.getMessageFromXPP(xpp);
			return rssFeed;
		} catch (XmlPullParserException ex) {
			throw new STIBException(ex, "eu.teamblogger.parserexception", null, 2);
		} catch (IOException ex) {
			throw new STIBException(ex, "eu.teamblogger.ioexception", null, 1);
		}
	}
	
}
