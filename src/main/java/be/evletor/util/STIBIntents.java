/*
 * Action names, extra keys and a builder for error intents; an error intent reuses the caller's
 * action, so receivers tell it apart from a success by EXTRA_ERROR.
 */
package be.evletor.util;

import android.content.Context;
import android.content.Intent;

import be.evletor.R;
import be.evletor.exception.STIBException;

import java.util.List;

public class STIBIntents
{
	public static final String ACTION_FETCHRSS 				= "be.evletor.action.fetchrss";
	public static final String ACTION_REQUESTCOUNTERCHANGED = "be.evletor.action.requestcounterchanged";
	
	public static final String EXTRA_ERROR 					= "be.evletor.extra.error";
	public static final String EXTRA_REQUESTCOUNTER 		= "be.evletor.extra.requestcounter";
	public static final String EXTRA_ERROR_DESCRIPTION		= "be.evletor.extra.error.description";
	
	public static Intent createErrorIntent(Context ctx, String action, STIBException stibException, List<Error> errors)
	{
		Intent i = new Intent();
		i.setAction(action);
		i.putExtra(EXTRA_ERROR, true);
		
		// Without an exception the intent carries only EXTRA_ERROR, with no description.
		if(stibException != null)
		{
			// Codes 1 and 2 both map to the same localised I/O error text; any other or missing
			// code falls back to the exception's message.
			if(stibException.getErrorCode() != null
					&& stibException.getErrorCode().intValue() == 1)
			{
				
				i.putExtra(EXTRA_ERROR_DESCRIPTION, ctx.getString(R.string.ioerrorretrievingdata));
			}
			else if(stibException.getErrorCode() != null
					&& stibException.getErrorCode().intValue() == 2)
				
			{
				i.putExtra(EXTRA_ERROR_DESCRIPTION, ctx.getString(R.string.ioerrorretrievingdata));
			}
			else
			{
				i.putExtra(EXTRA_ERROR_DESCRIPTION, stibException.getMessage());
			}
		}
		
		return i;
	}
}
