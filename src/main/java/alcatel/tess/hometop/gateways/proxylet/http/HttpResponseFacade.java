package alcatel.tess.hometop.gateways.proxylet.http;

import alcatel.tess.hometop.gateways.utils.ByteBuffer;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.HttpURL;

/**
 * A response, pooled with its request: it is its own prolog.
 */
public class HttpResponseFacade extends HttpMessageFacade implements HttpResponse, HttpResponseProlog {

  public boolean isRequest() {
    return false;
  }

  public HttpResponseProlog getProlog() {
    return this;
  }

  public HttpResponse getResponse() {
    return this;
  }

  public HttpRequest getRequest() {
    return request;
  }

  public void setRequest(HttpRequestFacade request) {
    this.request = request;
  }

  /**
   * Returns the URL of the request.
   */
  public HttpURL getURL() {
    return request.getURL();
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  public void setcontent(ByteBuffer buffer) {
    setContent(buffer);
  }

  /**
   * Tells if the connection stays open after this response.
   * 
   * @param proxy true when the connection goes to a proxy (Proxy-Connection header)
   */
  public boolean keepAlive(boolean proxy) {
    String conn = getHeader(proxy ? "Proxy-Connection" : "Connection");
    if (conn == null && proxy)
      conn = getHeader("Connection");
    if ("HTTP/1.0".equals(protocol))
      return "keep-alive".equalsIgnoreCase(conn);
    return !"close".equalsIgnoreCase(conn);
  }

  protected void writeFirstLine(StringBuffer sb, boolean proxyMode) {
    sb.append(protocol).append(' ').append(status).append(' ').append(reason);
  }

  public void recycled() {
    super.recycled();
    request = null;
    status = -1;
    reason = null;
  }

  private HttpRequestFacade request;
  private int status = -1;
  private String reason;
}
