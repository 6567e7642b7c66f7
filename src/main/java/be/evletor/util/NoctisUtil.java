/*
 * Reports true only on Saturday or Sunday before 04:00 device time; for example, Saturday 02:30
 * gives true and Friday 23:00 gives false.
 */
package be.evletor.util;

import java.util.Calendar;

public class NoctisUtil
{
	public static final boolean isNoctisDriving()
	{
		Calendar now = Calendar.getInstance();
		
		if(now.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
		{		
			if(now.get(Calendar.HOUR_OF_DAY) < 4)
				return true;
		}
		
		return false;
	}
}
