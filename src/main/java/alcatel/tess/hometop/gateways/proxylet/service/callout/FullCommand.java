/*
 * Drives one proxied HTTP exchange on a client connection through a numbered state machine.
 * Request bytes fed into the client socket's input are parsed, passed to the proxylet engine and
 * written to the client socket's output, while response bytes fed into the server socket's input
 * go through the engine and out to the server socket's output. The engine's return codes decide
 * whether a message is streamed, buffered, answered locally, redirected or resumed on a pool
 * thread, and a complete request may first wait for an asynchronous DNS lookup whose result is
 * cached as a request attribute. Public handlers are synchronized; while a pool thread owns the
 * command (threadAlive), they only record events such as closes, which the thread's loop acts on
 * under the same lock. The nested Factory pools released commands for reuse.
 */
package alcatel.tess.hometop.gateways.proxylet.service.callout;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageManager;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxInputStream;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Traces;

import cn.com.norverio.wapgw.pxlets.stat.LogObject;

import com.caltarex.proxylet.dns.DNSClientFactory;
import com.caltarex.proxylet.dns.DnsResponseHandler;

import java.io.IOException;

/**
 * States below 101 belong to the request side and states from 101 up belong to the response side;
 * checkThreadExit and run rely on that split to pick which socket's input keeps a pool thread
 * busy. State 1 makes the next request bytes create a new request, unless an early response is
 * still pending.
 */
public class FullCommand extends Command implements Runnable, DnsResponseHandler {

  // internal use only
  private final static int ST_RESUME_REDIRECT = 150;
  // early response constants
  private final static int EARLY_RESP_NONE = 0;
  /**
   * Set when a response starts while the request is in state 4; the rest of the request body is
   * then discarded through handleIgnorableRequest.
   */
  private final static int EARLY_RESP_REDIRECT_REQ = 1;
  /**
   * Set when a response starts while the request body is still streaming (state 3); further
   * request bytes keep going to handleBodyRequest until the body ends.
   */
  private final static int EARLY_RESP_WAITING_BODY_REQ = 2;

  /**
   * Current exchange, created in handleNewRequest from state 1 and cleared by
   * Factory.releaseCommand; run stops looping once either message is null.
   */
  private HttpRequestFacade request;
  private HttpResponseFacade response;
  /**
   * Both sockets are made once per instance and kept across pooling; init re-initialises them on
   * reuse.
   */
  private PxSocket clientSocket;
  private PxSocket serverSocket;
  // code passed to engine.resume when the thread continues
  private int resumeCode;
  // resources keep state
  private boolean reqNeedsThread;
  /**
   * When set, the next data on that side is processed on a pool thread instead of the caller's
   * thread; the 105 to 107 header codes set it, and it is cleared as that side completes or is
   * answered locally.
   */
  private boolean respNeedsThread;
  /**
   * Close events that arrive while a pool thread is running are only recorded in these flags and
   * acted on by checkThreadExit.
   */
  private boolean clientClosed;
  private boolean serverClosed;
  /**
   * Makes close run at most once, and makes most handlers return early once set.
   */
  private boolean closedPerformed;
  /**
   * Set at the start of an in-thread redirect; serverClose then does nothing, because redirect
   * sends its own server close when the engine answers 104.
   */
  private boolean redirected;
  /**
   * A response-passed event is held here until the command reaches state 101 (see
   * respWentThrough).
   */
  private boolean respPassed;
  private int earlyResponse = EARLY_RESP_NONE;
  // time of the last client request activity
  private long lastAccessTime;
  // host of the pending async DNS query
  private String asynReqHost;

  /**
   * Only the factory constructs instances; the first init creates the sockets.
   */
  private FullCommand(int clientSockId, Client client) {
    init(clientSockId, client, true);
  }

  /**
   * first is true only from the constructor. On reuse every flag is reset so nothing carries over
   * from the previous connection; asynReqHost, request and response are cleared by
   * Factory.releaseCommand rather than here.
   */
  private void init(int clientSockId, Client client, boolean first) {
    super.init(clientSockId, 1, client);

    if (first) {
      clientSocket = client.makeSocket(clientSockId, 33);
      serverSocket = client.makeSocket(clientSockId, 65);
    } else {
      respNeedsThread = false;
      reqNeedsThread = false;
      respPassed = false;
      redirected = false;
      closedPerformed = false;
      serverClosed = false;
      clientClosed = false;
      earlyResponse = EARLY_RESP_NONE;
      initSocket(clientSocket);
      initSocket(serverSocket);
    }
  }

  @Override
  public void fillsRequestInput(byte[] insert, int offset, int len) {
    // Input is dropped while a close acknowledgement is pending. Bytes are appended with the
    // end-of-input flag false; in this class only serverClose passes true.
    if (pendingAck)
      return;
    clientSocket.getInputStream().fillsInput(insert, offset, len, false);
  }

  @Override
  public void fillsResponseInput(byte[] insert, int offset, int len) {
    if (pendingAck)
      return;
    serverSocket.getInputStream().fillsInput(insert, offset, len, false);
  }

  @Override
  public void handleAck(int ack) {
    // Any acknowledgement, whatever its value, hands the command back to the client to be closed.
    client.closeCommand(this);
  }

