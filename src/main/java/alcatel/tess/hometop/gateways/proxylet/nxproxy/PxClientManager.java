/*
 * Keeps the outgoing client sockets that share one multiplexed proxy connection, through a single
 * instance. init must run first: it builds that instance and its PxMultiplexer and hands the
 * multiplexer to DNSManager; setProxyAddress then sets host and ports and starts the multiplexer
 * thread once. getSocket takes a pooled PxSocket, gives it a per-session id and registers it in a
 * table keyed by that id; handleProxyData, called by the multiplexer, routes each message by
 * channel id to that socket and wakes its handler. releaseSocket undoes the registration, and a
 * background thread closes sockets idle over ten minutes.
 */
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.FalseCriterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.TrueCriterion;
import alcatel.tess.hometop.gateways.proxylet.service.dns.DNSManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.IntHashtable;
import alcatel.tess.hometop.gateways.utils.ObjectPool;
import alcatel.tess.hometop.gateways.utils.Traces;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The PxClientManager class maintains a pool of PxSocket objects
 * which are used as the 'client' side of outgoing connections.
 * <p>
 * It is used by the engine modules to retrieve new client sockets
 * which are then used to open new proxy connections.
 */

public class PxClientManager implements PxDemultiplexer {

    public static void init(Config config) throws ConfigException {
        // Every static entry point below dereferences this instance, so init must be called before
        // any of them.
        singleton = new PxClientManager(config);
        // share the multiplexer with the DNS manager
        DNSManager.setPxMultiplexer(singleton.pxMux);
    }

    public static void setProxyAddress(String regularHost, String[] hosts, int[] ports) {
        // Locking the instance makes the started check and the thread start one step, so
        // concurrent calls start at most one multiplexer thread.
        synchronized (singleton) {
            if (singleton.started == false) {
                String regularHost0 = hosts[0];
                int regularPort = ports[0];
                singleton.pxMux.setProxyRegularPort(regularPort);
                if (!hosts[1].equals("0.0.0.0")) {
                    regularHost = hosts[1];
                }
                singleton.pxMux.setProxyHost(regularHost);
                int muxPort = ports[1];
                singleton.pxMux.setProxyMuxPort(muxPort);
                Traces.http.logNotice("Starting mux http client thread");
                new Thread(singleton.pxMux).start();
                // disconnected clears started again, so a call made after a disconnect starts a
                // new thread.
                singleton.started = true;
            }
        }
    }

    public static void setMuxFiltering(boolean enabled) {
        // The setting is sent to the proxy only when it changes and the multiplexer has been
        // started.
        singleton.setFiltering(enabled);
    }

    /**
     * Retrieve a new client socket from the manager
     */
    public static PxSocket getSocket(PxClientHandler handler) {
        return singleton.doGetSocket(handler);
    }

    /**
     * Release a given socket into the manager
     */
    public static void releaseSocket(PxSocket socket, boolean handlerDone) throws IOException {
        singleton.doReleaseSocket(socket, handlerDone);
    }

    /**
     * Close all client sockets owned by the given session
     */
    public static void closeSockets(int sessionId) {
        singleton.doCloseSockets(sessionId);
    }

    ////////////////////////////////////////////////////////////////
    //
    // private methods
    //
    ////////////////////////////////////////////////////////////////

    private PxSocket doGetSocket(PxClientHandler handler) {
        // The pool is used outside the lock; id assignment and table insertion are guarded, so
        // handleProxyData never finds a socket in the table before its id is set.
        PxSocket result = (PxSocket) socketPool.acquire();
        result.setMux(pxMux);
        // client socket flag
        result.setFlags(1);
        result.setClientId(handler.getSessionId());
        result.setServerSockId(0);
        result.setClientHandler(handler);
        synchronized (this) {
            // The id comes from SocketId per session and also keys the sockets table, which is how
            // an incoming channel id finds this socket.
            result.setClientSockId(ids.getSockId(handler.getSessionId()));
            sockets.put(result.getClientSockId(), result);
        }
        return result;
    }

    private void doReleaseSocket(PxSocket socket, boolean handlerDone) throws IOException {
        boolean doRelease = false;
        synchronized (this) {
            // Only the call that actually removes the entry releases the id and returns the socket
            // to the pool, so releasing the same socket a second time does nothing.
            if (sockets.remove(socket.getClientSockId()) != null) {
                doRelease = true;
                ids.releaseSockId(socket.getClientHandler().getSessionId(), socket.getClientSockId(), handlerDone);
            }
        }
        if (doRelease) {
            socketPool.release(socket);
        }
    }

    private void doCloseSockets(int sessionId) {
        synchronized (this) {
            ids.closeSockIds(sessionId);
        }
    }

    private void setFiltering(boolean enabled) {
        if (doFilter == enabled)
            return;
        doFilter = enabled;
        sendFilteringConfiguration();
    }

    private void sendFilteringConfiguration() {
        // Before the multiplexer thread has started nothing is sent; connected sends the current
        // setting once the link is up.
        if (!started)
            return;
        Traces.http.logNotice("Setting mux http client filtering to " + doFilter);
        StringBuffer sb = new StringBuffer("set_filtering:");
        // The message is "set_filtering:" followed by the text of the true or false criterion,
        // encoded with the platform default charset and sent with session and channel id 0.
        sb.append(doFilter ? TrueCriterion.getInstance().toString() : FalseCriterion.getInstance().toString());
        byte[] data = sb.toString().getBytes();
        try {
            pxMux.send(data, 0, data.length, 0, 0, 3);
        }
        catch (IOException ex) {
            // A send failure is only logged; the stored setting stays and is sent again on the
            // next connected callback.
            Traces.http.logNotice("Exception while sending mux client filtering configuration", ex);
        }
    }

