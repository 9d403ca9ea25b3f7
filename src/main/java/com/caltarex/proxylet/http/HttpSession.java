/*
 * A client session shared by its requests: an id, creation and last-access times, keyed
 * attributes, the client's remote address, host and id, its proxylet context, and destroy to end
 * it.
 */
package com.caltarex.proxylet.http;

import com.caltarex.proxylet.ProxyletContext;

import java.util.Enumeration;

/**
 * The session of a client: its attributes, shared by its requests.
 */
public interface HttpSession {

  public long getId();

  public long getCreationTime();

  public long getLastAccessedTime();

  public Object getAttribute(Object key);

  public Enumeration getAttributeNames();

  public void setAttribute(Object key, Object value);

  public Object removeAttribute(Object key);

  public String getRemoteAddr();

  public String getRemoteHost();

  public String getRemoteId();

  public ProxyletContext getProxyletContext();

  public void destroy();
}
