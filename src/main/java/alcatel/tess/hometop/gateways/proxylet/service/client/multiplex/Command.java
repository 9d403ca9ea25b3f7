/*
 * Carries one HTTP request to the server tier over a socket taken from PxClientManager, and
 * delivers the result to an HttpClientHandler. MuxClient builds it, records it in its pending
 * table and calls doRequest, which runs the request filters; when the engine leaves the request
 * pending, MuxClient runs it on the thread pool and run() resumes the engine. Once the request is
 * written, PxClientManager calls handleProxyResponse as data arrives, and the response filters
 * either deliver the response, send the request again through the client, or resume on the thread
 * pool. Abort, error and completion all end with client.commandDone, which removes the entry from
 * the pending table.
 */
package alcatel.tess.hometop.gateways.proxylet.service.client.multiplex;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngineException;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientHandler;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxClientHandler;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxClientManager;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxInputStream;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.proxylet.service.client.PxletClientConstants;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Traces;

import java.io.IOException;

/**
 * This class represents an http request sent to the server tier.
 * To do this, it first runs the http request filter (the next hop process takes places here too),
 * then demands a socket to the ClientManager.
 * It may wait for a filter call to end (asynchronous processing).
 * At the end of the filtering, the request is written to the socket.
 * Then waits for a response (with the socket as an event source).
 * This can generate many requests (eg if forwarding is done)
 */

class Command implements Runnable, PxClientHandler
{
  private HttpRequestFacade req;
  private int reqid;
  /**
   * Engine status saved by doRequest when the request filters leave the request pending; run()
   * passes it back to resume.
   */
  private int status;
  private int clientSid;
  private MuxClient client;
  private int clientSessionId;
  private boolean aborted;
  
  private boolean applyReqFilters;
  private boolean applyRespFilters;
  private HttpClientHandler handler;
 
  /**
   * Socket for the current attempt; null before sendRequest allocates it and again after
   * closeMuxSocket releases it.
   */
  private PxSocket muxSocket;

  Command(HttpRequestFacade req, HttpClientHandler handler,
          MuxClient client,boolean applyReqFilters, boolean applyRespFilters)
  {
    this.req = req;
    this.reqid = req.getId();
    this.handler = handler;
    this.client = client;
    this.clientSid = client.getSessionId();
    this.applyReqFilters = applyReqFilters;
    this.applyRespFilters = applyRespFilters;
  }

  /**
   * Returns true only when the engine answered with a status other than 103 or 104, telling the
   * caller to start run() on another thread; 103 writes the request, 104 delivers the response
   * built by the filters, and a filter exception is reported as an error.
   */
  public synchronized boolean doRequest()
  {
    int status;
    if (applyReqFilters)
    {
      try
      {
        status = GWUtils.getHttpProxyletEngine().handleRequest(req,false);
      } catch(ProxyletEngineException e)
      {
        handleProxyError(e);
        return false;
      }

      switch (status)
      {
      case 103:
        sendRequest(false);
        return false;
      case 104:
        sendResponse();
        return false;
      }
      
      // pending relay
      this.status = status;
      return true;
    }
    
    // Without request filters the request is written at once and no thread is needed.
    sendRequest(false);
    return false;
  }

  // only called if doRequest returned true
  public void run()
  {
    try {
      setLoggerContext();
      // Resume runs outside the monitor so a blocking filter does not keep abort or response
      // handling waiting; only the send step that follows takes the lock.
      int status = GWUtils.getHttpProxyletEngine().resume(req,this.status);
      switch (status)
      {
      case 103:
        synchronized(this) { sendRequest(false); }
        break;
      case 104:
        synchronized(this) { sendResponse(); }
        break;
      }
    } catch (ProxyletEngineException e)
    {
      // An abort during the resumed filters is reported as an InterruptedException rather than the
      // engine exception.
      if (isAborted())
        handleProxyError(new InterruptedException("operation aborted"));
      else
        handleProxyError(e);
    }
  }

  public int getRequestId() {
    return reqid;
  }

  /**
   * Only raises the flag; the command notices it the next time it sends, receives or delivers, and
   * then reports the interruption to the handler.
   */
  public void abort() {
    synchronized (this) {
      aborted = true;
    }
  }

