package be.evletor.util;

import android.content.Context;
import android.database.Cursor;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import be.evletor.messages.Message;
import be.evletor.provider.STIBProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Util {
	private static final Map<String,String[]> lineColors=new HashMap<String,String[]>();
	public static final LayoutParams WRAPPED = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	public static final LayoutParams FILL_BOTH = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	public static final LayoutParams FILL_HORIZONTAL = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	public static final LayoutParams FILL_VERTICAL = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);

	
	public static Map<String,String[]> getAllLineColors(Context ctx){
		// Rows are loaded once and cached for the process. An empty query result leaves the map
		// empty, so the next call queries again.
		if(lineColors.size()==0){
			Cursor c=ctx.getContentResolver().query(STIBProvider.URI_LINES, null, null, null, null);
			if(c.moveToFirst()){
				do{
					lineColors.put(c.getString(c.getColumnIndex("id")), new String[]{c.getString(c.getColumnIndex("fgcolor")),c.getString(c.getColumnIndex("bgcolor"))});
				}while(c.moveToNext());
			}
			c.close();
		}
		return lineColors;
	}
	
	public static String formatLine(String lineNumber){
		// Three-digit lines starting with "2" are shown with an N prefix, e.g. "212" becomes
		// "N12". Every other value passes through unchanged.
		return (lineNumber.length()==3&&lineNumber.startsWith("2"))?"N"+lineNumber.substring(1):lineNumber;
	}

	 /**:: 
	 :: This routine calculates the distance between two points (given the 
	 :: latitude/longitude of those points). 
	 :: 
	 :: Definitions: 
	 :: South latitudes are negative, east longitudes are positive 
	 :: 
	 :: Passed to function: 
	 :: lat1, lon1 = Latitude and Longitude of point 1 (in decimal degrees) 
	 :: lat2, lon2 = Latitude and Longitude of point 2 (in decimal degrees) 
	 :: unit = the unit you desire for results 
	 ::        where: 'M' is statute miles (default) 
	 ::               'K' is kilometers 
	 ::               'N' is nautical miles 
	 */ 
	 public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) { 
		 double theta = lon1 - lon2; 
		 double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta)); 
		 // Rounding can take the sum just past 1 for the same point, which acos can't take.
		 dist = Math.acos(Math.min(dist, 1)); 
		 dist = rad2deg(dist); 
		 // Each degree of arc is 60 nautical miles, and 1.1515 converts that to statute miles, so
		 // 1 degree gives about 69.09 miles. Any unit other than 'K' or 'N' returns miles.
		 dist = dist * 60 * 1.1515; 
		 if (unit == 'K') { 
		 dist = dist * 1.609344; 
		 } else if (unit == 'N') { 
		 dist = dist * 0.8684; 
		 } 
		 return (dist); 
	 } 
	 
	 public static double deg2rad(double deg) { 
		 return (deg * Math.PI / 180.0); 
	 } 
	 public static double rad2deg(double rad) { 
		 return (rad * 180 / Math.PI); }
	
	  public static double calculateHypothenuse(double x1, double y1, double x2,
	   double y2) {
	  double l1 = x2 - x1;
	  double l2 = y2 - y1;
	  return Math.sqrt((l1 * l1) + (l2 * l2));
	 }
	 
	 public static double calculateAngle(double x1, double y1,double x2,double y2) {
	         double xDiff = x2 - x1;
	         double yDiff = y2 - y1;
	         // Result is in degrees, from -180 to 180, measured from the y axis toward x.
	         return Math.atan2(xDiff, yDiff) * 180.0 / Math.PI;
	    }

	public static <T extends Message> List<T> sortByClosest(Double latitude, Double longitude, List<T> halts, Integer maxDistance) {
		Log.v(Util.class.getName(), "Max distance: "+maxDistance);
		TreeMap<Double, T> tm=new TreeMap<Double, T>();
		if(halts!=null){
			for(T halt:halts){
				if(halt!=null){
					Log.v(Util.class.getName(),"Halt latitude : "+latitude);
					Log.v(Util.class.getName(),"Halt longitude : "+longitude);
					Log.v(Util.class.getName(),"Halt latitude : "+halt.getLatitude());
					Log.v(Util.class.getName(),"Halt longitude : "+halt.getLongitude());
					// Distances are in kilometres and are also written back onto each halt, so the
					// caller's objects change.
					Double distance = Util.distance(latitude, longitude, halt.getLatitude(), halt.getLongitude(), 'K');
					halt.setDistance(distance);
					// small random offset keeps halts at the same distance from replacing each other in the map
					tm.put(distance + Math.random() / 1000, halt);
				}
			}
			ArrayList<T> sortedMessages = new ArrayList<T>();
			for(Double haltDistance:tm.keySet()){
				T t=tm.get(haltDistance);
				Log.v(Util.class.getName(), "Max distance / halt distance : "+maxDistance+"/"+haltDistance);
				// A halt is kept only when it is strictly closer than maxDistance. Keys are in km
				// and maxDistance is compared in metres, so 0.35 km against 400 is kept and 0.4 km
				// is dropped. A null maxDistance keeps every halt.
				if(t!=null&&!(maxDistance!=null&&(haltDistance*1000)>=maxDistance.intValue())){
					sortedMessages.add(t);
				}
			}
			return sortedMessages;
		}
		// A null list yields null rather than an empty list.
		return null;
	}

	public static void ShowToast(Context ctx, String message) {
		Toast toast = Toast.makeText(ctx, message, Toast.LENGTH_SHORT);
		toast.show();
	} 
	

	public static String convertKilometerDistanceToString(Double distance) {
		String s;
		// Exactly 1 km is still shown in metres. 1.26 gives "±1.3km" and 0.25 gives "±250m". A
		// null distance throws on unboxing.
		if (distance > 1) {
			DecimalFormat df = new DecimalFormat("#.#");
			s = "±"+df.format(distance) + "km";
		} else {
			s = "±"+Math.round(distance*1000) +"m";
		}
		return s;
	}

}
