package be.evletor.pojo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import be.evletor.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Generic implementation of a class that contains most
 * of the logic necessary for parsing and persisting the XML
 * that can be retrieved from STIB. All specific classes
 * are an extension of this general POJO.
 */
public abstract class ContentValuesBasedPojo extends Response{
	/**
	 * The timestamp value, always present in the persisted objects.
	 */
	public static final String VALUE_TIMESTAMP = "timestamp";

	/**
	 * Maps the values from the XML files to be retrieved here
	 */
	public final Map<String,String[]> attributeMapping = new HashMap<String,String[]>();
	
	/**
	 * @return a valid map containing a number of available attributes
	 * that will be retrieved and resolved to their database values.
	 */
	public Map<String,String[]> getAttributeMapping(){
		return attributeMapping;
	}
	
	/**
	 * Some attribute mappings simply have a mismatch between the key in XML and in SQL.
	 * The attributes can be remapped to the correct SQL column name here.
	 */
	public final Map<String, String[]> attributeRemapping = new HashMap<String,String[]>();
	
	public Map<String,String[]> getAttributeRemapping(){
		return attributeRemapping;
	}
	
	/**
	 * The tags that mark the end of this object while parsing.
	 */
	public final List<String> closingTags = new ArrayList<String>();	

	/**
	 * The ContentValues object that forms the internal representation of the POJO.
	 * The object allows columns and values to be added as strings, which allows
	 * much dynamic building of the object.
	 */
	protected final ContentValues cv = new ContentValues();
	
	/**
	 * Default constructor, allows the tags that mark the end of this object
	 * to be initialized properly based on the expectations of the XPP.
	 */
	public ContentValuesBasedPojo(){
		// The constructor calls the abstract getName(), so a subclass's getName() must not rely on
		// its own instance fields, which are not yet set at this point.
		closingTags.add(getName());
	}
	
