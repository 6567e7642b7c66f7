/*
 * Turns a JSON array of line objects into one ContentValues row per line whose id does not start
 * with 0. The whole stream is first read as UTF-8 text, then parsed as one array. Destination
 * names come from keys suffixed with the language passed to the URL constructor, and colours and
 * mode are copied as they stand, except that a three-character id starting with 2 gets mode N.
 */
package be.evletor.parsers;

import android.content.ContentValues;

import be.evletor.exception.STIBException;
import be.evletor.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LineParser extends BaseParser {
	/**
	 * Empty by default, so the stream constructor reads the plain fromdestination and
	 * todestination keys; with language "fr" it reads fromdestinationfr and todestinationfr.
	 */
	protected String language = "";
	
	public static final String ID = "id";
	public static final String DESTINATION1 = "destination1";
	public static final String DESTINATION2 = "destination2";
	public static final String BGCOLOR = "bgcolor";
	public static final String FGCOLOR = "fgcolor";
	public static final String MODE = "mode";
	public static final String LINE = "line";
	
	public LineParser(String url,String language) throws STIBException { 
		super(url);
		this.language = language;
	}
	
	public LineParser(InputStream stream) {
		super(stream);
	}
	
	/**
	 * Reads the answer that the URL constructor fetched, or the given stream, and returns one row
	 * per line object. A read failure returns null; a JSON error stops the loop and keeps the rows
	 * built so far.
	 */
	public List<ContentValues> parse() {

		Log.v(getClass().getName(), "Started parsing...");

		List<ContentValues> lineContentValues = new ArrayList<ContentValues>();

        String response = null;
        
        try {
            // A length of -1 means unknown, so the entity is read to the end of the stream.
            response = EntityUtils.toString(new InputStreamEntity(stream, -1), "UTF-8");
            Log.v(getClass().getName(), response);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
        try {
        	JSONArray lines = new JSONArray(response);
        	Log.v(getClass().getName(), lines.length() + "");
            for(int i=0;i<lines.length();i++){
                JSONObject obj = (JSONObject) lines.get(i);
                String line = obj.getString(ID);
                // Lines whose id starts with 0 produce no row.
                if (line != null && !line.startsWith("0")) {
                	ContentValues cv = new ContentValues();
	                cv.put(ID, obj.getString(ID));
	                cv.put(MODE, obj.getString(MODE));
	                // Overrides the JSON mode: id "212" is stored with mode N, while "21" or
	                // "2123" keep the mode from the answer.
	                if (line != null && line.length()==3 && line.startsWith("2")) {
	                	cv.put(MODE, "N");
	                }
	                cv.put(DESTINATION1, obj.getString("fromdestination" + this.language)); 
	                cv.put(DESTINATION2, obj.getString("todestination"+ this.language));
	                cv.put(BGCOLOR,  obj.getString(BGCOLOR));
	                cv.put(FGCOLOR,  obj.getString(FGCOLOR));
	                
			        // add new cv to lines array
			        lineContentValues.add(cv);
	    		}                
	    	}
		} catch (JSONException ex) {
		    ex.printStackTrace();
	    }       
	    return lineContentValues;
	}
}
