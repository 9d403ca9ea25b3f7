package com.caltarex.proxylet.http;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * An absolute HTTP URL (protocol, host, port, path and query), whose query parameters can be read.
 */
public class HttpURL extends URLParametersParser implements Cloneable {

  public HttpURL(String url) throws MalformedURLException {
    setValue(url);
  }

  /**
   * Makes the URL of a request sent to the host with a relative URI ("/path?query").
   */
  public HttpURL(String host, String uri) throws MalformedURLException {
    setValue("http://" + host + uri);
  }

  /**
   * Sets the URL: an absolute URL, or a URI ("/path?query") kept on the current host.
   */
  public void setValue(String url) throws MalformedURLException {
    if (url.startsWith("/") && host != null)
      url = protocol + "://" + getAuthority() + url;
    URL u = new URL(url);
    protocol = u.getProtocol();
    host = u.getHost();
    port = u.getPort();
    path = (u.getPath().length() == 0) ? "/" : u.getPath();
    query = u.getQuery();
    parse(query);
  }

  /**
   * Sets the host and port ("host" or "host:port").
   */
  public void setAuthority(String authority) {
    int colon = authority.lastIndexOf(':');
    if (colon != -1 && authority.indexOf(']', colon) == -1) {
      host = authority.substring(0, colon);
      port = Integer.parseInt(authority.substring(colon + 1));
    } else {
      host = authority;
      port = -1;
    }
  }

  public String getProtocol() {
    return protocol;
  }

  public String getHost() {
    return host;
  }

  /**
   * Returns the port, the default one of the protocol when the URL names none.
   */
  public int getPort() {
    return (port != -1) ? port : ("https".equalsIgnoreCase(protocol) ? 443 : 80);
  }

  public String getPath() {
    return path;
  }

  /**
   * Returns the query, without "?", or null.
   */
  public String getQuery() {
    return query;
  }

  public URL toURL() throws MalformedURLException {
    return new URL(toString());
  }

  public Object clone() {
    try {
      return new HttpURL(toString());
    } catch (MalformedURLException e) {
      throw new InternalError(e.toString());
    }
  }

  public String toString() {
    return protocol + "://" + getAuthority() + path + ((query == null) ? "" : "?" + query);
  }

  private String getAuthority() {
    return host + ((port == -1) ? "" : ":" + port);
  }

  private String protocol;
  private String host;
  private int port;
  private String path;
  private String query;
}