  @Override
  public synchronized void handleClientClose() {
    // If a pool thread owns the command, the close is only recorded, and checkThreadExit calls
    // close after the thread's current step.
    clientClosed = true;
    if (threadAlive)
      return;
    close();
  }

  @Override
  public synchronized void handleServerClose() {
    // Recorded only while a thread runs; otherwise serverClose(true) may itself hand the remaining
    // response to a pool thread.
    serverClosed = true;
    if (threadAlive)
      return;
    serverClose(true);
  }

  /**
   * Finishes the response side after the server connection ends. save is true on the caller's
   * thread and false from checkThreadExit on the pool thread. With true, handleResponse may start
   * a thread and return here, leaving serverClosed set so that the thread calls this again with
   * false. If parsing leads to a redirect, the redirect path owns the rest of the exchange.
   */
  private void serverClose(boolean save) {
    if (redirected)
      return;
    PxInputStream inStream = serverSocket.getInputStream();
    // Unparsed or still expected input is completed with an end-of-input marker, so the parser can
    // finish or report the close before the server close is forwarded.
    if (inStream.hasAvailableInput() || inStream.needsInput()) {
      inStream.fillsInput(null, 0, 0, true);
      if (save) {
        handleResponse();
        if (threadAlive)
          return;
      } else {
        handleResponse(true);
      }
      if (redirected)
        return;
    }
    if (closedPerformed) {
      // the command is already closed: only record the server failure
      LogObject.setExtendStatusCode(request, LogObject.LOG_STATUS_CODE_SERVER_FAILED);
    } else
      client.sendServerClose(this);
  }

  /**
   * Sends a timeout close or a close ack unless one is already awaited, then aborts and releases a
   * request this command still holds.
   */
  @Override
  protected void close() {
    if (closedPerformed)
      return;

    if (!pendingAck) {
      if (timeout)
        client.sendTimeoutClose(this);
      else
        client.sendClientCloseAck(this);
    }
    // The paths in this class that set states 1, 5 and 105 have already released the request, and
    // in 104 the redirect path handles it, so only other states abort and release here. Below
    // state 3 the request was still being parsed, so the log marks it corrupt.
    if (state != 1 && state != 5 && state != 104 && state != 105) {
      if (state < 3) {
        LogObject.setExtendStatusCode(request, LogObject.LOG_STATUS_CODE_CLIENT_MESSAGE_CURRUPT);
      }
      // cancel current request
      request.aborted();
      // let engine release the request
      HttpMessageManager.releaseRequest(request);
    }
    respNeedsThread = false;
    reqNeedsThread = false;
    closedPerformed = true;
  }

  @Override
  public synchronized void handleRespWentThrough() {
    // Deferred while a thread runs; checkThreadExit handles it after the current step.
    respPassed = true;
    if (threadAlive)
      return;
    respWentThrough();
  }

  /**
   * Acts only in state 101, which is reached once the request is fully forwarded. In any other
   * state respPassed stays set and is retried by handleRequest or checkThreadExit. It resets the
   * command to state 1 and releases the request so the connection can carry the next one.
   */
  private void respWentThrough() {
    if (state != 101)
      return;
    respPassed = false;
    state = 1;
    respNeedsThread = false;
    reqNeedsThread = false;
    client.requestDone(this);
    HttpMessageManager.releaseRequest(request);
  }

  @Override
  public synchronized void handleRequest() {
    // Recorded even when a thread is busy; handleBufferedResponse measures how long the client has
    // waited from this time.
    lastAccessTime = System.currentTimeMillis();
    if (threadAlive)
      return;
    if (!clientSocket.getInputStream().hasAvailableInput())
      return;
    // reqNeedsThread routes the work to the pool, where run calls handleRequest(true) in a loop.
    // Otherwise the caller's thread does the work, and a response that already passed is handled
    // right after.
    if (reqNeedsThread) {
      threadAlive = true;
      try {
        PxServer.getThreadPool().start(this);
      } catch (Exception ex) {
        handleException(ex, true);
      }
    } else {
      handleRequest(false);
      if (respPassed)
        respWentThrough();

    }
  }

  /**
   * Dispatches buffered client input on state. Unlisted states, and response states with no early
   * response pending, fall through to the illegal-state error at the end.
   */
  private void handleRequest(boolean inThread) {
    if (pendingAck || closedPerformed)
      return;
    switch (state) {
      case 1:
        // An early response already finished and returned the command to state 1 while request
        // body bytes were still arriving; those bytes must not be parsed as a new request.
        if (earlyResponse != EARLY_RESP_NONE) {
          switch (earlyResponse) {
            case EARLY_RESP_REDIRECT_REQ:
              handleIgnorableRequest();
              return;
            case EARLY_RESP_WAITING_BODY_REQ:
              handleBodyRequest();
              return;
          }
        }
        // A new exchange starts: the request is taken from the client and tagged with the
        // connection sequence, and the response object comes from the request.
        request = client.makeRequest();
        request.setAttribute("ConnectionSeq", new Integer(client.getConnectionSeq(clientSockId)));
        response = (HttpResponseFacade) request.getResponse();
        handleNewRequest(inThread);
        return;
      case 2:
        handleNewRequest(inThread);
        return;
      case 3:
        handleBodyRequest();
        return;
      case 4:
      case 5:
        handleIgnorableRequest();
        return;
      case 6:
        handleBufferedRequest(inThread);
        return;
      case 102:
      case 103:
      case 105:
      // The request side has already handed over to the response while its body is still arriving,
      // so the leftover bytes follow earlyResponse.
      case 106:
        // request data arriving while the response is in an intermediate state
        switch (earlyResponse) {
          case EARLY_RESP_REDIRECT_REQ:
            handleIgnorableRequest();
            return;
          case EARLY_RESP_WAITING_BODY_REQ:
            handleBodyRequest();
            return;
        }
    }
    handleException(new IllegalStateException("Illegal State for Request: " + state), true);
  }

