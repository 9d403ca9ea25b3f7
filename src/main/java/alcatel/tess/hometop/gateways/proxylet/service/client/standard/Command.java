/*
 * Carries one HTTP request through optional proxylet filtering and the network, then reports the
 * outcome to the caller's handler. With filters on, request filters run first: a 104 result skips
 * the network entirely. Otherwise the request is sent and response filters run, and the request is
 * sent again for as long as they answer 103. The aborted flag is shared with StandardClient and
 * read under this object's lock, so an abort can suppress delivery of the response. Whatever the
 * outcome, run ends by calling commandDone, which removes the command from the client's pending
 * table.
 */
package alcatel.tess.hometop.gateways.proxylet.service.client.standard;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngineException;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientHandler;
import alcatel.tess.hometop.gateways.proxylet.http.HttpInputStream;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.utils.Constants;
import alcatel.tess.hometop.gateways.utils.Traces;
import alcatel.tess.hometop.gateways.utils.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class Command implements Runnable {
  /**
   * The request id is copied here because StandardClient keys its pending table by getRequestId().
   */
  Command(HttpRequestFacade req, HttpClientHandler handler, StandardClient client, boolean applyFilters) {

    this.req = req;
    this.reqid = req.getId();
    this.handler = handler;
    this.client = client;
    this.applyFilters = applyFilters;
  }

  public void run() {
    try {
      // 103: continue, 104: release the message without sending it
      int status = 103;

      if (this.applyFilters) {
        HttpProxyletEngine engine = GWUtils.getHttpProxyletEngine();
        // Any status other than 103 or 104 falls into the default branch but skips the loop, so
        // the response is delivered as it stands, with no network call.
        status = engine.handleRequest(req, true);

        switch (status) {
        case 104:

          if (Traces.http.isEnabled(6)) {
            Traces.http.logInfo("request [id:" + req.getId() + "]" + Constants.LINE_SEPARATOR + req);
          }

          if (Traces.http.isEnabled(6)) {
            Traces.http.logInfo("response [id:" + req.getId() + "]" + Constants.LINE_SEPARATOR + req.getResponse());
          }

          break;
        default:

          // Each pass sends the request again, and the loop ends when the response filters return
          // anything but 103.
          while (status == 103) {
            // real request to interface with
            if (sendRequest() == false) {
              // aborted
              handleException(new InterruptedException("request interrupted"));
              return;
            }

            HttpResponseFacade resp = (HttpResponseFacade) req.getResponse();
            status = engine.handleResponse(resp, true);

            // The response object is reused, so its headers, content and proxylet state are reset
            // before the next send fills it again.
            if (status == 103) {
              // reset response
              resp.removeHeaders();
              resp.clearContent();
              resp.initProxyletState();
            }
          }
        }
      } else {
        if (sendRequest() == false) {
          // aborted
          handleException(new InterruptedException("request aborted"));
          return;
        }
      }

      // request completed
      handleHttpResponse();

    } catch (Throwable th) {
      // Once aborted, the real cause is replaced by an InterruptedException, so the handler sees
      // an interruption and not the I/O failure the abort may have triggered.
      if (this.isAborted()) {
        handleException(new InterruptedException("request interrupted"));
      } else {
        // try sending exception
        handleException(th);
      }
    } finally {
      // This runs even after the early returns above, so the pending entry never outlives the
      // command.
      client.commandDone(this);
    }
  }

  /**
   * Returns false when the command was aborted while the exchange was in progress. An I/O failure
   * on a pooled connection is retried on another connection. A failure on a freshly opened
   * connection ends the loop and is thrown.
   */
  boolean sendRequest() throws IOException {
    if (Traces.http.isEnabled(6)) {
      Traces.http.logInfo("request [id:" + req.getId() + "]" + Constants.LINE_SEPARATOR + req);
    }

    IOException ioex = null;

    do
    {
      boolean keepAlive = false;
      ioex = null;
      hconn = HttpConnection.getConnection(req);

      try {
        if (hconn.isUsingProxy()) {
          req.setHeader("Proxy-Connection", "Keep-Alive");
          if (hconn.getProxyAuth() != null) {
            req.setHeader("Proxy-Authorization", hconn.getProxyAuth());
          }
        } else {
          req.setHeader("Connection", "Keep-Alive");
        }

        OutputStream out = hconn.getOutputStream();
        req.writeTo(out, hconn.isUsingProxy());

        HttpInputStream in = hconn.getInputStream();

        int cnt = 0;
        HttpResponseFacade res = (HttpResponseFacade) req.getResponse();

        // Interim 100 responses are skipped. For a 100 followed by a 200, the first pass reads the
        // 100; the second pass sees cnt at 1, clears it, and reads the 200.
        do {
          if (cnt++ > 0) {
            res.clearContent();
            res.removeHeaders();
          }

          if (in.readResponse(res) == -1) {
            throw new EOFException("stream closed");
          }
        }
        while (res.getStatus() == 100);

        // keepAlive stays false whenever an IOException occurs, so the release below closes a
        // failed connection instead of pooling it.
        keepAlive = res.keepAlive(hconn.isUsingProxy());

      } catch (IOException e) {
        if (Traces.http.isEnabled(7))
          Traces.http.logDebug(Utils.parse(e));
        ioex = e;
      }

      HttpConnection.releaseConnection(hconn, keepAlive);

    } while (ioex != null && hconn.isNew() == false);
    
    // a failure on a pooled connection is retried; a failure on a new connection is thrown
    if (ioex != null) {
      throw ioex;
    }

    if (Traces.http.isEnabled(6)) {
      Traces.http.logInfo("response [id:" + req.getId() + "]" + Constants.LINE_SEPARATOR + req.getResponse());
    }

    return !isAborted();
  }

  int getRequestId() {
    return reqid;
  }

  void abort() {
    // This uses the same monitor as handleHttpResponse, so once abort() returns, no response can
    // reach the handler.
    synchronized (this) {
      this.aborted = true;
    }
  }

  boolean isAborted() {
    synchronized (this) {
      return this.aborted;
    }
  }

  private void handleHttpResponse() {
    synchronized (this) {
      if (this.aborted) {
        return;
      }
      this.handler.handleHttpResponse(this.req.getResponse());
    }
  }

  /**
   * Only ProxyletEngineException types 1 and 2 are logged in that branch; any other type logs
   * nothing. A timeout (InterruptedIOException) marks the request as timed out. Anything else,
   * including the InterruptedException used for aborts, marks it aborted. The handler is told in
   * every case.
   */
  private void handleException(Throwable ex) {
    if (Traces.http.isEnabled(4)) {
      if (ex instanceof ProxyletEngineException) {
        ProxyletEngineException pex = (ProxyletEngineException) ex;

        String msg = "A problem occurred while processing request id " + req.getId();
        msg += " Context-id: " + pex.getContext().getId();
        msg += " Proxylet: " + pex.getProxylet().getProxyletInfo();

        switch (pex.getType()) {
        case 1:
          msg += " : " + pex.getMessage();
          Traces.http.logWarn(msg);
          break;
        case 2:
          Traces.http.logWarn(msg, pex.getThrowable());
          break;
        }

      } else {
        Traces.http.logWarn("A problem occurred while processing request id " + req.getId(), ex);
      }
    }

    if (ex instanceof InterruptedIOException) {
      req.serviceTimeout();
    } else {
      req.aborted();
    }

    handler.handleHttpError(req, ex);
  }

  private HttpRequestFacade req;

  private int reqid;

  private HttpClientHandler handler;

  private boolean applyFilters = false;

  private StandardClient client;

  private boolean aborted = false;

  private HttpConnection hconn;

}
