package be.evletor.parsers;

import be.evletor.application.STIBApplication;
import be.evletor.exception.STIBException;
import be.evletor.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Base of the parsers that read one answer of the web API. The URL constructor fetches the answer
 * at once and keeps its body in {@link #stream}; a failed request or a status of 300 or above is
 * thrown as an STIBException with error code 1.
 */
public abstract class BaseParser {

	protected InputStream stream;

	public BaseParser(String url) throws STIBException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, STIBApplication.TIMEOUT_CONNECT);
		HttpConnectionParams.setSoTimeout(params, STIBApplication.TIMEOUT_SOCKET);
		DefaultHttpClient client = new DefaultHttpClient(params);
		try {
			Log.v(getClass().getName(), "Getting " + url);
			HttpResponse response = client.execute(new HttpGet(url));
			int status = response.getStatusLine().getStatusCode();
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			if (status >= 300) {
				throw new STIBException(new HttpResponseException(status, response.getStatusLine().getReasonPhrase()),
						"be.evletor.protocolexception", null, 1);
			}
			stream = new ByteArrayInputStream(body);
		} catch (IOException e) {
			throw new STIBException(e, "be.evletor.ioexception", null, 1);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public BaseParser(InputStream stream) {
		this.stream = stream;
	}
}