  public int getSessionId() { return clientSid; }

  // handle a response from remote host
  public synchronized void handleProxyResponse() {
    try {
      setLoggerContext();

      if (isAborted()) {
        aborted(new InterruptedException("request interrupted"));
        return;
      }

      HttpResponseFacade rsp;
      PxInputStream in = muxSocket.getInputStream();
      rsp = (HttpResponseFacade) req.getResponse();
      
      switch (in.readResponse(rsp)) {
      case 0:
        // complete response - we consider to be done here
        break;
      case -1:
        throw new IOException("Socket id " + muxSocket.getClientSockId() + " closed ");
      default:
        // no new data...
        return;
      }
      
      // We need to reset the input stream if a response
      // with status 100 or 101 must be ignored
      if (rsp.getProlog().getStatus() == 100 ||
          rsp.getProlog().getStatus() == 101) {
        
        if (Traces.http.isEnabled(7))
          Traces.http.logDebug("Ignoring http response with status="+
                               rsp.getProlog().getStatus());
        
        // Resets status, headers and body
        rsp.getProlog().setStatus(-1);
        // Clearing the interim response and re-initialising the stream lets the final response
        // that follows on the same socket be parsed into the same object.
        rsp.removeHeaders();
        rsp.clearContent();

        // Reset the input stream to read the next response.
        in.init();
        return;
      }
      
      if (!Traces.http.isEnabled(7))
      {
        if (Traces.http.isEnabled(6))
          Traces.http.logInfo("Http Response:\n" +
                              rsp.toString(true,true,true));
        else if (Traces.http.isEnabled(5))
          Traces.http.logNotice("Http Response:\n" +
                                rsp.toString(false,false,true));
      }

      // The socket is released before the response filters run, kept for reuse when the response
      // allows keep-alive, so a redirect can take a new socket.
      closeMuxSocket(rsp.keepAlive(true), false);

      // The size and status recorded here are taken before the response filters can change the
      // body or status.
      int origSize = rsp.getBody().getSize();
      rsp.setAttribute(PxletClientConstants.RSPATTR_ORIG_SIZE, new Integer(origSize));
      rsp.setAttribute(PxletClientConstants.RSPATTR_ORIG_STATUS, new Integer(rsp.getProlog().getStatus()));

      if (!applyRespFilters) {
        sendResponse();
        return;
      }
      
      final int res = GWUtils.getHttpProxyletEngine().handleResponse(rsp, false);
      switch (res)
      {
      case 103:
        sendRedirect();
        break;
      case 104:
        sendResponse();
        break;
      default:
        // Any status other than 103 or 104 means the response filters are pending, so the rest
        // runs on a pool thread and this method returns.
        Runnable r = new Runnable() {
            public void run() { asyncResponseWorker(res); }
        };
        GWUtils.getThreadPool().start(r);
      }
    }
    catch (Throwable e) {
      handleProxyError(e);
    }
  }

  /**
   * Closes the socket first; aborted closes it again, which does nothing because muxSocket is
   * already null.
   */
  public synchronized void handleProxyError(Throwable e) {
    closeMuxSocket(false, true);
    aborted(e);
  }

  /**
   * Resends on the socket already held; unlike a first send it takes no new socket and returns
   * without sending if none was allocated yet.
   */
  public synchronized void retransmit() {
    sendRequest(true);
  }
  
  public String getTracerContext() {
    try {
      // Any failure, such as a missing session, gives null instead of an exception.
      return req.getSession().getRemoteId();
    } catch (Throwable t) {
      return null;
    }
  }

