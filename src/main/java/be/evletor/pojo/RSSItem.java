package be.evletor.pojo;

/**
 * Contains a single RSS item in the collection of
 * RSS items.
 */
public class RSSItem extends ContentValuesBasedPojo{
	
	public static final String VALUE_DATE = "startdate";
	public static final String VALUE_DESCRIPTION = "description";
	public static final String VALUE_TITLE = "title";
	public static final String VALUE_URL = "link";
	public static final String VALUE_ENDDATE = "enddate";
	/**
	 * The string values: the set of elements to be retrieved from the RSS info.
	 */
	public static final String[] STRINGVALUES = {VALUE_TITLE,VALUE_DESCRIPTION,VALUE_DATE,VALUE_ENDDATE,VALUE_URL};
	
	public static final String SQL_TABLE = "item";

	@Override
	public String[] getStringValues() {
		return STRINGVALUES;
	}

	@Override
	public String[] getIntValues() {
		return null;
	}

	@Override
	public String[] getLongValues() {
		return null;
	}

	@Override
	public String getName() {
		// This name is both the item's closing tag and its table, and matches RSSFeed.VALUE_ITEM.
		return SQL_TABLE;
	}

	/**
	 * The link of the item is used to identify it uniquely.
	 */
	@Override
	public String generateUniqueId() {
		// The link text is the id, so an item without a link gets a null _id, and items with the
		// same link get the same _id.
		return cv.getAsString(RSSItem.VALUE_URL);
	}

}
