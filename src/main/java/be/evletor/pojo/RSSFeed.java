package be.evletor.pojo;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import be.evletor.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents an RSS feed, and allows its items to be
 * parsed and stored in the local database.
 */
public class RSSFeed extends ContentValuesBasedPojo{
	
	public static final String[] STRING_VALUES = { "item" };
	public static final String VALUE_ITEM = "item";
	public static final String SQL_TABLE = "RSSFeed";
	
	public RSSFeed(){
		
	}

	/**
	 * Keep the RSS items in an internal collection before actually adding them.
	 */
	protected final ArrayList<RSSItem> feedItems = new ArrayList<RSSItem>();
	
	@Override
	public String[] getStringValues() {
		return STRING_VALUES;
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
		return SQL_TABLE;
	}

	@Override
	public String generateUniqueId() {
		// No unique ID can be generated from the data in the feed itself.
		return null;
	}
	
	@Override
	public Uri persist(Context ctx) {
		
		Log.v(getClass().getName(),"Persisting feed");
		
		// Items are bulk-inserted into the item table first, then the feed row through
		// super.persist. An empty feed gives an empty bulk insert.
		ContentValues[] contentValues = new ContentValues[feedItems.size()];
		
		/**
		 * Build up a set of ContentValues and persist them in bulk.
		 */
		for(int i=0;i<feedItems.size();i++){
			// Each item gets its own _id and timestamp here.
			contentValues[i] = feedItems.get(i).getPreparedContentValues();
			Log.v(getClass().getName(),contentValues[i].toString());
		}
		
		ctx.getContentResolver().
			bulkInsert(Uri.parse("content://be.evletor.android.provider/" + RSSItem.SQL_TABLE), contentValues);
		
		// The feed row's _id is null, because generateUniqueId returns null.
		return super.persist(ctx);
	}
	
	@Override
	public void parseSpecific(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		// On an item START_TAG, a new RSSItem consumes the subtree up to its END_TAG item. The
		// feed loop's next() then moves past that tag.
		if(xpp.getEventType() == XmlPullParser.START_TAG){
			if(xpp.getName().equals(RSSFeed.VALUE_ITEM)){
				RSSItem item = new RSSItem();
				item.getMessageFromXPP(xpp);
				feedItems.add(item);
			}
		}else{
			super.parseSpecific(xpp);
		}
	}
}
