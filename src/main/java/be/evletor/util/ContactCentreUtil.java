/*
 * Decides from the device clock whether the contact centre is open: closed on Sunday, 8:00 to
 * 16:00 on Saturday, 8:00 to 18:00 inside two fixed holiday ranges, and 8:00 to 19:00 otherwise.
 */
package be.evletor.util;

import java.util.Calendar;

public class ContactCentreUtil
{
	public static final boolean isOpen()
	{
		Calendar summerHolidayStart = Calendar.getInstance();
		summerHolidayStart.set(2012, 6, 7);
		
		Calendar summerHolidayEnd = Calendar.getInstance();
		summerHolidayEnd.set(2012, 7, 31);

		Calendar winterHolidayStart = Calendar.getInstance();
		winterHolidayStart.set(2012, 11, 24);
		
		Calendar winterHolidayEnd = Calendar.getInstance();
		winterHolidayEnd.set(2013, 0, 4);
		
		Calendar now = Calendar.getInstance();
		
		if(now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			return false;
		
		// Saturday is tested before the holiday ranges, so Saturday hours apply even when a
		// Saturday falls inside a holiday.
		if(now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
		{
			return (now.get(Calendar.HOUR_OF_DAY) >= 8 && now.get(Calendar.HOUR_OF_DAY) < 16);
		}
		
		// holiday schedule
		if((now.getTimeInMillis() >= summerHolidayStart.getTimeInMillis() && now.getTimeInMillis() < summerHolidayEnd.getTimeInMillis())
				|| (now.getTimeInMillis() >= winterHolidayStart.getTimeInMillis() && now.getTimeInMillis() < winterHolidayEnd.getTimeInMillis()))
		{
			// Example: a weekday at 18:30 has hour 18, which fails the below-18 test here but
			// passes the below-19 test of the normal schedule below.
			return (now.get(Calendar.HOUR_OF_DAY) >= 8 && now.get(Calendar.HOUR_OF_DAY) < 18);
		}
		
		// normal schedule
		return (now.get(Calendar.HOUR_OF_DAY) >= 8 && now.get(Calendar.HOUR_OF_DAY) < 19);
	}
}
