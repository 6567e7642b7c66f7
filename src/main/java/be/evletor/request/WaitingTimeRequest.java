/*
 * Holds the stop, line, mode, itinerary and language given to the constructor and builds the
 * waiting-times URL only when performRequest runs. The URL is logged and stored, and then the base
 * class does the GET. WaitingTimeResponse parses the answer.
 */
package be.evletor.request;

import be.evletor.response.Response;
import be.evletor.response.WaitingTimeResponse;
import be.evletor.util.Log;

public class WaitingTimeRequest extends Request {
	
	private String mStopId;
	private String mLine;
	private String mLanguage;
	private String mMode;
	private String mIti;
	
	public WaitingTimeRequest(String stopId, String line, String mode, String iti, String language) {
		
		mStopId = stopId;
		mLine = line;
		mLanguage = language;
		mMode = mode;
		mIti = iti;
	}
	
	@Override
	public Response performRequest() {

		// Same scheme as the schedule request: "1=1" keeps every optional parameter in the
		// "&name=value" form, and lang is always appended.
		String url = "http://m.evletor.be/api/getwaitingtimes.php?1=1";

		if (mLine != null) {
			url += "&line=" + mLine;
		}

		if (mMode != null){
			url += "&mode=" + mMode;
		}

		if (mIti != null){
			url += "&iti=" + mIti;
		}

		if (mStopId != null) {
			url += "&halt=" + mStopId;
		}

		url += "&lang=" + mLanguage;

		Log.v(getClass().getName(), "URL: " + url);
		
		setUrl(url);
		// The URL is set before the base class reads it; skipping setUrl would send whatever URL
		// was stored before.
		return super.performRequest();
	}
	
	@Override
	public Response handleResponse(int httpResultCode, String responseString) {
		
		WaitingTimeResponse wtr = new WaitingTimeResponse();
		return wtr.handleResponse(httpResultCode, responseString);
	}

}
