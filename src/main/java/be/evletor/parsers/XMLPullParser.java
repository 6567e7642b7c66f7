package be.evletor.parsers;

import be.evletor.exception.STIBException;

import java.io.InputStream;
import java.util.List;

/**
 * Base class for parsing the requests.
 */
public abstract class XMLPullParser extends BaseParser {
	
	/**
	 * Both constructors pass straight to BaseParser. Subclasses add only the list-returning
	 * parse().
	 */
	public XMLPullParser(String url) throws STIBException{
		super(url);
	}

	public XMLPullParser(InputStream stream){
		super(stream);
	}


	/**
	 * @return The parsed object according to the specific request at hand.
	 */
	public abstract List<?> parse();
}