  /**
   * readRequest returns -1 on close and 1 to wait in state 2 for more input. It returns 2 when the
   * headers are read but the body is pending, and 0 when the whole request is read.
   */
  private void handleNewRequest(boolean inThread) {
    try {
      if (pendingAck || closedPerformed)
        return;
      boolean done = false;
      switch (clientSocket.getInputStream().readRequest(request)) {
        case -1:
          handleException(new IllegalStateException("Unexpected CLOSE while processing request"), true);
          LogObject.setExtendStatusCode(request, LogObject.LOG_STATUS_CODE_CLIENT_ABORT);
          return;
        case 0:
          done = true;
          break;
        case 1:
          state = 2;
          return;
        case 2:
          done = false;
          break;
      }
      // The flags are rechecked after reading, so a close recorded during the read stops the
      // request before client.init and the engine see it.
      if (pendingAck || closedPerformed)
        return;
      // A refusal is thrown and reported through handleInternalException by the outer catch.
      if (!client.init(request)) {
        throw new IllegalStateException("Request refused by the Proxylet Engine");
      }
      // With only the headers read, buffReq keeps state 2 so the request is read again until it is
      // complete; otherwise the engine sees the headers first.
      if (done) {
        // Start DNS resolution
        String host = request.getProlog().getURL().getHost();
        try {
          // A cached lookup, including the empty array stored for a null DNS answer, skips the
          // query. While a query is pending the method returns and handleDnsResponse continues the
          // request; if the query is not pending or fails, processing goes on at once.
          String[] dnsResult = (String[]) request.getAttribute("dns.result." + host);
          if (null == dnsResult) {
            // sending DNS query
            boolean pending = DNSClientFactory.newDNSClient().getHostByNameAsync(host, this);
            if (pending) {
              asynReqHost = host;
              Traces.def.logInfo("Async DNS query has been sent for domain: " + host);
              return;
            }
          } else {
            Traces.def.logInfo("DNS result for domain: " + host + " is :" + dnsResult[0]);
          }
        } catch (Throwable e) {
          Traces.def.logWarn("Exception while async DNS query: " + e.toString());
          e.printStackTrace();
        }
        // End DNS resolution
        processRequest(engine.handleRequest(request, inThread));
      } else {
        // only the headers have been read
        if (buffReq)
          state = 2;
        else
          processRequestHeaders(engine.handleHeaders(request, inThread));
      }
    } catch (Throwable th) {
      handleInternalException(th, true);
    }
  }

  /**
   * Streams the request body in chunks. A partial read (2) is forwarded only when waitForMoreBody
   * says enough has gathered, and the engine is called only if proxylets are attached. At the end
   * of the body the command moves to state 101 to await the response. If an early response is
   * already under way, it only clears earlyResponse so the request side stops claiming input.
   */
  private void handleBodyRequest() {
    try {
      boolean body = false;
      switch (clientSocket.getInputStream().readRequest(request)) {
        case 1:
          handleException(new IllegalStateException("Unexpected state while parsing request"), true);
          return;
        case -1:
          handleException(new IllegalStateException("Unexpected CLOSE while processing request"), true);
          LogObject.setExtendStatusCode(request, LogObject.LOG_STATUS_CODE_CLIENT_ABORT);
          return;
        case 0:
          body = true;
          break;
        case 2:
          if (waitForMoreBody(request.getSize(), clientSocket.getInputStream().getRemainingBytes()))
            return;
      }

      if (request.getProxyletsSize() > 0)
        engine.handleBody(request, body, true);
      if (body) {
        if (earlyResponse == EARLY_RESP_NONE)
          state = 101;
        else
          earlyResponse = EARLY_RESP_NONE;
        reqNeedsThread = false;
      }
      request.writeBodyTo(clientSocket.getOutputStream(), body);
      request.clearContent();
    } catch (Throwable th) {
      handleException(th, true);
    }
  }

  /**
   * flushRequestBody returns false while body bytes remain to discard, which leaves the state
   * unchanged so later input comes back here. Once drained, state 4 (request already written
   * whole) waits for the response in 101, state 5 (answered locally) returns to 1, and the
   * early-response case only clears earlyResponse.
   */
  private void handleIgnorableRequest() {
    try {
      if (!clientSocket.getInputStream().flushRequestBody())
        return;
      switch (state) {
        case 4:
          state = 101;
          return;
        case 5:
          state = 1;
          return;
        default:
          earlyResponse = EARLY_RESP_NONE;
      }
    } catch (Throwable th) {
      handleException(th, true);
    }
  }

