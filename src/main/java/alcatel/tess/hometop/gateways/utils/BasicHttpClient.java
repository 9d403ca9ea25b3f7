/*
 * Performs one HTTP GET, OPTIONS or POST per call through java.net.HttpURLConnection. It keeps the
 * status, reason, response headers and body in fields that the getters read until the next call.
 * readResponse is the shared tail of the three request methods, and each request asks the server
 * to close the connection and disconnects afterwards. getHttpRequest and getHttpResponse build
 * facade objects from the last method, content type, status, reason and headers, choosing HTTP/1.0
 * or HTTP/1.1 from setProtocol.
 */
package alcatel.tess.hometop.gateways.utils;

import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;

import com.caltarex.proxylet.http.HttpClient;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpURL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Enumeration;

public class BasicHttpClient
implements HttpClient
{
  private HttpURL url;
  private ByteArrayOutputStream os;
  /**
   * This holds both the headers given to setHeader and the response headers read back. doPOST
   * sends only the setHeader entries, which are also kept in requestHeaders.
   */
  private java.util.Hashtable headers = new java.util.Hashtable();
  /**
   * Only doPOST copies these onto the connection, so GET and OPTIONS send none of them.
   */
  private java.util.Hashtable requestHeaders = new java.util.Hashtable();
  private String reason;
  private int status;
  /**
   * Timeouts are in seconds and are multiplied by 1000 when applied; the default 0 means no
   * timeout for HttpURLConnection.
   */
  private int connectTimeout;
  private int readTimeout;
  /**
   * 0 selects HTTP/1.0 for the facades, and any other value, including this default 1, selects
   * HTTP/1.1.
   */
  private int httpProtocol = 1;
  private String method;
  private String contentType;
  
  public BasicHttpClient(String url)
  throws MalformedURLException
  {
    this.url = new HttpURL(url);
  }
  
  public HttpURL getURL() {
    return url;
  }
  
  public void setHeader(String name, String value) {
    // Hashtable rejects null, so a null name or value throws NullPointerException.
    headers.put(name, value);
    requestHeaders.put(name, value);
  }
  
  public int doGET()
  throws IOException
  {
    HttpURLConnection huc = (HttpURLConnection) url.toURL().openConnection();
    method = "GET";
    huc.setRequestMethod("GET");
    huc.setRequestProperty("Connection", "Close");
    huc.setConnectTimeout(connectTimeout * 1000);
    huc.setReadTimeout(readTimeout * 1000);
    readResponse(huc);
    huc.disconnect();
    return status;
  }
  
  public int doOPTIONS()
  throws IOException
  {
    HttpURLConnection huc = (HttpURLConnection) url.toURL().openConnection();
    method = "OPTIONS";
    huc.setRequestMethod("OPTIONS");
    huc.setRequestProperty("Connection", "Close");
    huc.setConnectTimeout(connectTimeout * 1000);
    huc.setReadTimeout(readTimeout * 1000);
    readResponse(huc);
    huc.disconnect();
    return status;
  }
  
  public int doPOST(String contentType, byte[] body)
  throws IOException
  {
    HttpURLConnection huc = (HttpURLConnection) url.toURL().openConnection();
    method = "POST";
    huc.setRequestMethod("POST");
    huc.setRequestProperty("Connection", "Close");
    huc.setDoInput(true);
    huc.setDoOutput(true);
    huc.setConnectTimeout(connectTimeout * 1000);
    huc.setReadTimeout(readTimeout * 1000);
    for (Enumeration e = requestHeaders.keys(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      huc.setRequestProperty(name, (String) requestHeaders.get(name));
    }
    this.contentType = contentType;
    // Set after the copied headers, so it replaces any Content-Type given through setHeader.
    huc.setRequestProperty("Content-Type", contentType);
    huc.getOutputStream().write(body);
    readResponse(huc);
    huc.disconnect();
    return status;
  }
  
  private void readResponse(HttpURLConnection huc)
  throws IOException
  {
    status = huc.getResponseCode();
    reason = huc.getResponseMessage();
    os = new ByteArrayOutputStream();
    String key = null, value;
    int i = 1;
    // Index 0 holds the status line, whose key is null, so fields start at 1 and stop at the first
    // null key. Headers from every call pile up in the same table, and a repeated name keeps only
    // its last value.
    while ((key = huc.getHeaderFieldKey (i)) != null) {
      value = huc.getHeaderField(i);
      if (value != null) {
        headers.put(key, value);	
      }
      i++;
    }
    InputStream is = null;
    try {
      is = huc.getInputStream();
      int b;
      while ((b = is.read()) != -1) {
        os.write(b);
      }
    } catch (IOException e) {
      // getInputStream throws for error statuses such as 404. By then status and reason are
      // already stored, the body stays empty, and the error stream is closed unread before the
      // exception is rethrown.
      InputStream es = huc.getErrorStream();
      if (es != null) {
        es.close();
      }
      huc.disconnect();
      throw e;
    } finally {
      if (is != null) {
        is.close();
      }
      os.close();
    }
  }
  
  public byte[] getResponse() {
    // os is created only by readResponse, so a request method must be called first.
    return os.toByteArray();
  }
  
  public java.util.Hashtable getHeaders() {
    return headers;
  }
  
  public String getReason() {
    return reason;
  }
  
  public int getStatus() {
    return status;
  }
  
  public void setProtocol(int protocol) {
    httpProtocol = protocol;
  }
  
  public HttpRequest getHttpRequest() {
    HttpRequestFacade httpRequest = new HttpRequestFacade();
    httpRequest.getProlog().setURL(url);
    if (httpProtocol == 0) {
      httpRequest.getProlog().setProtocol("HTTP/1.0");
    } else {
      httpRequest.getProlog().setProtocol("HTTP/1.1");
    }
    httpRequest.getHeaders().setHeader("Connection", "Close");
    httpRequest.setMethod(method);
    // contentType is set only by doPOST, so after GET or OPTIONS it is null here.
    httpRequest.getHeaders().setHeader("Content-Type", contentType);
    return httpRequest;
  }
  
  public HttpResponse getHttpResponse() {
    HttpResponseFacade httpResponse = new HttpResponseFacade();
    for (Enumeration e = headers.keys(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      httpResponse.setHeader(name, (String) headers.get(name));
      httpResponse.setStatus(status);
      httpResponse.setReason(reason);
      if (httpProtocol == 0) {
        httpResponse.getProlog().setProtocol("HTTP/1.0");
      } else {
        httpResponse.getProlog().setProtocol("HTTP/1.1");
      }
    }
    return httpResponse;
  }
  
  public void setConnectTimeout(int delay) {
    connectTimeout = delay;
  }
  
  public void setReadTimeout(int delay) {
    readTimeout = delay;
  }
}
