/*
 * Holds one cookie. Its name and value are fixed at construction, while domain, path, secure flag,
 * lifetime, version and comment are plain settable attributes with no checking.
 */
package com.caltarex.proxylet.http;

/**
 * A cookie of a request or a response.
 */
public class HttpCookie {

  public HttpCookie(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public boolean getSecure() {
    return secure;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  /**
   * Returns the lifetime in seconds, -1 for the browser session.
   */
  public int getMaxAge() {
    return maxAge;
  }

  public void setMaxAge(int maxAge) {
    this.maxAge = maxAge;
  }

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  private final String name;
  private final String value;
  private String domain;
  private String path;
  private boolean secure;
  /**
   * Defaults to -1, the browser-session lifetime, so a cookie never given a max age lasts for the
   * session; version starts at 0 and secure at false.
   */
  private int maxAge = -1;
  private int version;
  private String comment;
}
