package be.evletor.parsers;

import android.content.Intent;

import be.evletor.application.STIBApplication;
import be.evletor.exception.STIBException;
import be.evletor.pojo.ContentValuesBasedPojo;
import be.evletor.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base class for parsing the requests.
 */
public abstract class STIBParser {
	
	/**
	 * getContent builds a request only for these three values. GET puts the parameters in the
	 * query string, POST sends them as a form body, and CUSTOM fetches the bare url.
	 */
	public final static int GET = 0;
	public final static int POST = 1;
	public final static int CUSTOM = 2;

	/**
	 * Last request ID handed out by getRequestId()
	 */
	public static int REQUEST_ID = 0;

	/**
	 * Connection information for the services
	 */
	protected String login = null;
	protected String password = null;
	protected String sessionId;
	protected String url;

	protected int method;
	/**
	 * The order of entries in this map decides the order of the query or form fields.
	 */
	protected Map<String,String> parameters;
	
	protected InputStream attachment;
	protected String attachmentName;


	public final static String EXTRA_CONTENT = "content";

	public STIBParser(String url, Map<String,String> parameters, String sessionId, int method){
		this.url = url;
		this.sessionId = sessionId;
		this.parameters = parameters;
		this.method = method;
	}

	public STIBParser(String url, Map<String,String> parameters, String sessionId, int method, String login, String password){
		this.url = url;
		this.sessionId = sessionId;
		this.parameters = parameters;
		this.method = method;
		this.login = login;
		this.password = password;
	}

	/**
	 * This delegates to the four-argument constructor, so login and password stay null and no
	 * Accept header is added.
	 */
	public STIBParser(String url, Map<String,String> parameters, String sessionId, int method, InputStream attachment, String attachmentName){
		this(url, parameters, sessionId, method);
		this.attachment = attachment;
		this.attachmentName = attachmentName;		
	}

	/**
	 * @return The parsed object according to the specific request at hand.
	 * @throws STIBException
	 */
	public abstract <T> T parse() throws STIBException;

	/**
	 * Retrieves the content from the configured url. Basically a simple wrapper for getContent(url) with current url as argument.
	 * @return The XML as string
	 * @throws STIBException
	 */
	public String getContent() throws STIBException{
		return getContent(url);
	}

