package alcatel.tess.hometop.gateways.proxylet.service.client.standard;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpInputStream;
import alcatel.tess.hometop.gateways.utils.Constants;
import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Traces;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpURL;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import java.util.regex.Pattern;

public class HttpConnection implements Constants {

  /**
   * get a connection for the request. this connection is either a new one or a pooled one
   */
  static HttpConnection getConnection(HttpRequest req) throws IOException {
    HttpURL url = req.getProlog().getURL();
    Pattern rp = StandardClientFactory.dontProxy;
    if (StandardClientFactory.proxyAddr != null) {
      // there is a proxy
      if (rp == null) {
        // no exclusion list: use the proxy
        return getConnection(req, true);
      }
      if (!rp.matcher(url.getHost().toLowerCase()).matches()) {
        // host is not excluded: use the proxy
        return getConnection(req, true);
      }
    }
    // there is no proxy, or the request needs to bypass the proxy
    return getConnection(req, false);
  }

  static void releaseConnection(HttpConnection hconn, boolean keepAlive) {
    if (hconn == null) {
      return;
    }
    if (keepAlive == false) {
      hconn.close();
      return;
    }
    // add to pool
    Address addr = new Address(hconn.getInetAddress(), hconn.getPort());
    synchronized (activeConnections) {
      ArrayList ll = (ArrayList) activeConnections.get(addr);
      if (ll == null) {
        ll = new ArrayList();
        activeConnections.put(addr, ll);
      }
      hconn.setReleasedTime();
      hconn.isNew = false;
      ll.add(hconn);
    }
  }

  public boolean isNew() {
    return isNew;
  }

  public static int getSize() {
    int cnt = 0;
    synchronized (activeConnections) {
      Enumeration en = activeConnections.elements();
      while (en.hasMoreElements()) {
        ArrayList ll = (ArrayList) en.nextElement();
        synchronized (ll) {
          cnt += ll.size();
        }
      }
    }
    return cnt;
  }

  HttpInputStream getInputStream() {
    return in;
  }

  OutputStream getOutputStream() {
    return out;
  }

  InetAddress getInetAddress() {
    return ia;
  }

  int getPort() {
    return port;
  }

  boolean isUsingProxy() {
    return usingProxy;
  }

  String getProxyAuth() {
    return StandardClientFactory.proxyAuth;
  }

  private static HttpConnection getConnection(HttpRequest req, boolean store) throws IOException {
    HttpURL url = req.getProlog().getURL();
    InetAddress iaTmp = null;
    int port = -1;
    boolean https = url.getProtocol().equalsIgnoreCase(HTTPS);
    if (store && !https) {
      iaTmp = StandardClientFactory.proxyAddr;
      port = StandardClientFactory.proxyPort;
    } else {
      iaTmp = InetAddress.getByName(url.getHost());
      port = url.getPort();
      if (port == -1)
        port = https ? 443 : 80;
    }
    HttpConnection.Address addr = new HttpConnection.Address(iaTmp, port);
    HttpConnection hconn = null;
    synchronized (activeConnections) {
      ArrayList ll = (ArrayList) activeConnections.get(addr);
      if (ll != null && ll.size() > 0) {
        hconn = (HttpConnection) ll.remove(ll.size() - 1);
      }
    }
    if (hconn == null) {
      hconn = new HttpConnection(iaTmp, port, req, store);
    }
    return hconn;
  }

  private HttpConnection(InetAddress ia, int port, HttpRequest req, boolean store) throws IOException {
    this.ia = ia;
    this.port = port;
    this.usingProxy = store;
    HttpURL url = req.getProlog().getURL();
    if (!url.getProtocol().equalsIgnoreCase(HTTPS)) {
      // plain connection, either to the proxy or directly to the host
      socket = new Socket(ia, port);
      socket.setSoTimeout(StandardClientFactory.maxReqTimeout);

    } else {
      SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
      if (!store) {
        // No Tunnel, SSLSocket
        socket = sslSocketFactory.createSocket(url.getHost(), port);
        startHandshake();

      } else {
        // Using Tunnel:
        // First we create a tunnel, here we negotiate the proxy Authentication
        // Last we create a SSL socket on the top of the existing socket
        usingProxy = false;
        tunnel = new Socket(StandardClientFactory.proxyAddr.getHostName(), StandardClientFactory.proxyPort);

        try {
          tunnel.setSoTimeout(StandardClientFactory.maxReqTimeout);
          String remoteIp = req.getRemoteAddr();
          doTunnelHandshake(tunnel, url.getHost(), port, remoteIp);

          // Ok, now create the SSL socket on the Tunnel
          socket = sslSocketFactory.createSocket(tunnel, url.getHost(), port, true);
        } catch (IOException e) {
          close();
          throw e;
        }

        ((SSLSocket) socket).addHandshakeCompletedListener(new HandshakeCompletedListener() {

          /**
           * Just display some information when event completed
           */
          public void handshakeCompleted(HandshakeCompletedEvent ev) {
            if (Traces.http.isEnabled(7)) {
              StringBuffer sb = new StringBuffer();
              sb.append("Handshake finished!");
              sb.append(Constants.LINE_SEPARATOR);
              sb.append("\t CipherSuite:" + ev.getCipherSuite());
              sb.append(Constants.LINE_SEPARATOR);
              sb.append("\t SessionId " + ev.getSession());
              sb.append(Constants.LINE_SEPARATOR);
              sb.append("\t PeerHost " + ev.getSession().getPeerHost());
              sb.append(Constants.LINE_SEPARATOR);
              Traces.http.logDebug(sb.toString());
            }
          } // completed
        }); // addHandshakeCompletedListener

        startHandshake();
      }
    }

    out = new BufferedOutputStream(socket.getOutputStream());
    in = new HttpInputStream(new BufferedInputStream(socket.getInputStream()));
  }

