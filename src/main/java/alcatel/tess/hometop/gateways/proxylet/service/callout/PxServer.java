package alcatel.tess.hometop.gateways.proxylet.service.callout;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.concurrent.ThreadPool;
import alcatel.tess.hometop.gateways.mgmt.client.MonitorableServer;
import alcatel.tess.hometop.gateways.mgmt.client.MonitorableServerParams;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.mgmt.ContextMonitor;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.MuxHeader;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxDemultiplexer;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxMultiplexer;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.proxylet.service.dns.DNSManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;
import alcatel.tess.hometop.gateways.utils.LongHashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import java.io.IOException;

/**
 * The callout server of the HTTP proxylet engine: the HTTP stack hands it the flows of its clients
 * over the mux link (system.muxClient.host, port system.muxClient.filterPort), and it runs their
 * requests (pre-filter) and responses (post-filter) through the proxylets of the "Proxylet
 * Configuration" module (pxlet.container, pxlet.contexts). It is started with the seven arguments
 * of a monitored application, as TestServer is.
 */
public class PxServer extends MonitorableServer implements PxDemultiplexer, ConfigListener {

  private static final int VERSION = 1 << 16;
  private static final int CACHE_SIZE = 1024;
  private static final long SESSION_TIMEOUT = 1800000; // ms
  private static final long RECONNECT_DELAY = 5000; // ms

  private final LongHashtable clients = new LongHashtable(); // clid -> Client
  private PxMultiplexer pxMux;
  private Config config;
  private int counter;
  private volatile boolean running = true;

  public static void main(String[] args) {
    try {
      MonitorableServerParams params = new MonitorableServerParams();
      params.setVersion(VERSION);
      params.setApplName(args[0]);
      params.setApplInstance(args[1]);
      params.setApplId(Integer.parseInt(args[2]));
      params.setApplHost(args[3]);
      params.setApplPid(Integer.parseInt(args[4]));
      params.setDbAddr(args[5]);
      params.setDbPort(Integer.parseInt(args[6]));
      new PxServer(params).start();
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    }
  }

  public PxServer(MonitorableServerParams params) throws Exception {
    super(params);
  }

  public static ThreadPool getThreadPool() {
    return GWUtils.getThreadPool();
  }

  protected void init(Config config) throws ConfigException {
    this.config = config;
    MonitorableServerParams params = getMonParams();
    GWUtils.initLogger(config, params.getApplInstance());
    GWUtils.initThreadPool(config);
    GWUtils.initTimer(config);
    DNSManager.init(config);
    GWUtils.initHttpClient(config);
    HttpClientFacade.init();
    // the parameters of every proxylet, and of the alarms of the engine
    config.setProperty("pxlet.0.application.name", params.getApplName());
    config.setProperty("pxlet.0.application.instance", params.getApplInstance());
    config.setProperty("pxlet.0.application.host", params.getApplHost());
    GWUtils.initProxylets(config);
    ContextMonitor.init(params.getApplInstance(), params.getApplHost(), params.getApplPid());
    Command.engine = GWUtils.getHttpProxyletEngine();
    Client.commandFactory = new FullCommand.Factory();
    Client.commandFactory.setSize(CACHE_SIZE);
    Client.clientFactory.setSize(CACHE_SIZE);
    Client.setSessionTimeout(SESSION_TIMEOUT);
    config.registerListener(this, "pxlet.*");

    pxMux = new PxMultiplexer(this, PxMultiplexer.IS_CALLOUT_SERVER);
    pxMux.setProxyHost(config.getString("system.muxClient.host"));
    pxMux.setProxyMuxPort(config.getInt("system.muxClient.filterPort", PxMultiplexer.DEFAULT_FILTER_PORT));
    // the DNS queries of the proxylets go to the HTTP stack over the same link
    DNSManager.setPxMultiplexer(pxMux);
  }

  /**
   * Serves the HTTP stack, connecting again when the link is lost.
   */
  protected void run() {
    while (running) {
      pxMux.run();
      try {
        Thread.sleep(RECONNECT_DELAY);
      } catch (InterruptedException e) {
      }
    }
  }

  protected void stop() {
    running = false;
    pxMux.stopProxyReader();
  }

  /**
   * A change of the proxylet descriptors deploys them again.
   */
  public void propertyChanged(Config config, String[] props) throws ConfigException {
    for (int i = 0; i < props.length; i++) {
      if (props[i].equals("pxlet.container") || props[i].equals("pxlet.contexts")) {
        Traces.pxlet.logNotice("Deploying the proxylets again");
        GWUtils.initProxylets(config);
        Command.engine = GWUtils.getHttpProxyletEngine();
        return;
      }
    }
  }

