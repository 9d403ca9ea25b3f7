/*
 * Pairs pooled request and response facades for a session. makeRequest takes one object from each
 * shared static pool, links the two both ways and gives the response the request's session.
 * releaseRequest returns both to their pools only once the request's reference count drops below 1
 * and a response is attached, and tells the session that the request was released.
 */
package alcatel.tess.hometop.gateways.proxylet.http;

import alcatel.tess.hometop.gateways.utils.ObjectPool;

import com.caltarex.proxylet.http.HttpSession;

public abstract class HttpMessageManager {

	static {
		try {
			requestPool = new ObjectPool(HttpRequestFacade.class);
			responsePool = new ObjectPool(HttpResponseFacade.class);
		} catch (ClassNotFoundException cnfe) {
			// If either facade class cannot be loaded, initializing this class fails.
			throw new ExceptionInInitializerError(cnfe);
		}
	}

	public static HttpRequestFacade makeRequest(HttpSession session, int id) {
		((HttpSessionFacade)session).incrementMsgCount();
		HttpRequestFacade request =  (HttpRequestFacade)requestPool.acquire();
		HttpResponseFacade response = (HttpResponseFacade)responsePool.acquire();
		request.setSession(session);
		request.setId(id);
		request.setResponse(response);
		response.setRequest(request);
		response.setSession(request.getSession());
		return request;
	}

	public static void releaseRequest(HttpRequestFacade request) {
		if ((request != null) && (null != request.getResponse())) {
			if (request.decrementRefCount() < 1) {
				((HttpSessionFacade)request.getSession()).requestReleased();
				responsePool.release((HttpResponseFacade)request.getResponse());
				requestPool.release(request);
			}
		}
	}

	private static ObjectPool requestPool;
	private static ObjectPool responsePool;

} // End of HttpMessageManager class