	/**
	 * Set a value in the ContentValues.
	 * 
	 * @return true if the value was set.
	 */
	public boolean setContentValue(String key, String value) {
		boolean result = true;
		try{
			// Lists are checked string, then int, then long, so a key in several lists is stored
			// as a string. Int and long keys skip null, blank and the literal "x", return false
			// and leave any earlier value untouched. For example, "42" under an int key stores
			// Integer 42.
			if(isStringValue(key)){
				cv.put(key, value);
			}else if(isIntValue(key) && (value != null && !value.equals("x") && value.trim().length() > 0)){
				cv.put(key, Integer.parseInt(value));
			}else if(isLongValue(key) && (value != null && !value.equals("x") && value.trim().length() > 0)){
				cv.put(key, Long.parseLong(value));
			}else{
				result = false;
			}
		}catch(NumberFormatException e){
			Log.v(getClass().getName(),"Key: " + key);
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Set all values in the content values based on a retrieve attribute key.
	 * This method executes the mapping and remapping for the current XPP location,
	 * and retrieves the same attributes in turn. For each of the keys retrieved,
	 * a content value will be created.
	 * 
	 * @return true if a mapping exists for the element, <code>false</code> otherwise.
	 */
	public boolean setContentValuesFromAttributes(XmlPullParser xpp){
		boolean result = false;
		
		if(getAttributeMapping() != null){
			// Lookup is by the current element name, so this only yields attributes when the
			// parser is on a START_TAG.
			String[] mapping = getAttributeMapping().get(xpp.getName());
			String[] remapping = getAttributeRemapping().get(xpp.getName());
			
			if(mapping != null){
				for(int i=0;i<mapping.length;i++){
					// A non-empty remapping is indexed in parallel with mapping: remapping[i]
					// names the column for attribute mapping[i], so it needs at least as many
					// entries.
					if(remapping != null && remapping.length != 0){
						setContentValue(remapping[i], xpp.getAttributeValue(null, mapping[i]));
					}else{
						setContentValue(mapping[i], xpp.getAttributeValue(null, mapping[i]));
					}
				}
				
				// True whenever a mapping exists, even if no attribute value was actually stored.
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Retrieve the list of string values for this class
	 */
	public abstract String[] getStringValues();
	
	/**
	 * Retrieve the list of integer values for this class
	 */
	public abstract String[] getIntValues();
	
	/**
	 * Retrieve the list of long values for this class
	 */
	public abstract String[] getLongValues();
	
	/**
	 * @return the callable name of the XML element represented by this object.
	 */
	public abstract String getName();
	
	/**
	 * @return true if the key is in the String value list
	 */
	public boolean isStringValue(String key){
		boolean result = false;
		
		if(getStringValues() != null){
			for(String s : getStringValues()){
				// The key must be non-null. The same holds in isIntValue and isLongValue.
				if(key.equals(s)){
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @return true if the key is in the integer value list
	 */
	public boolean isIntValue(String key){
		boolean result = false;
		
		if(getIntValues() != null){
			for(String s : getIntValues()){
				if(key.equals(s)){
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @return true if the key is in the long value list
	 */
	public boolean isLongValue(String key){
		boolean result = false;
		
		if(getLongValues() != null){
			for(String s : getLongValues()){
				if(key.equals(s)){
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * @return the underlying ContentValues object
	 */
	public ContentValues getCv(){
		return cv;
	}
	
	public String getCreateSQLStatement(){
		return getCreateSQLStatement(null);
	}
	
	/**
	 * Returns the create table statement appropriate for the contents of this
	 * object. This is based on the values available in this object.
	 * 
	 * @param tableName the table name to use in the create statement. This is the value of {@link #getName()} if null.
	 * @return a valid SQL create statement, or <code>null</code> to indicate the POJO is
	 * not meant to be persisted.
	 */
	public String getCreateSQLStatement(String tableName){
		String statement = null;
		
		if((getStringValues() != null || getIntValues() != null || getLongValues() != null)
			&& isPersistable() ){
			StringBuilder sb = new StringBuilder();
			
			if(tableName == null){
				sb.append("create table ").append(getName()).append("(");
			}else{
				sb.append("create table ").append(tableName).append("(");
			}
			
			// The trailing comma leads into the first typed column. argCounter only adds commas
			// between the typed columns, which follow in the order int, long, string.
			sb.append("_id string primary key,timestamp long,");
			
			int argCounter = 0;
			
			if(getIntValues() != null){
				for(String s : getIntValues()){
					if(argCounter != 0){
						sb.append(",");
					}
					
					sb.append(s + " integer");
					
					argCounter++;
				}
			}
			
			if(getLongValues() != null){
				for(String s : getLongValues()){
					if(argCounter != 0){
						sb.append(",");
					}
					
					sb.append(s + " long");
					
					argCounter++;
				}
			}
			
			if(getStringValues() != null){
				for(String s: getStringValues()){
					if(argCounter != 0){
						sb.append(",");
					}
					
					sb.append(s + " text");
					
					argCounter++;
				}
			}
			
			sb.append(")");
			
			statement = sb.toString();
		}
		
		return statement;
	}
	
	/**
	 * Get the XML message contained in an XPP object. This retrieves all values from
	 * the XPP.
	 * 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void getMessageFromXPP(XmlPullParser xpp) throws XmlPullParserException, IOException{
		String value = null;
		
		// Starts from the parser's current event, so a parser handed over mid-document continues
		// from the element it is positioned on.
		int eventType = xpp.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {            
            if(xpp.getEventType() == XmlPullParser.START_TAG){
            	setContentValuesFromAttributes(xpp);
            }else if(xpp.getEventType() == XmlPullParser.TEXT){
            	// Only the latest text is kept. It is stored under the next END_TAG's name and
            	// then cleared, so an element without text stores null.
            	value = xpp.getText();
            }else if(xpp.getEventType() == XmlPullParser.END_TAG){
            	setContentValue(xpp.getName(), value);

            	value = null;

            	// Stops at the first end tag listed in closingTags, by default getName(), and
            	// leaves the parser on that END_TAG.
            	if(getClosingTags().contains(xpp.getName())){
					break;
				}
            } 
            
            // This runs after the generic handling of every event, including START_TAG, so a
            // subclass can consume a nested subtree. next() then advances from wherever it left
            // the parser.
            parseSpecific(xpp);
            
            eventType = xpp.next();
		}
	}
	
	/**
	 * Get the XML message contained in a string. This retrieves all values from
	 * the XML.
	 * 
	 * @param xmlMsg the XML message to parse.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void getMessageFromXMLString(String xmlMsg) throws XmlPullParserException, IOException{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// With namespaces enabled, getName() returns local names without a prefix.
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xmlMsg));
		
		getMessageFromXPP(xpp);
	}
	
	/**
	 * Parse an XML file to get lines from the array, in order to properly display
	 * the error lines.
	 * 
	 * @param repeatingValue the value to look for in the PullParser.
	 * @param separator a string to separate the values.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public String getRepeatingValuesFromXPP(XmlPullParser xpp, String repeatingValue, String separator) throws XmlPullParserException, IOException{
		StringBuilder sb = new StringBuilder();
		String value = null;
		
		int eventType = xpp.getEventType();
		
		while (eventType != XmlPullParser.END_DOCUMENT) {            
            if(xpp.getEventType() == XmlPullParser.TEXT){
            	value = xpp.getText();
            }else if(xpp.getEventType() == XmlPullParser.END_TAG && xpp.getName().equals(repeatingValue)){
            	Log.v(getClass().getName(),"Content: " + value);
            	
            	if(sb.length() > 0){
            		sb.append(separator);
            	}
            	
            	sb.append(value);
            	value = null;
            }else if(xpp.getEventType() == XmlPullParser.END_TAG){
            	String returnValue = sb.toString();
            	Log.v(getClass().getName(), returnValue);
            	return returnValue;
            }
            
            eventType = xpp.next();
		}
		
		return null;
	}
	
	/**
	 * Optionally implementable method to parse more delicate structures in XML.
	 * 
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public void parseSpecific(XmlPullParser xpp) throws XmlPullParserException, IOException{
		return;
	}

	/**
	 * @return a list of closing tags that allows for a correct parsing of the subnodes.
	 */
	public List<String> getClosingTags(){
		return closingTags;
	}
	
	/**
	 * Generates a unique ID based on the data available in the
	 * POJO.
	 */
	public abstract String generateUniqueId();
	
	@Override
	public Uri persist(Context ctx){
		super.persist(ctx);
		
		// The id and timestamp are set just before the insert, after parsing, because
		// generateUniqueId may read parsed values from cv.
		setConstrainedFields();
		
		ContentResolver cr = ctx.getContentResolver();
		// The URI path is getName(), which is the same table name getCreateSQLStatement() uses
		// when no name is given.
		Uri uri = Uri.parse("content://be.evletor.android.provider/" + getName());
		
		return cr.insert(uri, cv);
	}

	/**
	 * Setting of the constrained fields (ID and timestamp)
	 */
	public void setConstrainedFields(){
		// This overwrites any earlier _id and timestamp. The timestamp is in milliseconds since
		// the epoch.
		cv.put("_id", generateUniqueId());
		cv.put(VALUE_TIMESTAMP,new Date().getTime());
		
		Log.v(getClass().getName(),"--" + cv.toString());
	}
	
	/**
	 * Retrieve the content values with all necessary constrained fields (timestamp, ID ...)
	 * set.
	 */
	public ContentValues getPreparedContentValues(){
		// This returns the internal cv itself, so later changes to this object show in it.
		setConstrainedFields();
		return cv;
	}
	
	/**
	 * @return <code>true</code> if the object should be persisted in the database. If <code>false</code>,
	 * no create statement is generated for the object.
	 */
	public boolean isPersistable(){
		return true;
	}
}
