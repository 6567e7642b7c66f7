/*
 * Records the status and body as Response does. Only on status 200 does it also parse the body as
 * XML into Schedules with Simple XML's Persister. A parse failure is printed and leaves schedule
 * null. The object itself is returned in every case.
 */
package be.evletor.response;

import be.evletor.model.Schedules;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ScheduleResponse extends Response {

	private Schedules schedule;
	
	public Schedules getSchedule() {
		return schedule;
	}
	
	@Override
	public Response handleResponse(int httpResultCode, String content) {
		
		Response r = this;
		
		if (httpResultCode == 200){
			
			super.handleResponse(httpResultCode, content);
			Serializer serializer = new Persister();
			
			try {
				
				schedule = serializer.read(Schedules.class, content);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else{
			// Response.handleResponse returns this, so r stays this object on both branches.
			r = super.handleResponse(httpResultCode, content);
		}
		
		return r;
	}

}