  protected void applCommand(int cmd, int[] params, String[] args) {
    switch (cmd) {
      case 0:
        Traces.def.logInfo("Clearing logs");
        Traces.clear();
        break;
      case 1:
        Traces.def.logInfo("Flushing logs to disk");
        Traces.flush();
        break;
      default:
        Traces.def.logInfo("Received unexpected application command: " + cmd);
    }
  }

  protected int[] getStatInfo() {
    return new int[] { counter };
  }

  // ---------- what the clients and their commands call

  public HttpProxyletContainer getProxyletContainer() {
    return GWUtils.getHttpProxyletContainer();
  }

  public void closeClient(Client client) {
    synchronized (clients) {
      if (clients.get(client.getId()) == client)
        clients.remove(client.getId());
    }
  }

  public synchronized void incrementCounter() {
    counter++;
  }

  public PxSocket makeSocket(long clid, int sockId, int flags) {
    PxSocket socket = new PxSocket();
    socket.setMux(pxMux);
    socket.setClientId(clid);
    socket.setClientSockId(sockId);
    socket.setFlags(flags);
    return socket;
  }

  public void sendNextHop(long clid, int id, String host, int port) {
    send(clid, id, PxMultiplexer.CONFIGURE_CONNECTION, PxMultiplexer.SET_NEXT_HOP + host + ":" + port);
  }

  /** The response is complete: the stack ends the flow, and acknowledges. */
  public void sendServerClose(long clid, int id) {
    send(clid, id, PxMultiplexer.POST_FILTER_FLAGS | PxMultiplexer.CLOSED, null);
  }

  /** The flow failed on its request (sendEos) or response side: the stack ends it, and acknowledges. */
  public void sendCloseError(long clid, int id, boolean sendEos) {
    send(clid, id, PxMultiplexer.CANCEL_FLAGS | (sendEos ? PxMultiplexer.PRE_FILTER_FLAGS : PxMultiplexer.POST_FILTER_FLAGS), null);
  }

  /** The client closed: the stack ends the flow, and acknowledges. */
  public void sendClientCloseAck(long clid, int id) {
    send(clid, id, PxMultiplexer.ACK_MASK | PxMultiplexer.PRE_FILTER_FLAGS | PxMultiplexer.CLOSED, null);
  }

  /** The session of the client timed out: the stack ends the flow. */
  public void sendTimeoutClose(long clid, int id) {
    send(clid, id, PxMultiplexer.PRE_FILTER_FLAGS | PxMultiplexer.CLOSED, null);
  }

  public boolean doRequestFiltering() {
    return true;
  }

  private void send(long clid, int id, int flags, String msg) {
    byte[] data = (msg == null) ? null : msg.getBytes();
    try {
      pxMux.send(data, 0, (data == null) ? 0 : data.length, clid, id, flags);
    } catch (IOException e) {
      Traces.http.logWarn("Could not send to the http stack", e);
    }
  }

  // ---------- what the multiplexer calls

  /**
   * Hands a message of the stack to the client of its session: data and closes, of the client
   * (pre-filter) or of the server (post-filter), acknowledgements and responses that went through.
   */
  public void handleProxyData(byte[] data, int offset, int len, MuxHeader header) {
    Client client;
    synchronized (clients) {
      client = (Client) clients.get(header.sessionId);
      if (client == null || client.isClosed()) {
        if ((header.flags & (PxMultiplexer.ACK_MASK | PxMultiplexer.NO_FILTER_MASK)) != PxMultiplexer.DATA)
          return; // nothing to end or acknowledge
        client = Client.clientFactory.makeClient(header.sessionId, this);
        clients.put(header.sessionId, client);
      }
    }
    int flags = header.flags;
    int sock = header.channelId;
    if ((flags & PxMultiplexer.ACK_MASK) != 0)
      client.handleAck(sock, flags);
    else if ((flags & PxMultiplexer.NO_FILTER_MASK) == PxMultiplexer.WENT_THROUGH)
      client.handleRespWentThrough(sock);
    else if ((flags & PxMultiplexer.NO_FILTER_MASK) == PxMultiplexer.CLOSED) {
      if ((flags & PxMultiplexer.PRE_FILTER_FLAGS) != 0)
        client.handleClientClose(sock);
      else
        client.handleServerClose(sock);
    } else if ((flags & PxMultiplexer.PRE_FILTER_FLAGS) != 0)
      client.handleRequest(data, offset, len, sock);
    else
      client.handleResponse(sock, data, offset, len);
  }

  public void connected() {
    Traces.http.logNotice("Serving the http stack");
  }

  public void disconnected() {
  }

  public String getTracerContext(long sessionId, int sockId, int flags) {
    return sessionId + "/" + sockId;
  }
}
