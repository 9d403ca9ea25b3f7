/*
 * Creates MuxClient instances for sessions and keeps them in a table keyed by their session, so
 * they can be removed on close or rebound when a session is invalidated. init prepares
 * PxClientManager from the configuration and, when system.muxClient.host is set, gives it the
 * proxy host with the regular and mux ports, each defaulting to -1 when missing.
 */
package alcatel.tess.hometop.gateways.proxylet.service.client.multiplex;

import alcatel.tess.hometop.gateways.proxylet.http.HttpClient;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientFactory;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxClientManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Hashtable;

import com.caltarex.proxylet.http.HttpSession;

public class MuxClientFactory implements HttpClientFactory
{
  public void init(Config config) throws ConfigException {
    PxClientManager.init(config);
    
    String axxessHost = config.getString("system.muxClient.host", null);
    if (axxessHost != null) {
      // Only the host and the ports are configured; the addresses are wildcards.
      PxClientManager.setProxyAddress(
          axxessHost,
          new String[] { "0.0.0.0", "0.0.0.0" },
          new int[] { config.getInt("system.muxClient.regularPort", -1),
                      config.getInt("system.muxClient.muxPort", -1) }
      );
    }
  }

  public void setProxyAddress(String address, String[] IPAddresses, int[] ports)
  {
      PxClientManager.setProxyAddress(address, IPAddresses, ports);
  }

  public void destroy() {}
  
  /**
   * Registers the new client under its session object, which is the key closeClient and
   * invalidateSession use to find it.
   */
  public HttpClient makeClient(String remoteAddr, int sessionId) {
    MuxClient client = new MuxClient(remoteAddr, sessionId);
    synchronized (clients) {
      clients.put(client.getSession(), client);
    }
    return client;
  }

  /**
   * The client is removed from the table before it is closed, so invalidateSession can no longer
   * rebind it.
   */
  public void closeClient(HttpClient client, boolean updateSession) {
    synchronized (clients) {
      clients.remove(client.getSession());
    }
    client.close(updateSession);
  }

  // replaces the session of the matching client by a fresh copy
  public void invalidateSession(HttpSession session) {
    synchronized (clients) {
      // The client is removed and stored again because its key changes to the new session object;
      // an unknown session leaves the table unchanged.
      MuxClient client = (MuxClient) clients.remove(session);
      if (client != null) {
        HttpSessionFacade session2 = new HttpSessionFacade(session.getRemoteAddr());
        session2.setRemoteId(session.getRemoteId());
        session2.setId(session.getId());
        session2.updateAccessedTime();
        client.setSession(session2);
        clients.put(session2, client);
      }
    }
  }

  /**
   * Also serves as the lock for every access from the methods above.
   */
  private Hashtable clients = new Hashtable();
}