  /**
   * Used in state 6, where the engine asked to buffer the whole request. The DNS check runs on
   * every call but sends a query only while no result is cached. While the query is pending, input
   * is left unread and handleDnsResponse calls this again. Lookup errors are ignored, so the
   * request proceeds without a cached result. A partial read (2) waits, and a complete one gives
   * the full body to the engine.
   */
  private void handleBufferedRequest(boolean inThread) {
    try {
      String host = request.getProlog().getURL().getHost();
      try {
        String[] dnsResult = (String[]) request.getAttribute("dns.result." + host);
        if (null == dnsResult) {
          // sending DNS query
          boolean pending = DNSClientFactory.newDNSClient().getHostByNameAsync(host, this);
          if (pending) {
            asynReqHost = host;
            Traces.def.logDebug("Async DNS query has been sent.");
            return;
          }
          Traces.def.logDebug("Async DNS does not required.");
        }
      } catch (Throwable e) {
      }
      // End DNS resolution
      if (pendingAck || closedPerformed)
        return;
      switch (clientSocket.getInputStream().readRequest(request)) {
        case -1:
          handleException(new IllegalStateException("Unexpected CLOSE while processing request"), true);
          return;
        case 1:
          handleException(new IllegalStateException("Unexpected state while parsing request"), true);
          return;
        case 2:
          return;
      }
      processRequest(engine.handleBody(request, true, inThread));
    } catch (Throwable th) {
      handleException(th, true);
    }
  }

  /**
   * Runs on the DNS client's callback. The result is cached on the current request under that
   * request's host, with an empty array standing for a null answer so the query is not repeated.
   * The request resumes only if the answer is for the host this command waits on. Otherwise it is
   * taken as left over from an earlier use of the pooled command, since asynReqHost is cleared on
   * release, and is only logged.
   */
  public synchronized void handleDnsResponse(String realQueriedHostName, String[] addresses, int status) {
    String host = null;
    try {
      if (null == request || closedPerformed || pendingAck) {
        Traces.def.logNotice("HTTP Request is canceled while Async DNS query");
        return;
      }
      host = request.getProlog().getURL().getHost();
    } catch (Throwable e) {
      handleInternalException(e, true);
      return;
    }
    if (null != addresses) {
      if (addresses.length > 0) {
        Traces.def.logDebug("Async DNS Response status: " + status + " , response " + addresses[0]);
      } else {
        Traces.def.logDebug("Async DNS Response status: " + status + " , response is null");
      }
      request.setAttribute("dns.result." + host, addresses);
    } else {
      Traces.def.logDebug("Async DNS null Response, status: " + status);
      request.setAttribute("dns.result." + host, new String[] {});
    }
    if ((null != asynReqHost) && asynReqHost.equals(realQueriedHostName)) {
      asynReqHost = null;
      // State 6 re-enters the buffered path, which now finds the cached result and reads the body;
      // other states already hold a complete request and go straight to the engine.
      if (state == 6)
        handleBufferedRequest(false);
      else {
        try {
          processRequest(engine.handleRequest(request, false));
        } catch (Throwable e) {
          handleInternalException(e, true);
        }
      }
    } else {
      if (Traces.def.isEnabled(5)) {
        Traces.def.logNotice("FullCommand reused,old Async DNS Response:" + realQueriedHostName);
      }
    }
  }

  /**
   * Acts on the engine's code for a complete request. 103 forwards the request and waits for the
   * response in 101. 106 and 107 defer to a pool thread, which calls engine.resume in state 8 and
   * comes back here. 104 writes the response locally without forwarding the request. Other codes
   * leave the state unchanged.
   */
  private void processRequest(int code) throws Exception {
    switch (code) {
      case 103:
        state = 101;
        reqNeedsThread = false;
        checkNextHop(request);
        try {
          // A write failure is reported without rethrowing, and the content is still cleared
          // afterwards.
          request.writeTo(clientSocket.getOutputStream(), request.getProxyMode());
        } catch (Exception e) {
          handleInternalException(new IllegalStateException("A problem occurred while processing the request: "),
              false);
        }
        request.clearContent();
        return;
      case 106:
      case 107:
        state = 8;
        resumeCode = code;
        // Flush the resources
        threadAlive = true;
        PxServer.getThreadPool().start(this);
        return;
      case 104:
        state = 1;
        reqNeedsThread = false;
        respond();
    }
  }

  /**
   * Acts on the engine's code after only the headers were read. 100 streams, writing the headers
   * now and the body in chunks in state 3. 101 buffers the body in state 6. 104 answers locally
   * and discards the rest of the body in state 5. 103 writes the request and discards later body
   * bytes in state 4. 105 to 107 resume on a pool thread in state 7, and later request data is
   * also handled in a thread.
   */
  private void processRequestHeaders(int code) throws Exception {
    switch (code) {
      case 100:
        state = 3;
        checkNextHop(request);
        request.writeHeadersTo(clientSocket.getOutputStream(), request.getProxyMode());
        // Body bytes that came with the headers are forwarded at once unless waitForMoreBody asks
        // to gather more; the false flag marks them as not the end of the body.
        if (!waitForMoreBody(request.getSize(), clientSocket.getInputStream().getRemainingBytes())) {
          engine.handleBody(request, false, true);
          request.writeBodyTo(clientSocket.getOutputStream(), false);
          request.clearContent();
        }
        return;
      case 101:
        state = 6;
        return;
      case 104:
        state = 5;
        reqNeedsThread = false;
        respond();
        return;
      case 105:
      case 106:
      case 107:
        state = 7;
        resumeCode = code;
        // Flush the resources
        threadAlive = true;
        reqNeedsThread = true;
        PxServer.getThreadPool().start(this);
        return;
      case 103:
        state = 4;
        reqNeedsThread = false;
        checkNextHop(request);
        request.writeTo(clientSocket.getOutputStream(), request.getProxyMode());
        request.clearContent();
        return;
    }
  }

