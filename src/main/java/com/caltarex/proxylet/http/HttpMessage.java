package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.event.ProxyletEvent;
import com.caltarex.proxylet.event.ProxyletEventListener;

/**
 * A request or a response going through the proxylets.
 */
public interface HttpMessage extends ProxyletData {

  public HttpSession getSession();

  public HttpHeaders getHeaders();

  public HttpBody getBody();

  public Object getAttribute(Object name);

  public void setAttribute(Object name, Object value);

  public void registerProxyletEventListener(ProxyletEventListener listener);

  /**
   * Hands the event to the listeners of the message.
   * 
   * @param async true to deliver it on another thread
   */
  public void fireProxyletEvent(ProxyletEvent event, boolean async);

  /**
   * Fires a ProxyletEvent with the given source on this message.
   */
  public void fireProxyletEvent(Object source, boolean async);
}
