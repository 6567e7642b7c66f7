/*
 * Names the keys of a line row; they are the same strings LineParser writes when it builds each
 * row from its JSON answer.
 */
package be.evletor.messages;

import android.content.ContentValues;

public class LineMessage extends Message {
	public static final String ID = "id";
	public static final String MODE = "mode";
	public static final String DESTINATION1 = "destination1";
	public static final String DESTINATION2 = "destination2";
	public static final String FGCOLOR = "fgcolor";
	public static final String BGCOLOR = "bgcolor";
	ContentValues initialValues = new ContentValues();
	
	public LineMessage() {
				
	}
	

}