  /**
   * Copies the request's Connection header to the response when the response has none.
   */
  static void setConnectionKeepAlive(HttpRequestFacade httpReq, HttpResponseFacade httpResp) {
    // Example: an HTTP/1.1 request with Connection: close gives the response Connection: close,
    // while Keep-Alive or no header adds nothing. An HTTP/1.0 request with no header gets Close,
    // and otherwise its own value.
    if (null != httpResp.getHeader("Connection"))
      return;
    // set the keep-alive between server and client
    String connection = httpReq.getHeader("Connection");
    if (httpReq.getProtocol().equals("HTTP/1.1")) {
      // keep-alive is the default on HTTP 1.1
      if (null != connection && !"Keep-Alive".equalsIgnoreCase(connection)) {
        httpResp.setHeader("Connection", connection);
      }
    } else if (null == connection)
      httpResp.setHeader("Connection", "Close");
    else
      httpResp.setHeader("Connection", connection);
  }

  /**
   * Sends the locally built response, ends the exchange on the client side and releases the
   * request. The callers move to state 1 or 5, so close later skips a second release.
   */
  private void respond() throws IOException {
    setConnectionKeepAlive(request, response);
    response.writeTo(serverSocket.getOutputStream(), true);
    client.requestDone(this);
    HttpMessageManager.releaseRequest(request);
  }

  @Override
  public synchronized void handleResponse() {
    if (threadAlive)
      return;
    // Without new input the call is ignored, unless the server has closed, in which case the
    // pending end of input must still be parsed.
    if (!serverSocket.getInputStream().hasAvailableInput() && !serverClosed)
      return;
    // respNeedsThread moves the work to the pool, where run loops on handleResponse(true).
    if (respNeedsThread) {
      threadAlive = true;
      try {
        PxServer.getThreadPool().start(this);
      } catch (Exception ex) {
        handleException(ex, false);
      }
    } else
      handleResponse(false);
  }

  private void handleResponse(boolean inThread) {
    if (pendingAck) {
      return;
    }
    if (response == null || response.getRequest() == null) {
      handleInternalException(
          new IllegalStateException("Illegal State for Response, the response is null or the request is null: "
              + response),
          false);
    }
    switch (state) {
      case 4:
      case 3:
        // States 3 and 4 mean the response starts before the request body is finished.
        // earlyResponse records how the remaining request bytes will be handled, and the case
        // falls through to parse the response.
        earlyResponse = (state == 3 ? EARLY_RESP_WAITING_BODY_REQ : EARLY_RESP_REDIRECT_REQ);
      case 101:
      case 102:
        handleNewResponse(inThread);
        return;
      case 103:
        handleBodyResponse();
        return;
      case 105:
        handleIgnorableResponse();
        return;
      case 106:
        handleBufferedResponse(inThread);
        return;
    }
    handleInternalException(new IllegalStateException("Illegal State for Response: " + state), false);
  }

  private void handleNewResponse(boolean inThread) {
    try {
      // Uses the same return codes as the request side. 1, and with buffResp a headers-only read,
      // keep state 102 so parsing resumes on more input. 0 passes the complete message to
      // processResponse, and 2 lets the engine see the headers first.
      boolean done = false;
      switch (serverSocket.getInputStream().readResponse(response)) {
        case -1:
          handleException(new IllegalStateException("Unexpected CLOSE while processing response"), false);
          LogObject.setExtendStatusCode(request, LogObject.LOG_STATUS_CODE_SERVER_FAILED);
          return;
        case 0:
          done = true;
        case 2:
          break;
        case 1:
          state = 102;
          return;
      }

      if (done) {
        processResponse(engine.handleResponse(response, inThread), inThread);
      } else {
        if (buffResp)
          state = 102;
        else
          processResponseHeaders(engine.handleHeaders(response, inThread), inThread);
      }
    } catch (Throwable th) {
      LogObject.setExtendStatusCode(request, LogObject.LOG_STATUS_CODE_SERVER_FAILED);
      handleInternalException(th, false);
    }
  }