	/**
	 * Retrieves the content for the given url.
	 * @return The XML as string
	 * @throws STIBException
	 */
	public String getContent(String url) throws STIBException{
		HttpUriRequest request = null;
		

		// Parameter values are URL-encoded. For example url "u", session "s" and {a=1} give
		// "u?session=s&a=1", and session "s" alone gives "u?session=s".
		if(method == GET){
			String toUrl = url;
			if((parameters != null && parameters.size()>0) || sessionId != null){
				toUrl = toUrl+"?";
			}
			if (sessionId != null){
				toUrl = toUrl+"session="+sessionId;
			}
			if(parameters != null && parameters.size()>0){
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					String key = entry.getKey();
					String value = parameters.get(key);
					toUrl = toUrl+"&"+ key +"=" +URLEncoder.encode(value);
				}
			}	 

			Log.v(getClass().getName(), "Getting from "+toUrl);
			request = new HttpGet(toUrl);
		} else if(method == POST){
			String toUrl = url;
			if (sessionId != null){
				toUrl = toUrl+"?session="+sessionId;
			}
			HttpPost post = new HttpPost(toUrl);

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Parameters go in a UTF-8 form-encoded body. With no parameters, no entity is set.
			if(parameters != null && parameters.size() != 0){
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					String key = entry.getKey();
					String value = parameters.get(key);
					nameValuePairs.add(new BasicNameValuePair(key, value));
				}
				try {
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			Log.v(getClass().getName(), "Getting from "+toUrl);
			request = post;
		} else if (method == CUSTOM){
			// The session and parameters are not added here.
			String toUrl = url;
			request = new HttpGet(toUrl);
		}
		//adding some extra config
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = STIBApplication.TIMEOUT_CONNECT;
		// It waits 15 s to connect, then up to 30 s between data packets.
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = STIBApplication.TIMEOUT_SOCKET;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
		HttpProtocolParams.setUserAgent(httpclient.getParams(), USER_AGENT_MOZILLA);

	 	// Create a response handler
		ResponseHandler<String> responseHandler = new BasicResponseHandler();

		//setting cookie header
		BrowserCompatSpec cookieSpecBase = new BrowserCompatSpec();  
		// The session ID is also sent as a "tb_login" cookie. formatCookies folds the list into
		// one Cookie header, so index 0 holds all of it.
		List<Cookie> cookies = new ArrayList<Cookie>();
		cookies.add(new BasicClientCookie("tb_login", sessionId));
		List<Header> cookieHeader = cookieSpecBase.formatCookies(cookies);

		request.setHeader(cookieHeader.get(0));

		//only when credentials are set
		if(login != null && password != null){
			Log.v(getClass().getName(), "Adding authorization headers");
			request.addHeader("Accept", "application/xml");
		}

		String responseBody = null;
		try {
			Log.v(getClass().getName(), "Executing request");
			// BasicResponseHandler returns the body for statuses below 300. Otherwise it throws
			// HttpResponseException, a ClientProtocolException, which is handled below.
			responseBody = httpclient.execute(request, responseHandler);
			Log.v(getClass().getName(), responseBody);
			Log.v(getClass().getName(), "Done executing request");
		} catch (ClientProtocolException e) {
			// responseBody is always null here, because execute threw before the assignment.
			Log.v(getClass().getName(), "Response: "+responseBody);
			Log.v(getClass().getName(), "Message: "+e.getMessage());
			e.printStackTrace();
			// Transport failures carry 1 as the last argument, and XML parse failures carry 2.
			throw new STIBException(e, "com.truvo.protocolexception", null, 1);
		} catch (IOException e) {
			e.printStackTrace();
			throw new STIBException(e, "com.truvo.ioexception", null, 1);
		} 

		return responseBody;
	}
	
	public String getUrl(){
		return url;
	}

	/**
	 * parseGenericXml needs subclasses to override this with a non-null pojo to fill.
	 */
	public ContentValuesBasedPojo instantiatePojo(){
		return null;
	}

	/**
	 * Parses the given string to the parser's pojo.
	 * @param content The input XML to parse
	 * @return A pojo of type ContentValuesBasedPojo
	 * @throws STIBException
	 */
	public ContentValuesBasedPojo parseGenericXml(String content) throws STIBException{
		XmlPullParserFactory pullFactory;
		try {
			pullFactory = XmlPullParserFactory.newInstance();

			// Namespace awareness reports element names without their prefixes.
			pullFactory.setNamespaceAware(true);
			XmlPullParser xpp = pullFactory.newPullParser();

			xpp.setInput( new StringReader ( content ) );
			// The pojo pulls its fields directly from xpp, which already has its input set.
			ContentValuesBasedPojo response = instantiatePojo();
			response.getMessageFromXPP(xpp);

			return response;
		} catch (XmlPullParserException e) {
			throw new STIBException(e, "com.truvo.parserexception", null, 2);
		} catch (IOException e) {
			throw new STIBException(e, "com.truvo.ioexception", null, 2);
		}
	}
	
	/**
	 * Pre-increment means the first call returns 1 and the next returns 2.
	 */
	public static int getRequestId(){
		return ++REQUEST_ID;
	}

	// Custom User Agent
	private static final String USER_AGENT_MOZILLA = "Mozilla/5.0 (Windows; U; Windows NT 5.1; da; rv:1.9.1.7) Gecko/20091221 Firefox/3.5.7 (.NET CLR 3.5.30729)";

	/**
	 * This is a hook for subclasses. The base leaves the intent unchanged.
	 */
	public void completeIntent(Intent i) {
		//Nothing to do here
	
	}

}
