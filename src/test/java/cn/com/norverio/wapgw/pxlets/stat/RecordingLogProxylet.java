/*
 * A test proxylet that opens a log record when request headers arrive and prints it when the
 * buffered response is complete, with each record line starting with "RECORD " so a test can find
 * it in the output. It takes every request and response, and does nothing with request bodies or
 * on destroy.
 */
package cn.com.norverio.wapgw.pxlets.stat;

import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;

/**
 * The log proxylet of a deployer: it prints the record of each request and response pair.
 */
public class RecordingLogProxylet extends LogProxylet implements StreamedHttpRequestProxylet, BufferedHttpResponseProxylet {

  public String getProxyletInfo() {
    return "RecordingLogProxylet";
  }

  public void destroy() {
  }

  public int accept(HttpRequestProlog prolog, HttpHeaders headers) {
    return 1;
  }

  public int doRequestHeaders(HttpRequestProlog prolog, HttpHeaders headers) {
    // Creates or fetches the request's log object and fills its request fields, then closes the
    // request part at once, since the body is not examined.
    LogObject.getLogObject(prolog.getRequest()).doFirstRequest(prolog.getRequest());
    LogObject.doLastRequest(prolog.getRequest());
    return 10000;
  }

  public void doRequestBody(HttpBody body, boolean lastPart) {
  }

  public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
    return 1;
  }

  public int doResponse(HttpResponse response) {
    LogObject.doLastResponse(response);
    // Finishes the record with the response, then prints it to standard output.
    System.out.println("RECORD " + LogObject.getLogObject(response).toString(response));
    return 10000;
  }
}