  /**
   * Streams the response body; a partial chunk waits until waitForMoreBody allows it. On the final
   * chunk the command returns to state 1 and the request is released after the write; otherwise
   * the chunk's content is cleared and streaming continues in state 103.
   */
  private void handleBodyResponse() {
    try {
      boolean body = false;
      switch (serverSocket.getInputStream().readResponse(response)) {
        case 1:
          handleException(new IllegalStateException("Unexpected state while parsing response"), false);
          return;
        case -1:
          LogObject.setExtendStatusCode(request, LogObject.LOG_STATUS_CODE_SERVER_FAILED);
          handleException(new IllegalStateException("Unexpected CLOSE while processing response"), false);
          return;
        case 0:
          body = true;
          break;
        case 2:
          if (waitForMoreBody(response.getSize(), serverSocket.getInputStream().getRemainingBytes()))
            return;
      }

      if (response.getProxyletsSize() > 0)
        engine.handleBody(response, body, true);
      if (body) {
        state = 1;
        respNeedsThread = false;
      }
      response.writeBodyTo(serverSocket.getOutputStream(), body);
      if (body) {
        // Release the resources
        client.requestDone(this);
        HttpMessageManager.releaseRequest(request);
      } else
        response.clearContent();
    } catch (Throwable th) {
      handleException(th, false);
    }
  }

  /**
   * Used in state 105, after a local answer was already written. Server body bytes are discarded
   * until flushResponseBody reports the end, then the command returns to state 1.
   */
  private void handleIgnorableResponse() {
    try {
      if (!serverSocket.getInputStream().flushResponseBody())
        return;
      state = 1;
    } catch (Throwable th) {
      handleException(th, false);
    }
  }

  /**
   * Buffers the whole response in state 106, and a complete read goes to the engine at once. A
   * partial read normally keeps buffering. If the client has waited longer than a configured
   * timeout since its last request activity, the timeout header is set and the partial body goes
   * to the engine with the same true flag a complete read uses. lastAccessTime is then reset, so
   * the next early hand-off comes one timeout later.
   */
  private void handleBufferedResponse(boolean inThread) {
    try {
      switch (serverSocket.getInputStream().readResponse(response)) {
        case -1:
          handleException(new IllegalStateException("Unexpected CLOSE while processing response"), false);
          return;
        case 1:
          handleException(new IllegalStateException("Unexpected state while parsing response"), false);
          return;
        case 2:
          // partial body: pass it on early if the client has waited too long
          long currentTime = System.currentTimeMillis();
          Traces.pxlet.logDebug("toolbar content-type check:"
              + GWUtils.isToolbarContentType(response.getContentType()));
          Traces.pxlet.logDebug("client waiting time:" + (currentTime - lastAccessTime));
          String transferencoding = response.getHeaders().getHeader("Transfer-Encoding");
          Traces.pxlet.logDebug("handleBufferedResponse check Transfer-Encoding:" + transferencoding);
          // Example: with a chunked toolbar response, a toolbar timeout of 30000 ms and last
          // activity 31 s ago, the header is set and the case falls through to the engine call; a
          // toolbar timeout of 0 disables this check.
          if (transferencoding != null && transferencoding.equalsIgnoreCase("chunked")
              && GWUtils.isToolbarContentType(response.getContentType())
              && GWUtils.getToolbarClientTimeout() != 0
              && (currentTime - lastAccessTime) > GWUtils.getToolbarClientTimeout()) {
            Traces.pxlet.logDebug("Request timeout of toolbar, waiting seconds: "
                + ((currentTime - lastAccessTime) / 1000));
            lastAccessTime = System.currentTimeMillis();
            response.setHeader(GWUtils.getLargeFileClientTimeoutHeader(), "true");
          } else {
            // Otherwise the large-file timeout applies, but only to large-file content types. A
            // content-type mismatch keeps buffering, and so does a wait that is not yet long
            // enough.
            if ((GWUtils.getLargeFileClientTimeout() != 0)
                && (currentTime - lastAccessTime) > GWUtils.getLargeFileClientTimeout()) {
              Traces.def.logDebug("Request timeout on lastAccess: " + lastAccessTime + ", now : " + currentTime);
              // check content type here
              if (!GWUtils.isLargeFileContentType(response.getContentType())) {
                Traces.def.logDebug("Content Type is mismatch for Large File download: " + response.getContentType()
                    + ", skip to normal flow.");
                return;
              }
              lastAccessTime = System.currentTimeMillis();
              response.setHeader(GWUtils.getLargeFileClientTimeoutHeader(), "true");

              Traces.def.logDebug("Add timeout header for skipping BufferedHttpResponseProxylet \""
                  + GWUtils.getLargeFileClientTimeoutHeader() + " : true\"");
              break;
            } else {
              return;
            }
          }
        default:
          break;
      }
      processResponse(engine.handleBody(response, true, inThread), inThread);
    } catch (IOException e) {
      LogObject.setExtendStatusCode(request, LogObject.LOG_STATUS_CODE_SERVER_FAILED);
      handleInternalException(e, false);
    } catch (Throwable ta) {
      // Clearing the buffered content first releases it before the diagnostic string is built.
      if (ta instanceof OutOfMemoryError && null != request && null != response) {
        response.clearContent();
        String msg = "Agent does not have enought memory to process Request: " + request.toString(true, false)
            + "\nResponse:  " + response.toString(true, false) + "\n";
        Traces.def.logErr(msg);
      }
      handleException(ta, false);
    }
  }

