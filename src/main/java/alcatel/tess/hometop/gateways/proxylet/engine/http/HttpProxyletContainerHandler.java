package alcatel.tess.hometop.gateways.proxylet.engine.http;

import com.caltarex.proxylet.http.HttpSession;

/**
 * Lets a proxylet container be asked to invalidate an HTTP session.
 */
public interface HttpProxyletContainerHandler {
	/**
	 * Invalidate the specified HTTP session.
	 * @param session the session to invalidate
	 */
	void invalidateSession(HttpSession session);
}
