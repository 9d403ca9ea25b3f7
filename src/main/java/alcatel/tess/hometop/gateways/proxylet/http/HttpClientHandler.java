package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;

/**
 * Callback handler for HTTP client responses and errors.
 */
public interface HttpClientHandler {

	/**
	 * Callback method that is called when receiving an HttpResponse.
	 */
	public void handleHttpResponse(HttpResponse res);

	/**
	 * Callback method that is called when an error occurs.
	 */
	public void handleHttpError(HttpRequest req, Throwable t);
}
