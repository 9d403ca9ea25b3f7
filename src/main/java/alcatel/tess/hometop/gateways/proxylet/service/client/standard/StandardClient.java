/*
 * Sends HTTP requests for one client address. Each call to send wraps the request in a Command,
 * registers it by request id, and runs it on the gateway thread pool or inline. Whether proxylet
 * filtering is allowed is settled once, when the session is set. abort and close only flag
 * commands; each command removes itself from the pending table through commandDone when it
 * finishes.
 */
package alcatel.tess.hometop.gateways.proxylet.service.client.standard;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClient;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientHandler;
import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageManager;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.utils.IntHashtable;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpSession;

import java.util.Enumeration;

public class StandardClient implements HttpClient {

  /**
   * when set on false, the send() operation is synchronous
   */
  public static boolean multiThread = true;

  public StandardClient(String clientAddr) {
    this.setSession(new HttpSessionFacade(clientAddr));
    this.pendingCommands = new IntHashtable();
  }

  /**
   * @see alcatel.tess.hometop.gateways.proxylet.http.HttpClient#makeHttpRequest(int)
   */
  public HttpRequest makeHttpRequest(int reqId) {
    HttpRequestFacade httpRequest = null;

    // Request creation is serialized on the session object.
    synchronized (session) {
      httpRequest = HttpMessageManager.makeRequest(this.session, reqId);
    }

    // New requests are initialized by the container only when this session was accepted for
    // filtering.
    if (filtersCompliant) {
      GWUtils.getHttpProxyletContainer().init(httpRequest);
    }

    return httpRequest;
  }

  /**
   * @see alcatel.tess.hometop.gateways.proxylet.http.HttpClient#releaseHttpRequest(com.caltarex.proxylet.http.HttpRequest)
   */
  public void releaseHttpRequest(HttpRequest req) {
    HttpMessageManager.releaseRequest((HttpRequestFacade) req);
  }

  /**
   * @see alcatel.tess.hometop.gateways.proxylet.http.HttpClient#getSession()
   */
  public HttpSession getSession() {
    return this.session;
  }

  /**
   * @see alcatel.tess.hometop.gateways.proxylet.http.HttpClient#setSession(com.caltarex.proxylet.http.HttpSession)
   */
  public void setSession(HttpSession httpSession) {
    this.session = (HttpSessionFacade) httpSession;

    // With no container, filtersCompliant is false, so send later rejects any request that asks
    // for proxylets.
    if (GWUtils.getHttpProxyletContainer() != null) {
      this.filtersCompliant = GWUtils.getHttpProxyletContainer().init(httpSession, false);
    } else {
      this.filtersCompliant = false;
    }
  }

  /**
   * @see alcatel.tess.hometop.gateways.proxylet.http.HttpClient#send(com.caltarex.proxylet.http.HttpRequest, alcatel.tess.hometop.gateways.proxylet.http.HttpClientHandler, boolean)
   */
  public void send(HttpRequest req, HttpClientHandler handler, boolean applyHttpProxylets) {
    if (applyHttpProxylets && !filtersCompliant) {
      throw new IllegalArgumentException("Session(" + session.getRemoteAddr() + ") is refused by the Proxylet Container - The " + "request cannot be filtered");
    }

    session.updateAccessedTime(); // new request

    Command command = null ;
    try {
      command = new Command((HttpRequestFacade) req, handler, this, applyHttpProxylets);

      // store before so that we dont get threading problems
      synchronized (pendingCommands) {
        pendingCommands.put(command.getRequestId(), command);
      }

      // multiThread is static, so switching it affects every client.
      if (multiThread) {
        GWUtils.getThreadPool().start(command);

      } else { // multithreading off
        // Inline, run has already called commandDone by the time send returns, so the entry is
        // gone.
        command.run();
      }
    } catch (InterruptedException e) {
      synchronized (pendingCommands) {
        pendingCommands.remove(command.getRequestId());
      }
      handler.handleHttpError(req, e);
    }
  }

  public boolean runProxylets(HttpRequest req) throws Exception {
    // Returns true for every status except 103, meaning the filters want the request to continue.
    int status = GWUtils.getHttpProxyletEngine().handleRequest((HttpRequestFacade) req, true);
    if( status == 103 ) {
      return false;
    }
    return true;
  }
  
  /**
   * @see alcatel.tess.hometop.gateways.proxylet.http.HttpClient#abort(int)
   */
  public boolean abort(int reqId) {
    Command c = null ;
    synchronized (pendingCommands) {
      // The entry is removed before flagging, so a second abort for the same id returns false, and
      // the command's later commandDone finds nothing to remove.
      c = (Command) pendingCommands.remove(reqId);
    }
    if (c != null) {
      c.abort();
      return true;
    } else {
      return false;
    }
  }

  /**
   * @see alcatel.tess.hometop.gateways.proxylet.http.HttpClient#close(boolean)
   */
  public void close(boolean notify) {
    synchronized (pendingCommands) {
      // The commands are only flagged here; each leaves the table through commandDone when its
      // thread finishes.
      Enumeration en = pendingCommands.elements();
      while (en.hasMoreElements()) {
        ((Command) en.nextElement()).abort();
      }
    }
    // The session is closed only when a proxylet container exists.
    if (GWUtils.getHttpProxyletContainer() != null) {
      this.session.close(notify);
    }
  }

  void commandDone(Command command) {
    synchronized (pendingCommands) {
      pendingCommands.remove(command.getRequestId());
    }
  }

  private HttpSessionFacade session;

  private boolean filtersCompliant;

  private IntHashtable pendingCommands;
}