  /**
   * Acts on the engine's code for a complete response. 103 redirects in state 104, and 106 and 107
   * resume on a pool thread in state 108. 104 writes the whole response and ends the exchange. 108
   * writes the headers and the body read so far, then continues streaming in state 103.
   */
  private void processResponse(int code, boolean inThread) throws Exception {
    switch (code) {
      case 103:
        state = 104;
        respNeedsThread = false;
        redirect(inThread);
        return;
      case 106:
      case 107:
        state = 108;
        resumeCode = code;
        // Flush the resources
        threadAlive = true;
        PxServer.getThreadPool().start(this);
        return;
      case 104:
        state = 1;
        respNeedsThread = false;
        response.writeTo(serverSocket.getOutputStream(), true);
        client.requestDone(this);
        HttpMessageManager.releaseRequest(request);
        return;
      case 108:
        state = 103;
        response.writeHeadersTo(serverSocket.getOutputStream(), true);
        response.writeBodyTo(serverSocket.getOutputStream(), false);
        response.clearContent();
        return;
    }
  }

  /**
   * Handles the codes for a headers-only response. 100 streams in state 103, 101 buffers in 106,
   * and 103 redirects. 104 writes the response and discards the rest of the server body in state
   * 105. 105 to 107 resume in state 107 on a pool thread, and later response data is handled there
   * too.
   */
  private void processResponseHeaders(int code, boolean inThread) throws Exception {
    switch (code) {
      case 100:
        response.writeHeadersTo(serverSocket.getOutputStream(), true);
        state = 103;
        if (!waitForMoreBody(response.getSize(), serverSocket.getInputStream().getRemainingBytes())) {
          engine.handleBody(response, false, true);
          response.writeBodyTo(serverSocket.getOutputStream(), false);
          response.clearContent();
        }
        return;
      case 101:
        state = 106;
        return;
      case 103:
        state = 104;
        respNeedsThread = false;
        redirect(inThread);
        return;
      case 104:
        state = 105;
        respNeedsThread = false;
        response.writeTo(serverSocket.getOutputStream(), true);
        client.requestDone(this);
        HttpMessageManager.releaseRequest(request);
        return;
      case 105:
      case 106:
      case 107:
        state = 107;
        resumeCode = code;
        // Flush the resources
        threadAlive = true;
        respNeedsThread = true;
        PxServer.getThreadPool().start(this);
        return;
    }
  }

  /**
   * The redirect work itself runs only with inThread true. Called with false, it parks the command
   * in ST_RESUME_REDIRECT and starts a thread whose run loop calls back with true. On the thread
   * it clears the old response, lets RedirectClient redirect the request and asks the engine
   * again. Code 103 redirects once more, 104 writes the result and closes the server side, and any
   * other code sends nothing here.
   */
  private void redirect(boolean inThread) throws IOException {
    if (!inThread) {
      // will be recalled to process the resume in the thread
      state = ST_RESUME_REDIRECT;
      threadAlive = true;
      try {
        try {
          PxServer.getThreadPool().start(this);
        } catch (Exception ex) {
          handleException(ex, false);
        }
      } catch (Throwable ex) {
        // errors while scheduling the thread are ignored
      }
      return;
    }

    // process the redirection, the response has been set
    redirected = true;

    // remove previous response headers
    response.removeHeaders();
    // clear content
    response.clearContent();
    // clear proxylets states
    response.initProxyletState();

    RedirectClient redirectClient = new RedirectClient();
    try {
      redirectClient.redirect(request);
      switch (engine.handleResponse(response, true)) {
        case 103:
          // Each further 103 recurses, so a chain of redirects nests one call per hop.
          redirect(true);
          return;
        case 104:
          response.writeTo(serverSocket.getOutputStream(), true);
          client.requestDone(this);
          HttpMessageManager.releaseRequest(request);
          client.sendServerClose(this);
      }
    } catch (Throwable th) {
      handleException(th, false);
    }
  }

  /**
   * Returns true to keep gathering body bytes before a chunk is forwarded. got is the size the
   * message already holds and dataSize the stream's remaining bytes, where -1 means only got is
   * checked. Examples: got 1000 waits whatever dataSize is; got 5000 with dataSize 2000 waits; got
   * 5000 with dataSize 8000 or -1 forwards now.
   */
  private boolean waitForMoreBody(int got, int dataSize) {
    if (dataSize == -1)
      return (got < 4096);
    // not enough body read yet, wait for more data
    if (got < 4096)
      return true;
    // wait while the pending data is less than the buffer size
    return (dataSize < 4096);
  }

  /**
   * Called under the lock after each step of run; true means the thread stops and clears
   * threadAlive. Closes recorded meanwhile are handled here, with close taking priority over
   * server close, and a deferred response-passed event is retried. Otherwise the thread continues
   * only while the active side's input still holds data: both sockets during an early response,
   * the client socket in request states, and the server socket in response states.
   */
  private boolean checkThreadExit() {
    if (closedPerformed)
      return true;
    if (timeout || clientClosed) {
      close();
      return true;
    }
    if (serverClosed) {
      serverClose(false);
      return true;
    }
    if (respPassed)
      respWentThrough();
    if (earlyResponse != EARLY_RESP_NONE)
      return (!clientSocket.getInputStream().hasAvailableInput()
          && !serverSocket.getInputStream().hasAvailableInput());
    if (state < 101)
      return (!clientSocket.getInputStream().hasAvailableInput());
    return (!serverSocket.getInputStream().hasAvailableInput());
  }