  /**
   * Sets the timeout of the SSL socket and shakes hands; on failure the sockets are closed. A
   * certificate trusted as unknown is not checked against the host name either.
   */
  private void startHandshake() throws IOException {
    try {
      socket.setSoTimeout(StandardClientFactory.maxReqTimeout);
      if (!StandardClientFactory.trustUnknownCert) {
        SSLParameters sslParams = ((SSLSocket) socket).getSSLParameters();
        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(sslParams);
      }
      ((SSLSocket) socket).startHandshake();
    } catch (IOException e) {
      close();
      throw e;
    }
  }

  private void close() {
    try {
      socket.close();
    } catch (Throwable t) {
    }
    try {
      tunnel.close();
    } catch (Throwable t) {
    }
    // the socket.close() already closed in and out
    try {
      out.close();
    } catch (Throwable t) {
    }
    try {
      in.close();
    } catch (Throwable t) {
    }
  }

  private void setReleasedTime() {
    this.age = System.currentTimeMillis();
  }

  private Socket socket;

  private Socket tunnel; // used for https tunnel (SSL through proxy), useful to close

  // the tunnel in order not to keep the proxy's tunnel opened

  private HttpInputStream in;

  private OutputStream out;

  private InetAddress ia;

  private int port;

  private long age;

  private boolean isNew = true;

  private static class Address {
    Address(InetAddress ia, int port) {
      this.ia = ia;
      this.port = port;
      this.hash = (ia.toString() + ":" + port).hashCode();
    }

    public int hashCode() {
      return hash;
    }

    public boolean equals(Object obj) {
      if (obj instanceof Address == false)
        return false;
      Address addr = (Address) obj;
      return this.port == addr.port && this.ia.equals(addr.ia);
    }

    InetAddress ia;

    int port;

    int hash;
  }

  static class Cleaner extends Thread {

    Cleaner() {
      super();
      setDaemon(true);
    }

    public void run() {
      while (true) {
        try {
          synchronized (activeConnections) {
            Enumeration en = activeConnections.elements();
            long now = System.currentTimeMillis();
            // close pooled connections idle for longer than maxKeepAlive
            while (en.hasMoreElements()) {
              ArrayList ll = (ArrayList) en.nextElement();
              synchronized (ll) {
                HttpConnection hconn;
                for (int i = ll.size() - 1; i >= 0; i--) {
                  hconn = (HttpConnection) ll.get(i);
                  if (now - hconn.age > StandardClientFactory.maxKeepAlive) {
                    ll.remove(i);
                    hconn.close();
                  }
                }
              }
            }
          }
        } catch (Throwable t) {
          if (Traces.http.isEnabled(7)) {
            Traces.http.logDebug("exception while cleaning idle http socket: " + Utils.parse(t));
          }
        }

        try {
          sleep(StandardClientFactory.maxKeepAlive);
        } catch (InterruptedException e) {
        }
      }

    }
  }

  /*
   * Creates the tunnel through the proxy (CONNECT) to be used for secure communication
   * with the given destination host and port.
   */
  private void doTunnelHandshake(Socket tunnel, String host, int port, String remoteAddr) throws IOException {
    OutputStream out = tunnel.getOutputStream();
    String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\r\n" + GWUtils.getClipHeaderName() + ':' + remoteAddr + "\r\n";

    if (getProxyAuth() != null) {
      msg += "Proxy-Authorization:" + getProxyAuth() + "\r\n";
    }
    msg += "\r\n";

    byte b[];
    try {
      b = msg.getBytes("ASCII7");
    } catch (UnsupportedEncodingException uee) {
      b = msg.getBytes();
    }
    out.write(b);
    out.flush();

    // We need to store the reply so we can create a detailed
    // error message to the user.
    b = new byte[200];
    int replyLen = 0;
    int newlinesSeen = 0;
    boolean headerDone = false; // Done on first newline

    InputStream in = tunnel.getInputStream();
    boolean error = false;

    while (newlinesSeen < 2) {
      int i = in.read();
      if (i < 0) {
        throw new IOException("Unexpected EOF from proxy");
      }
      if (i == '\n') {
        headerDone = true;
        ++newlinesSeen;
      } else if (i != '\r') {
        newlinesSeen = 0;
        if (!headerDone && replyLen < b.length) {
          b[replyLen++] = (byte) i;
        }
      }
    }

    // The first line of the reply must carry a 200 status.
    String replyStr;
    try {
      replyStr = new String(b, 0, replyLen, "ASCII7");
    } catch (UnsupportedEncodingException ignored) {
      replyStr = new String(b, 0, replyLen);
    }

    replyStr = replyStr.toLowerCase().trim();
    if (!replyStr.startsWith("http/1.0 200") && !replyStr.startsWith("http/1.1 200")) {
      throw new IOException("Unable to tunnel through " + StandardClientFactory.proxyAddr.getHostName() + ":" + StandardClientFactory.proxyPort + ".  Proxy returns \"" + replyStr
          + "\"");
    }
  }

  private boolean usingProxy;

  private static final String HTTPS = "https";

  private static Hashtable activeConnections = new Hashtable();
}
