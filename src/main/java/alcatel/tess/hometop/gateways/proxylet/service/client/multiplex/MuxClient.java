/*
 * Represents one client session towards the server tier and implements HttpClient on top of
 * Command objects. makeHttpRequest creates requests bound to the session, send wraps each request
 * in a Command and starts it, and abort or close cancel pending commands. Whether filters may run
 * is decided once per session by the proxylet container in setSession. Pending commands sit in one
 * static table shared by all clients and keyed by request id, so close selects its own commands by
 * session id.
 */
package alcatel.tess.hometop.gateways.proxylet.service.client.multiplex;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClient;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientHandler;
import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageManager;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxClientManager;
import alcatel.tess.hometop.gateways.utils.IntHashtable;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpSession;

import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Utility class for managing an http session for making requests to the server tier.
 * It manages a list of Commands (i.e. a Command is a request), and has accessor
 * to the underlying HttpSession, used for running the http request filters.
 */
public class MuxClient implements HttpClient
{
  private HttpSessionFacade session;
  private boolean filtersCompliant;
  /**
   * Shared by every MuxClient; a command is added in send and removed by commandDone or
   * abort(int).
   */
  private static IntHashtable pendingCommands = new IntHashtable();

  public MuxClient(String remoteAddr, int sessionId) {
    HttpSessionFacade session = new HttpSessionFacade(remoteAddr);
    session.setId(sessionId);
    setSession(session);
  }
  
  // implement HttpClient
  public HttpRequest makeHttpRequest(int requestId) {
    HttpRequestFacade request;
    // Request creation is serialised per session, since several threads may create requests for
    // one session.
    synchronized (session) {
      request = HttpMessageManager.makeRequest(session, requestId);
    }
    if (filtersCompliant) {
      GWUtils.getHttpProxyletContainer().init(request);
    }
    return request;
  }

  // implement HttpClient
  public void releaseHttpRequest(HttpRequest request) {
    HttpMessageManager.releaseRequest((HttpRequestFacade) request);
  }
  
  // implement HttpClient
  public HttpSession getSession() { return session; }
  
  // implement HttpClient
  public int getSessionId() { return (int) session.getId(); }
  
  /**
   * Also called by MuxClientFactory.invalidateSession with a fresh session, which recomputes
   * filtersCompliant; without a proxylet container filtering is refused.
   */
  public void setSession(HttpSession session) {
    this.session = (HttpSessionFacade) session;
    if (GWUtils.getHttpProxyletContainer() != null) {
      filtersCompliant = GWUtils.getHttpProxyletContainer().init(session, false);
    } else {
      filtersCompliant = false;
    }
  }

  // implement HttpClient
  public void send(HttpRequest request, HttpClientHandler handler, boolean applyReqFilters) {
    send(request, handler, applyReqFilters, applyReqFilters);
  }
  
  public void send(HttpRequest request, HttpClientHandler handler,
                   boolean applyReqFilters, boolean applyRespFilters) {
    // Asking for filters on a session refused by the container fails at once, before the command
    // is recorded.
    if (!filtersCompliant && (applyReqFilters || applyRespFilters)) {
      throw new IllegalArgumentException("Session("+session.getRemoteAddr()+") is refused by the Proxylet Container - The request cannot be filtered");
    }
    
    session.updateAccessedTime(); // update idle timeout timestamp
    
    Command command = new Command((HttpRequestFacade) request, handler, this, applyReqFilters, applyRespFilters);
    synchronized (pendingCommands) {
      pendingCommands.put(command.getRequestId(), command);
    }
    // doRequest runs in the caller's thread; only a pending relay moves the rest of the work to a
    // pool thread.
    if (command.doRequest()) { // relay pending => need to wait for sending the request
      try {
        GWUtils.getThreadPool().start(command);
      } catch (InterruptedException e) {
        command.handleProxyError(e);
      }
    }
  }

  void commandDone(Command command) {
    synchronized (pendingCommands) {
      pendingCommands.remove(command.getRequestId());
    }
  }

  // implement HttpClient
  public boolean runProxylets(HttpRequest request) throws Exception {
    int status;
    status = GWUtils.getHttpProxyletEngine().handleRequest((HttpRequestFacade) request, true);

    // Returns false only when the request filters answer 103, and true for every other status.
    if (status == 103) {
      return false;
    }

    return true;
  }

  // implement HttpClient
  public boolean abort(int requestId) {
    Command c = null;
    
    // Removing the command here means its later commandDone calls find no entry; the command
    // itself is only flagged and reports the interruption when it next runs.
    synchronized (pendingCommands) { c = (Command) pendingCommands.remove(requestId); }
    if (c != null) {
      c.abort();
      return true;
    }
    else
      return false;
  }

  // implement HttpClient
  public void close(boolean updateSession) {
    ArrayList l = null;
    int i = 0;

    // Commands are collected under the table lock and aborted after it is released; Command
    // methods call commandDone while holding their own monitor, so aborting while holding the
    // table could lock in the opposite order.
    synchronized (pendingCommands) {
      Enumeration e = pendingCommands.elements();
      while (e.hasMoreElements()) {
        Command c = (Command) e.nextElement();
        if (c.getSessionId() == session.getId()) {
          if (l == null)
            l = new ArrayList();
          l.add(c);
        }
      }
    }

    while (l != null && i < l.size()) {
      Command c = (Command) l.get(i++);
      c.abort();
    }
    
    // Closes every socket of this session even after the commands were only flagged, so pending
    // reads on them stop.
    PxClientManager.closeSockets(((int) session.getId()));
    
    if (GWUtils.getHttpProxyletContainer() != null) {
      session.close(updateSession);
    }
  }
}
