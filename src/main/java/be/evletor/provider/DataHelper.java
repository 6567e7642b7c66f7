package be.evletor.provider;

import android.database.Cursor;

import be.evletor.application.STIBApplication;

public class DataHelper {
	
	/**
	 * Retrieve the line mode based on the line number.
	 *
	 * @return a string representation of the line mode, or <code>null</code> if the line mode could not be found.
	 */
	public static final String getLineModeFromNumber(String number) {
		String retStr = null;
		
		// A null number is passed as the string "null".
		Cursor c = STIBApplication.getInstance().getContentResolver().query(STIBProvider.URI_LINES, null, "id=?", new String[] { String.valueOf(number) }, null);
		
		if (c != null) {
			// No match gives null. If several rows match, only the first is read.
			if (c.getCount() == 0) {
				retStr = null;
			} else {
				c.moveToFirst();
				retStr = c.getString(c.getColumnIndex("mode"));
			}
			
			c.close();
		}
		
		return retStr;
	}
	
	/**
	 * Retrieves a line destination based on the line number and the iti parameter.
	 *
	 * @return a string with a representation of the line destination or <code>null</code> if it cannot be found.
	 */
	public static final String getLineDestinationFromNumberAndIti(String number, String iti) {
		String retStr = null;
		
		Cursor c = STIBApplication.getInstance().getContentResolver().query(STIBProvider.URI_LINES, null, "id=?", new String[] { String.valueOf(number) }, null);
		
		if (c != null) {
			if (c.getCount() == 0) {
				retStr = null;
			} else {
				c.moveToFirst();
				// The column name is built from iti, so iti "1" reads column "destination1".
				retStr = c.getString(c.getColumnIndex("destination"+iti));
			}
			
			c.close();
		}
		
		return retStr;
	}

}
