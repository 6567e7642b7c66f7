package be.evletor.pojo;

import android.content.Context;
import android.net.Uri;

/**
 * General classes for parsing the general values and results
 * that the STIB real-time APIs provide.
 */
public class Response {
	public static final String VALUE_STATUS = "status";
	public static final String VALUE_ERROR = "error";
	public static final String VALUE_ID = "id";
	public static final String VALUE_DESCRIPTION = "description";
	public static final String VALUE_LANG = "lang";

	/**
	 * Persist this object in a database that can be managed using
	 * a {@link android.content.ContentProvider}.
	 * 
	 * @return the URI of the inserted, or <code>null</code> if it cannot be inserted.
	 */
	public Uri persist(Context ctx){
		// This persists nothing. ContentValuesBasedPojo.persist calls it and ignores the result.
		return null;
	}
}
