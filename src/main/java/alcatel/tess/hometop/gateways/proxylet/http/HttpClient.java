package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpSession;

/**
 * A HttpClient to send HTTP requests and retrieve HTTP responses.
 * 
 */
public interface HttpClient {
  /**
   * Allocates a new HttpRequest to be used by this HttpClient.
   * @param proxyletPort the proxylet port where the client required this allocation.
   */
  public HttpRequest makeHttpRequest(int proxyletPort);

  /**
   * Releases a previously allocated HttpRequest. After routing, this client should explicitely call this method
   * to release all allocated HttpRequests.
   */
  public void releaseHttpRequest(HttpRequest request);

  /**
   * Returns the currently used HttpSession.
   */
  public HttpSession getSession();

  /**
   * Assigns an HttpSession used for event notification.
   */
  public void setSession(HttpSession session);

  /**
   * Sends by routing the specified HttpRequest. The specified HttpClientHandler is notified when the
   * HttpResponse has been retrieved (or when an error occurs).
   * If processBodyOnResponse is set to false, then only the response headers will be returned in the response.
   * Otherwise, headers and body will be returned (note that this might require more CPU and memory).
   */
  public void send(HttpRequest request, HttpClientHandler handler,
      boolean processBodyOnResponse);

  /**
   * No method of this interface returns an id, since send returns nothing. Which request an id
   * refers to, and what the returned boolean means, are left to the implementation.
   */
  public boolean abort(int id);

  /**
   * Runs all proxylets on the given HttpRequest and returns true if there was no
   * proxylet throwing an unrecoverable exception.
   */
  public boolean runProxylets(HttpRequest request) throws Exception;

  /**
   * Closes this client.
   * @param callOnClose
   *          If true, registers this client to the SessionContext to call the listeners
   *          assigned to this HttpSession.
   * NOTE: this method call must be synchronized by the caller.
   */
  public void close(boolean callOnClose);
}
