/*
 * Declares the contract for producing and releasing HTTP clients. It is configured once with
 * init(Config), makes clients for an IP and session number, closes them with a fast flag,
 * invalidates sessions, sets proxy engine addresses and is shut down with destroy().
 */
package alcatel.tess.hometop.gateways.proxylet.http;

import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletContainerHandler;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.proxylet.http.HttpSession;

public interface HttpClientFactory extends HttpProxyletContainerHandler {

	public void init(Config config) throws ConfigException;

	public HttpClient makeClient(String ip, int session);

	public void closeClient(HttpClient client, boolean fast);

	public void invalidateSession(HttpSession session);
	
	public void setProxyAddress(String ip, String[] selectedEngineIp, int[] selectedEnginePort); 

	public void destroy();
}
