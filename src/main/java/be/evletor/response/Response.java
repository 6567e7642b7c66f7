/*
 * Holds the HTTP status and raw body of one API call. handleResponse fills both and returns this
 * same object.
 */
package be.evletor.response;

public class Response {
	
	private int httpResultCode;
	private String content;
	
	public Response handleResponse(int httpResultCode, String content){
		
		this.httpResultCode = httpResultCode;
		this.content = content;
		
		return this;
	}

	public int getHttpResultCode() {
		return httpResultCode;
	}

	public String getContent() {
		return content;
	}
	
	

	
	
	
}
