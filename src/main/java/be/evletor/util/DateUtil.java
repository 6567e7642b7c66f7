/*
 * Converts RSS date strings to Date objects and formats dates as a full weekday name plus day,
 * month, year and time for display.
 */
package be.evletor.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil
{
	protected final static DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);

	public static Date getDateFromRSS(String rssDate)
	{
		Date result = null;
		
		if(rssDate != null)
		{
			// The last five characters are cut off before parsing, so the input must be at least
			// five characters long; DateFormat.parse ignores any text left after the pattern
			// matches, and a parse failure is only logged and returns null.
			String dateString = rssDate.substring(0, rssDate.length() - 5);
		
			try
			{
				result = formatter.parse(dateString);
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public static String formatDateForInfo(Date date)
	{
		if(date == null)
			return "";
		
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd/MM/yyyy HH:mm");
		return sdf.format(date);
	}
	
}
