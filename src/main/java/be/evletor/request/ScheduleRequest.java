/*
 * Builds the schedule API URL once in the constructor from whichever stop, line, mode and
 * itinerary values are non-null, plus the language. It leaves the GET to the base class and has
 * ScheduleResponse turn the answer into a result object.
 */
package be.evletor.request;

import be.evletor.response.Response;
import be.evletor.response.ScheduleResponse;

public class ScheduleRequest extends Request {
	
	private String mStopId;
	private String mLine;
	private String mLanguage;
	private String mMode;
	private String mIti;
	
	public ScheduleRequest(String stopId, String line, String mode, String iti, String language) {
		
		mStopId = stopId;
		mLine = line;
		mLanguage = language;
		mMode = mode;
		mIti = iti;
		
		// The dummy "1=1" lets each later parameter start with "&" whatever is null; for example,
		// line "5", stop "1234" and language "fr" give ?1=1&line=5&halt=1234&lang=fr.
		String url = "http://m.evletor.be/api/getschedule.php?1=1";

		if (mLine != null) {
			url += "&line=" + mLine;
		}

		if (mMode != null){
			url += "&mode=" + mMode;
		}

		if (iti != null){
			url += "&iti=" + mIti;
		}

		if (mStopId != null) {
			url += "&halt=" + mStopId;
		}

		// Language is appended without a null check, so a null becomes the text "null".
		url += "&lang=" + mLanguage;
		
		setUrl(url);
		
	}
	
	@Override
	public Response handleResponse(int httpResultCode, String responseString) {
		
		ScheduleResponse response = new ScheduleResponse();
		return response.handleResponse(httpResultCode, responseString);
	}

}
