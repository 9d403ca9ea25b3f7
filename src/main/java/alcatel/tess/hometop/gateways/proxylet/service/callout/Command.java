/*
 * Base for per-client-socket commands that parse HTTP traffic, pass it to a proxylet engine shared
 * by all commands, and report results back through the owning Client. Subclasses receive bytes
 * through the fill methods, then act on them in the handle callbacks, moving an int state between
 * the request codes (1 to 8) and the response codes (101 to 108). The threadAlive, pendingAck and
 * timeout flags decide whether a close happens at once or is left to a running worker thread. init
 * resets per-use state so one instance can be reused by a pool.
 */
package alcatel.tess.hometop.gateways.proxylet.service.callout;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngineException;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.utils.Traces;

public abstract class Command {

	/**
	 * Body threshold: ReqCommand waits for more body bytes while fewer than this many are buffered
	 * or pending.
	 */
	public static final int BODY_CHUNK_SIZE_DEF = 4096;

	protected static final int CLIENT_SOCKET_FLAGS = 33;
	protected static final int SERVER_SOCKET_FLAGS = 65;
	protected static final int REDIRECT_SOCKET_FLAGS = 97;
	protected static final int ACK_REDIRECT_FLAGS = 225;

	/**
	 * Request-side states; the response-side codes below are the same steps plus 100, and the
	 * engine's return values are matched against those response codes.
	 */
	protected static final int ST_READY_REQ            = 1;
	protected static final int ST_WAITING_HEADERS_REQ  = 2;
	protected static final int ST_WAITING_BODY_REQ     = 3;
	protected static final int ST_REDIRECT_REQ         = 4;
	protected static final int ST_RESPOND_REQ          = 5;
	protected static final int ST_BUFFER_REQ           = 6;
	protected static final int ST_RESUME_HDRS_REQ      = 7;
	protected static final int ST_RESUME_MSG_REQ       = 8;

	protected static final int ST_READY_RESP           = 101;
	protected static final int ST_WAITING_HEADERS_RESP = 102;
	protected static final int ST_WAITING_BODY_RESP    = 103;
	protected static final int ST_REDIRECT_RESP        = 104;
	protected static final int ST_RESPOND_RESP         = 105;
	protected static final int ST_BUFFER_RESP          = 106;
	protected static final int ST_RESUME_HDRS_RESP     = 107;
	protected static final int ST_RESUME_MSG_RESP      = 108;

	/**
	 * One engine and one pair of buffering switches for every command; ReqCommand calls the engine
	 * without a null check.
	 */
	protected static HttpProxyletEngine engine;
	/**
	 * When buffReq is true, ReqCommand does not hand headers to the engine early; it keeps reading
	 * until the whole request is parsed.
	 */
	protected static boolean buffReq, buffResp;

	protected int clientSockId;
	protected int state;
	protected Client client;
	/**
	 * True while a pool thread runs this command; close requests that arrive meanwhile only set
	 * flags and leave the close to that thread.
	 */
	protected boolean threadAlive;
	/**
	 * Once set, incoming request bytes are dropped, request handling stops, and close no longer
	 * sends its own close message to the client.
	 */
	protected boolean pendingAck;
	protected boolean timeout;

	/**
	 * Clears all three flags so a pooled instance starts like a new one.
	 */
	public void init(int clientSockId, int state, Client client) {
		this.clientSockId = clientSockId;
		this.client = client;
		this.state = state;
		threadAlive = false;
		pendingAck = false;
		timeout = false;
	}

	public void initSocket(PxSocket socket) {
		socket.setClientId(client.getId());
		socket.setClientSockId(clientSockId);
	}

	public void setPendingAck(boolean closeNow) {
		pendingAck = true;
		if (closeNow)
			close();
	}

	public int getId() {
		return clientSockId;
	}

	public abstract void fillsRequestInput(byte[] buffer, int offset, int size);

	public abstract void fillsResponseInput(byte[] buffer, int offset, int size);

	public abstract void handleRequest();

	public abstract void handleResponse();

	public abstract void handleClientClose();

	public abstract void handleServerClose();

	public abstract void handleAck(int flags);

	public abstract void handleRespWentThrough();

	/**
	 * Logs as an error when trace level 3 is enabled, then marks the command failed and asks the
	 * client to close with an error. For a ProxyletEngineException, type 1 logs only its message,
	 * type 2 logs its nested throwable, and any other type builds the text but logs nothing.
	 */
	protected void handleException(Throwable t, boolean req) {
		if (Traces.def.isEnabled(3)) {
			String msg = "A problem occurred while processing the ";
			msg += (req ? "request " : "response ");
			if (null == client)
				msg += "(clid/cliSockId: " + client + "/" + this.clientSockId + "):";
			else
				msg += "(clid/cliSockId: " + client.getId() + "/" + this.clientSockId + "):";
			if (t instanceof ProxyletEngineException) {
				ProxyletEngineException pee = (ProxyletEngineException) t;
                                msg += " Context-id: " + pee.getContext().getId();
                                msg += " Proxylet: " + pee.getProxylet().getProxyletInfo();
				switch (pee.getType()) {
				case 1:
					msg += " : " + pee.getMessage();
					Traces.def.logErr(msg);
					break;
				case 2:
					Traces.def.logErr(msg, pee.getThrowable());
					break;
				}
			} else
				Traces.def.logErr(msg, t);
		}
		// -1 matches no ST_ constant, so a later dispatch on this state takes the default branch.
		this.state = -1;
                if (null != this.client) {
                    client.sendCloseError(this, req);
                }
	}
	
	/**
	 * Same as handleException but logs at notice level 5, and returns without touching the state
	 * when there is no client.
	 */
	protected void handleInternalException(Throwable t, boolean req) {
		if (null == client)
			return;
		if (Traces.def.isEnabled(5)) {
			String msg = "A problem occurred while processing the ";
			msg += (req ? "request " : "response ");
			msg += "(clid/cliSockId: " + client.getId() + "/" + this.clientSockId + "):";
			if (t instanceof ProxyletEngineException) {
				ProxyletEngineException pee = (ProxyletEngineException) t;
				msg += " Context-id: " + pee.getContext().getId();
				msg += " Proxylet: " + pee.getProxylet().getProxyletInfo();
				switch (pee.getType()) {
				case 1:
					msg += " : " + pee.getMessage();
					Traces.def.logNotice(msg);
					break;
				case 2:
					Traces.def.logNotice(msg, pee.getThrowable());
					break;
				}
			} else
				Traces.def.logNotice(msg, t);
		}
		this.state = -1;
		client.sendCloseError(this, req);
	}

	/**
	 * Sends a route only when a proxylet changed the next hop: "next_hop_default" keeps the
	 * default route, "next_hop_direct" is sent as "direct", and any other value is passed on as is
	 * with the request timeout.
	 */
	protected void checkNextHop(HttpRequestFacade request) {
		if (!request.nextHopModified())
			return;
		String nextHop = request.getNextHop();
		if (nextHop.equals("next_hop_default"))
			return;
		if (nextHop.equals("next_hop_direct"))
			nextHop = "direct";
		client.sendNextHop(this, nextHop, request.getTimeout());
	}

	protected abstract void close();

	/**
	 * Synchronized with the worker's exit check: if a thread is alive, the timeout flag alone
	 * makes that thread close the command when it finishes.
	 */
	public synchronized void clientTimeout() {
		this.timeout = true;
		if (this.threadAlive)
			return;
		close();
	}
}
