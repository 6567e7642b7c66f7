/*
 * Sends an HTTP GET to the URL a subclass has set, then passes the status code and body to the
 * subclass's handleResponse, which builds the Response. Every instance shares one static cookie
 * store, attached to each call through a fresh HttpContext, so cookies received by one request go
 * out with later ones. setUrl has to run before performRequest. A transport or protocol failure is
 * turned into status 0 with a null body rather than thrown.
 */
package be.evletor.request;

import be.evletor.response.Response;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public abstract class Request {
	
	/**
	 * Static, so one store serves every Request subclass and instance for as long as the class is
	 * loaded.
	 */
	private static final CookieStore cookieStore = new BasicCookieStore();
			
	private String url;
	
	public Response performRequest(){
		// Uses whatever url the last setUrl call left in place.
		HttpGet httpRequest = new HttpGet(url);
		// A new client is built on each call; only the cookie store carries over between requests.
		HttpClient client = new DefaultHttpClient();

		HttpContext localContext = new BasicHttpContext();
		localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		
		HttpParams params = new BasicHttpParams();
		// Both the connect timeout and the socket read timeout are 5000 ms; a server that stalls
		// ends in the IOException branch below.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		httpRequest.setParams(params);
		
		try {		
			HttpResponse httpResponse = client.execute(httpRequest, localContext);
			
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			
			// The body is read whatever the status, so an error answer keeps its code and text.
			HttpEntity entity = httpResponse.getEntity();
			// A response with no entity reaches handleResponse with a null body.
			String responseString = entity == null ? null : EntityUtils.toString(entity);
			Response response = handleResponse(statusCode, responseString);
			
			return response;
		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
			// Status 0 with a null body marks a failure that produced no HTTP answer, so callers
			// can tell it apart from any real status code.
			return handleResponse(0, null);
		} catch (IOException e) {
			
			e.printStackTrace();
			return handleResponse(0, null);
		}
		
	}
	
	/**
	 * Returns the shared static store, the same object for every instance.
	 */
	public CookieStore getCookieStore(){
		return cookieStore;
	}
	
	public abstract Response handleResponse(int httpResultCode, String response);

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
	
	
}
