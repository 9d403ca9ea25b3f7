package com.caltarex.proxylet.http;

/**
 * The body of a message, or the part of it received so far.
 */
public interface HttpBody {

  public HttpRequest getRequest();

  public HttpResponse getResponse();

  public byte[] getContent();

  public void setContent(byte[] content, boolean copy);

  public void setContent(byte[] content, int offset, int length, boolean copy);

  public void clearContent();

  public int getSize();
}