  private void sendRequest(boolean retransmit) {
    boolean retrans = retransmit;

    if (!retrans)
      muxSocket = PxClientManager.getSocket(this);
    else if (muxSocket == null) {
      Traces.http.logDebug("Not Retransmiting GET beeing processed, not already sent ("+req.getId()+
                           "): " +req.getProlog().getURL());
      return;
    }
    
    if (isAborted()) {
      if (retrans)
        Traces.http.logDebug("Not Retransmiting aborted GET ("+req.getId()+
                             "): " +req.getProlog().getURL());
      aborted(new InterruptedException("request interrupted"));
      return;
    }

    if (retrans)
      Traces.http.logDebug("Retransmiting GET ("+req.getId()+
                           "): " +req.getProlog().getURL());
    
    try {
    
      // A next hop is sent only when a filter changed it; "next_hop_default" sends nothing and
      // "next_hop_direct" is sent as "direct".
      if (req.nextHopModified()) {
        String nh = req.getNextHop();
        if (!nh.equals("next_hop_default")) {
          if (nh.equals("next_hop_direct"))
            nh = "direct";
          muxSocket.sendNextHop(nh, req.getTimeout());
        }
      }
      
      // The request always asks for keep-alive so the socket can be released for reuse after the
      // response.
      req.setHeader("Connection", "Keep-Alive");
      
      // Full request dumps are written only when level 7 is off: level 6 logs the complete
      // message, otherwise level 5 a shorter form.
      if (!Traces.http.isEnabled(7))
      {
        if (Traces.http.isEnabled(6))
          Traces.http.logInfo("Http Request:\n" +
                              req.toString(true,true,true));
        else if (Traces.http.isEnabled(5))
          Traces.http.logNotice("Http Request:\n" +
                                req.toString(false,false,true));
      }
      
      req.writeTo(muxSocket.getOutputStream(),true);
    }
    catch (IOException e) {
      handleProxyError(e);
    }
  }

  /**
   * Reports the interruption if the command was aborted, else hands the response to the handler;
   * either way the command leaves the client's pending table.
   */
  private void sendResponse() {
    
    if (isAborted()) {
      aborted(new InterruptedException("request interrupted"));
    }
    else
      handler.handleHttpResponse(req.getResponse());

    client.commandDone(this);
  }

  private void sendRedirect() {

    if (isAborted()) {
      aborted(new InterruptedException("request interrupted"));
      return;
    }

    // Must come before client.send: the new Command uses the same request id as its key, so
    // removing this entry afterwards would drop the new one from the pending table.
    client.commandDone(this);

    // cleanup response
    HttpResponseFacade rsp = (HttpResponseFacade) req.getResponse();
    rsp.removeHeaders();
    rsp.clearContent();
    // Resetting headers, body and proxylet state lets the same response object receive the next
    // reply; the resend then runs response filters only.
    rsp.initProxyletState();
    
    client.send(req, handler, false, true);
  }

  /**
   * keepAlive tells PxClientManager whether the socket may be reused; realClose closes it with
   * code 3 before the release, and close failures are only logged.
   */
  private void closeMuxSocket(boolean keepAlive, boolean realClose) {
    if (muxSocket != null) {
      
      if (realClose)
        try {
          muxSocket.close(3);
        } catch (IOException e) { Traces.http.logWarn("failed to close nx http proxy socket", e); }
      
      try {
        PxClientManager.releaseSocket(muxSocket, keepAlive);
      } catch (IOException e) { Traces.http.logWarn("failed to close nx http proxy socket", e); }
      
      muxSocket = null;
    }
  }

  /**
   * Runs on a pool thread after the response filters went pending; a resumed status of 103 resends
   * the request and any other status delivers the response.
   */
  private void asyncResponseWorker(int res)
  {
    try
    {
      setLoggerContext();
	  
      HttpResponseFacade response = (HttpResponseFacade)(req.getResponse());
      int resp = GWUtils.getHttpProxyletEngine().resume(response, res);
      if (resp == 103)
        synchronized(this) { sendRedirect(); }
      else
        synchronized(this) { sendResponse(); }
    } catch (ProxyletEngineException e)  {
      handleProxyError(e);
    }
  }

  private boolean isAborted() {
    synchronized (this) { return aborted; }
  }

  /**
   * Marks the request aborted, reports the cause to the handler, drops the command from the
   * pending table and closes the socket for real.
   */
  private void aborted(Throwable cause) {
    req.aborted();
    handler.handleHttpError(req, cause);
    client.commandDone(this);
    closeMuxSocket(false, true);
  }

  private void setLoggerContext() {
    TracerManager.setContext(req.getSession().getRemoteId());
  }
}