    ////////////////////////////////////////////////////////////////
    //
    // callbacks
    //
    ////////////////////////////////////////////////////////////////

    /**
     * The PxMultiplexer calls this callback when the connection with
     * the proxy is re-established.
     * <p>
     * The filtering configuration is sent again and every existing
     * client is asked to retransmit.
     */
    public void connected() {
        sendFilteringConfiguration();
        // clients stays null when no sockets exist, which skips the retransmit loop.
        List clients = null;
        synchronized (this) {
            // Sockets are copied under the lock and retransmit is called after it is released, so
            // handlers run without blocking other users of the manager.
            for (Enumeration e = sockets.elements(); e.hasMoreElements();) {
                if (clients == null)
                    clients = new ArrayList();
                clients.add(e.nextElement());
            }
        } // synchronized

        // ask each client to retransmit over the new connection
        for (int ii = 0; clients != null && ii < clients.size(); ii++) {
            PxSocket sock = (PxSocket) clients.get(ii);
            PxClientHandler clh = sock.getClientHandler();
            if (clh != null)
                clh.retransmit();
        }
    }

    public void disconnected() {
        synchronized (this) {
            singleton.started = false;
        }
    }

    /**
     * The PxMultiplexer calls this callback each time it receives
     * a response from the proxy. This method must fill the
     * corresponding client socket with the response.
     */
    public void handleProxyData(byte buffer[], int offset, int len, MuxHeader header) {
        PxClientHandler clientHandler = null;
        Object lastAccessTime = null;
        synchronized (this) {
            PxSocket socket = (PxSocket) sockets.get(header.channelId);
            if (socket != null) {
                clientHandler = socket.getClientHandler();
                // The fill happens while the lock is held, so a concurrent release cannot take the
                // socket out of the table in the middle of it.
                socket.getInputStream().fillsInput(buffer, offset, len, header.flags);
            } else {
                Traces.http.logNotice("MuxClient: Could not find client for " + header.channelId);
            }
        }
        if (clientHandler != null) {
            clientHandler.handleProxyResponse();
        }
        // 2: closed; 0x80: acknowledgement bit
        if ((header.flags & 0x0f) == 2 && (header.flags & 0x80) == 0) {
            // The response will be handled by the http stack.
            // send an ACK to the http stack
            header.flags |= 0x80;
            try {
                // The ack bit is set on the caller's header object itself before the same bytes
                // are echoed back: flags 0x02 go out as 0x82, while 0x82 on arrival sends nothing.
                // This runs even when no socket matched.
                pxMux.send(buffer, offset, len, header.sessionId, header.channelId, header.flags);
            } catch (IOException ex) {
                Traces.http.logWarn("Could not acknowledge CLOSED received from http stack", ex);
            }
        }
    }

    public String getTracerContext(long sessionId, int channelId, int flags) {
        PxClientHandler clientHandler = null;
        Object lastAccessTime = null;
        synchronized (this) {
            // Only channelId is used for the lookup; sessionId and flags are ignored, and null
            // comes back when no socket or handler is found.
            PxSocket socket = (PxSocket) sockets.get(channelId);
            if (socket != null) {
                clientHandler = socket.getClientHandler();
            }
        }
        if (clientHandler != null) {
            return clientHandler.getTracerContext();
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////
    //
    // constructor
    //
    ////////////////////////////////////////////////////////////////

    private PxClientManager(Config global) throws ConfigException {
        ids = new SocketId();
        try {
            socketPool = new ObjectPool(PxSocket.class);
        } catch (ClassNotFoundException shouldntHappen) {
            throw new RuntimeException(shouldntHappen.toString());
        }
        pxMux = new PxMultiplexer(this, 1);
    }

    private boolean doFilter = true;
    private boolean started; // thread is started
    private SocketId ids;
    /**
     * Client socket id to PxSocket; read and changed only while holding the instance lock.
     */
    private IntHashtable sockets = new IntHashtable();
    private ObjectPool socketPool;
    private PxMultiplexer pxMux;
    private static PxClientManager singleton;
    public static final String SET_FILTERING = "set_filtering:";

    static {
        // Started when the class loads, before init, and loops until interrupted; each pass waits
        // ten seconds and then scans the sockets under the instance lock.
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(1000 * 10);
                        synchronized (singleton) {
                            Traces.http.logNotice("Collecting idle Mux Clients");
                            try {
                                PxClientHandler client = null;
                                Object obj = null;
                                for (Enumeration e = singleton.sockets.elements(); e.hasMoreElements();) {
                                    PxSocket psocket = (PxSocket) e.nextElement();
                                    // A last access time of 0 is skipped, so sockets never stamped
                                    // are not collected.
                                    if (psocket != null && psocket.getLastAccessTime() != 0) {
                                        // idle for more than ten minutes
                                        if (System.currentTimeMillis() - psocket.getLastAccessTime() > 600 * 1000) {
                                            // Example: a last access 700 s ago gives 700000 ms,
                                            // above 600000, so the socket is closed; one 500 s ago
                                            // is left alone.
                                            Traces.http.logNotice("Releasing Idle Client: " + psocket.getClientSockId());
                                            client = psocket.getClientHandler();
                                            // signal a closed input to the client
                                            psocket.getInputStream().fillsInput(null, 0, 0, 2);
                                            // Unlike in handleProxyData, the handler is called
                                            // here while the instance lock is still held, and the
                                            // socket stays in the table.
                                            client.handleProxyResponse();
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
                catch (InterruptedException ex) {
                }
            }
        }).start();
    }
}
