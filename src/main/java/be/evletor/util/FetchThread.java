/*
 * Runs one STIBParser on its own thread and reports through broadcasts: on success the parsed
 * Response is persisted and an intent with the given action, filled in by the parser, is sent; on
 * STIBException an error intent with the same action is sent instead. When the context is the
 * STIBService, its request counter is raised for the duration of run.
 */
package be.evletor.util;

import android.content.Context;
import android.content.Intent;

import be.evletor.exception.STIBException;
import be.evletor.parsers.STIBParser;
import be.evletor.pojo.Response;
import be.evletor.service.STIBService;

public class FetchThread extends Thread
{
	protected String action = null;
	protected STIBParser parser = null;
	protected Context context = null;
	protected Response simpleResponse = null;
	
	public FetchThread(String actionname, STIBParser parser, Context ctx)
	{
		this.action = actionname;
		this.parser = parser;
		this.context = ctx;
	}
	
	public Response getResponse()
	{
		return simpleResponse;
	}
	
	@Override
	public void run()
	{
		STIBException stibException = null;
        	// Reset so that getResponse returns null until a parse succeeds.
        	simpleResponse = null;
	
		if(context instanceof STIBService)
        	{
        		STIBService service = (STIBService) context;
        		service.incrementRequestCounter();
        	}
        	
		try
		{
			simpleResponse = parser.parse();
		}
		catch(STIBException e)
		{
			stibException = e;
		}
		
		if(stibException != null)
		{
			context.sendBroadcast(STIBIntents.createErrorIntent(context, action, stibException, null));
			Log.v(this.getClass().getName(), "Sending error intent!");
		}
		else 
		{
			if(simpleResponse != null)
			{
				simpleResponse.persist(context);
			}
			
			Intent i = new Intent();
			i.setAction(this.action);
			
			parser.completeIntent(i);
			
			context.sendBroadcast(i);
		}
		
		// No Runnable was given to this thread, so Thread.run does nothing here.
		super.run();
		
		if(context instanceof STIBService)
        	{
        		STIBService service = (STIBService) context;
        		service.decrementRequestCounter();
        	}
	}
}