  /**
   * Body of the pool thread. It re-dispatches on state until checkThreadExit says to stop, so
   * successive steps of one exchange may run in the same thread. Resume states 7, 8, 107 and 108
   * pass resumeCode to engine.resume and feed its result back into the matching code handler.
   */
  public void run() {
    if (timeout) {
      return;
    }
    // With no request or response there is nothing to run, so the thread gives up ownership and
    // reports the error.
    if (request == null || response == null || response.getRequest() == null) {
      threadAlive = false;
      handleInternalException(new IllegalStateException("Illegal State for FullCommand, the response is null or the request is null: "
                                + response),
                              false);
      return;
    }
    if (null != request) {
      request.setTraceContext();
    }
    try {
      // The loop also ends if Factory.releaseCommand clears these references meanwhile, which is
      // reported as an illegal state after the loop.
      while (request != null && response != null && response.getRequest() != null) {
        switch (state) {
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            try {
              // The resource keeps its state, just recall the handler
              handleRequest(true);
              synchronized (this) {
                if (checkThreadExit()) {
                  threadAlive = false;
                  return;
                }
              }
            } catch (Throwable th) {
              handleException(th, true);
              return;
            }
            break;
          case 7:
            try {
              this.processRequestHeaders(engine.resume(request, resumeCode));
              synchronized (this) {
                if (checkThreadExit()) {
                  threadAlive = false;
                  return;
                }
              }
            } catch (Throwable e) {
              handleException(e, true);
              return;
            }
            break;
          case 8:
            try {
              this.processRequest(engine.resume(request, resumeCode));
              synchronized (this) {
                if (checkThreadExit()) {
                  threadAlive = false;
                  return;
                }
              }
            } catch (Throwable e) {
              handleException(e, true);
              return;
            }
            break;
          case 101:
          case 102:
          case 103:
          case 104:
          case 105:
          case 106:
            try {
              handleResponse(true);
              synchronized (this) {
                if (checkThreadExit()) {
                  threadAlive = false;
                  return;
                }
              }
            } catch (Throwable e) {
              handleException(e, false);
              return;
            }
            break;
          case 107:
            try {
              this.processResponseHeaders(engine.resume(response, resumeCode), true);

              synchronized (this) {
                if (checkThreadExit()) {
                  threadAlive = false;
                  return;
                }
              }
            } catch (Throwable e) {
              handleException(e, false);
              return;
            }
            break;
          case 108:
            try {
              this.processResponse(engine.resume(response, resumeCode), true);
              synchronized (this) {
                if (checkThreadExit()) {
                  threadAlive = false;
                  return;
                }
              }
            } catch (Throwable e) {
              handleException(e, false);
              return;
            }
            break;
          // The redirect step ends the thread directly, without consulting checkThreadExit.
          case ST_RESUME_REDIRECT: // redirection
            try {
              state = 104;
              redirect(true);
              synchronized (this) {
                threadAlive = false;
                return;
              }
            } catch (Throwable e) {
              handleException(e, false);
              return;
            }
        }
      }
      threadAlive = false;
      handleInternalException(new IllegalStateException("Illegal State for FullCommand, the response is null or the request is null: "
                                + response),
                              false);
    } finally {
      // The trace context set at the start is removed on every exit path of the thread.
      TracerManager.removeContext();
    }
  }

  /**
   * Keeps a bounded stack of released commands so connections reuse instances and their sockets.
   * setSize must be called before makeCommand or releaseCommand, because both lock the array.
   */
  public static class Factory implements CommandFactory {
    FullCommand[] commands;
    int index;

    /**
     * Shrinking keeps only the first size pooled commands and drops the rest, while growing keeps
     * all of them. Example: with 5 pooled and size 3, index becomes 3 and entries 0 to 2 are
     * copied.
     */
    public void setSize(int size) {
      if (commands == null) {
        commands = new FullCommand[size];
        index = 0;
      } else {
        synchronized (commands) {
          if (size < index) {
            index = size;
          }
          FullCommand[] cmds = new FullCommand[size];
          System.arraycopy(commands, 0, cmds, 0, index);
          commands = cmds;
        }
      }
    }

    /**
     * Pops the most recently released command and clears its slot, or builds a new one when the
     * pool is empty. init runs outside the lock because the popped command is no longer reachable
     * through the array.
     */
    public Command makeCommand(int clientSockId, Client client) {
      FullCommand cmd = null;
      synchronized (commands) {
        if (index != 0) {
          cmd = commands[--index];
          commands[index] = null;
        }
      }
      if (cmd == null) {
        cmd = new FullCommand(clientSockId, client);
      } else
        cmd.init(clientSockId, client, false);
      return cmd;
    }

    /**
     * Clears the per-exchange references and resets both input streams so the next user does not
     * parse leftover bytes, then pushes the command if there is room; when the pool is full, the
     * command is not kept. Clearing asynReqHost makes handleDnsResponse ignore a late answer for
     * the old host.
     */
    public void releaseCommand(Command cmd) {
      FullCommand fullCmd = (FullCommand) cmd;
      fullCmd.asynReqHost = null;
      fullCmd.client = null;
      fullCmd.request = null;
      fullCmd.response = null;
      fullCmd.clientSocket.getInputStream().init();
      fullCmd.serverSocket.getInputStream().init();

      synchronized (commands) {
        if (index != commands.length)
          commands[index++] = fullCmd;
      }
    }
  }
}
