/*
 * Records the status and body as Response does. Only when the status is 200 does it also read the
 * body as XML into WaitingTimes through Simple XML's Persister. A failed parse is printed and
 * leaves waitingTimes null, and the method returns this object either way.
 */
package be.evletor.response;

import be.evletor.model.WaitingTimes;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class WaitingTimeResponse extends Response {

	private WaitingTimes waitingTimes;
	
	public WaitingTimes getWaitingTimes() {
		return waitingTimes;
	}
	
	@Override
	public Response handleResponse(int httpResultCode, String content) {
		
		Response r = this;
		
		if (httpResultCode == 200){
			
			super.handleResponse(httpResultCode, content);
			Serializer serializer = new Persister();
			
			try {
				
				// Any exception from the parse is caught, so callers need to check getWaitingTimes
				// for null even when the status is 200.
				waitingTimes = serializer.read(WaitingTimes.class, content);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else{
			r = super.handleResponse(httpResultCode, content);
		}
		
		return r;
	}

}
