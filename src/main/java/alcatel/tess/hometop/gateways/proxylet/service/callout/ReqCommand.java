/*
 * Handles the request side of one client socket. Bytes from the client go into the socket's input
 * stream, where they are parsed into a request. The engine runs proxylets on it, and the result is
 * written to the socket's output stream: the headers, the body in chunks, or a locally built
 * response. Work runs on the caller's thread until the engine asks to resume, or the request is
 * marked as needing a thread; then run loops on a pool thread, dispatching by state until no input
 * is left or a close was flagged. Factory keeps a bounded stack of released instances so their
 * sockets are reused.
 */
package alcatel.tess.hometop.gateways.proxylet.service.callout;

import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageManager;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import cn.com.norverio.wapgw.pxlets.stat.LogObject;

import java.io.IOException;

public class ReqCommand extends Command implements Runnable {

	public static class Factory implements CommandFactory {

		/**
		 * Stack of released commands; index counts the filled slots, and the top is at index - 1.
		 */
		ReqCommand[] commands;
		int index;

		/**
		 * The first call only allocates. Later calls copy into a new array under the lock,
		 * truncating the stack: 5 pooled with a new size of 3 leaves index 3 and keeps the first
		 * three.
		 */
		public void setSize(int size) {
			if (this.commands == null) {
				this.commands = new ReqCommand[size];
				this.index = 0;
			} else {
				synchronized (this.commands) {
					if (size < this.index)
						this.index = size;
					ReqCommand[] commands = new ReqCommand[size];
					System.arraycopy(this.commands, 0, commands, 0, this.index);
					this.commands = commands;
				}
			}
		}

		/**
		 * Pops the top instance under the lock. An empty pool builds a new command with a new
		 * socket, while a reused one keeps its socket and only rebinds it to the new client.
		 */
		public Command makeCommand(int clientSockId, Client client) {
			ReqCommand command = null;
			synchronized (this.commands) {
				if (this.index != 0) {
					this.index--;
					command = this.commands[this.index];
					this.commands[this.index] = null;
				}
			}
			if (command == null)
				command = new ReqCommand(clientSockId, client);
			else
				command.init(clientSockId, client, false);
			return command;
		}

		/**
		 * Drops the client and message references and resets the input stream before pooling; when
		 * the stack is full the instance is not kept.
		 */
		public void releaseCommand(Command command) {
			ReqCommand reqCommand = (ReqCommand) command;
			reqCommand.client = null;
			reqCommand.request = null;
			reqCommand.response = null;
			reqCommand.clientSocket.getInputStream().init();
			synchronized (this.commands) {
				if (this.index != this.commands.length)
					this.commands[this.index++] = reqCommand;
			}
		}
	}

	private HttpRequestFacade request;
	private HttpResponseFacade response;
	private PxSocket clientSocket;
	/**
	 * Code returned by the engine and handed back to engine.resume on the worker thread.
	 */
	private int resumeCode;
	/**
	 * Set when header handling was resumed on a thread, so later chunks of the same request also
	 * go through the pool; cleared when the request finishes or the command closes.
	 */
	private boolean reqNeedsThread;
	private boolean clientClosed;
	private boolean serverClosed;
	/**
	 * Makes close idempotent, since timeout, client close and the worker exit check can all reach
	 * it.
	 */
	private boolean closedPerformed;

	private ReqCommand(int clientSockId, Client client) {
		init(clientSockId, client, true);
	}

	/**
	 * A new command makes its socket with the client flags. A reused one clears the per-request
	 * flags and rebinds its existing socket through initSocket.
	 */
	private void init(int clientSockId, Client client, boolean newCommand) {
		super.init(clientSockId, ST_READY_REQ, client);
		if (newCommand) {
			this.clientSocket = client.makeSocket(clientSockId, CLIENT_SOCKET_FLAGS);
		} else {
			this.closedPerformed = false;
			this.serverClosed = false;
			this.clientClosed = false;
			this.reqNeedsThread = false;
			initSocket(this.clientSocket);
		}
	}

	public void fillsRequestInput(byte[] buffer, int offset, int size) {
		if (pendingAck)
			return;
		this.clientSocket.getInputStream().fillsInput(buffer, offset, size, false);
	}

	public void fillsResponseInput(byte[] buffer, int offset, int size) {
	}

	/**
	 * Any acknowledgement, whatever its flags, makes the client close this command.
	 */
	public void handleAck(int flags) {
		client.closeCommand(this);
	}

	public synchronized void handleClientClose() {
		this.clientClosed = true;
		// A client abort is recorded only in states that hold a request still being read or
		// processed; ready, redirect and respond do not.
		if ((this.state != ST_READY_REQ) && (this.state != ST_REDIRECT_REQ)
		    && (this.state != ST_RESPOND_REQ))
			LogObject.setExtendStatusCode(this.request, LogObject.LOG_STATUS_CODE_CLIENT_ABORT_1);
		// With a worker running, the clientClosed flag makes checkThreadExit close later.
		if (this.threadAlive)
			return;
		close();
	}

	public synchronized void handleServerClose() {
		this.serverClosed = true;
		if (this.threadAlive)
			return;
		serverClose();
	}

	private void serverClose() {
		// In the ready state there is no request to mark as failed.
		if (this.state != ST_READY_REQ) {
			LogObject.setExtendStatusCode(this.request, LogObject.LOG_STATUS_CODE_SERVER_FAILED);
		}
		client.sendServerClose(this);
	}

	protected void close() {
		if (this.closedPerformed) {
			return;
		}
		// When an ack is already pending, the close has been negotiated, so nothing more is sent.
		if (!this.pendingAck) {
			if (this.timeout)
				client.sendTimeoutClose(this);
			else
				client.sendClientCloseAck(this);
		}
		// Only in these states does a live request exist that must be aborted and returned to the
		// message manager.
		if ((this.state != ST_READY_REQ) && (this.state != ST_REDIRECT_REQ)
		    && (this.state != ST_RESPOND_REQ)) {
			this.request.aborted();
			HttpMessageManager.releaseRequest(this.request);
		}
		this.reqNeedsThread = false;
		this.closedPerformed = true;
	}

	public void handleRespWentThrough() {
	}

	public synchronized void handleRequest() {
		// A running worker picks up new input at its exit check, so this call does nothing rather
		// than process the same stream twice.
		if (this.threadAlive)
			return;
		if (!this.clientSocket.getInputStream().hasAvailableInput())
			return;
		if (this.reqNeedsThread) {
			this.threadAlive = true;
			try {
				// threadAlive is set before start so calls made meanwhile defer to the worker; a
				// failure to start is reported as a request error.
				PxServer.getThreadPool().start(this);
			} catch (Exception e) {
				handleException(e, true);
			}
		} else
			handleRequest(false);
	}

	private void handleRequest(boolean threaded) {
		if (this.pendingAck)
			return;
		switch (this.state) {
		case ST_READY_REQ:
			this.request = client.makeRequest();
			this.response = (HttpResponseFacade) this.request.getResponse();
		// ST_READY_REQ falls through, so a newly created request is parsed at once.
		case ST_WAITING_HEADERS_REQ:
			handleNewRequest(threaded);
			break;
		case ST_WAITING_BODY_REQ:
			handleBodyRequest();
			break;
		case ST_REDIRECT_REQ:
		case ST_RESPOND_REQ:
			handleIgnorableRequest();
			break;
		case ST_BUFFER_REQ:
			handleBufferedRequest(threaded);
			break;
		default:
			handleException(new IllegalStateException("Illegal State for Request: " + this.state),
					true);
		}
	}

	private void handleNewRequest(boolean threaded) {
		try {
			boolean last;
			// -1 means the stream closed, 1 keeps waiting for headers, 0 means the whole message
			// is here, and 2 means the headers are complete and more body follows.
			switch (this.clientSocket.getInputStream().readRequest(this.request)) {
			case -1:
				handleException(new IllegalStateException(
						"Unexpected CLOSE while processing request"), true);
				return;
			case 1:
				this.state = ST_WAITING_HEADERS_REQ;
				return;
			case 0:
				last = true;
				break;
			case 2:
			default:
				last = false;
			}
			if (!client.init(this.request)) {
				// The request is refused by the ProxyletEngine
				throw new IllegalStateException("Request refused by the Proxylet Engine");
			}
			if (last)
				processRequest(engine.handleRequest(this.request, threaded));
			else {
				// With request buffering on, the state stays at waiting-for-headers so later calls
				// re-read until readRequest returns 0 and the engine sees the full message.
				if (buffReq)
					this.state = ST_WAITING_HEADERS_REQ;
				else
					processRequestHeaders(engine.handleHeaders(this.request, threaded));
			}
		} catch (Throwable t) {
			handleException(t, true);
		}
	}

	private void handleBodyRequest() {
		try {
			boolean last;
			switch (this.clientSocket.getInputStream().readRequest(this.request)) {
			case -1:
				handleException(new IllegalStateException(
						"Unexpected CLOSE while processing request"), true);
				return;
			case 1:
				handleException(
						new IllegalStateException("Unexpected state while parsing request"), true);
				return;
			case 0:
				last = true;
				break;
			// Case 2 falls through to default when enough body is present to send a chunk.
			case 2:
				if (waitForMoreBody(this.request.getSize(),
						this.clientSocket.getInputStream().getRemainingBytes()))
					return;
			default:
				last = false;
			}
			// The body is passed to the engine only if proxylets are attached to this request.
			if (this.request.getProxyletsSize() > 0)
				engine.handleBody(this.request, last, true);
			if (last) {
				this.state = ST_READY_REQ;
				this.reqNeedsThread = false;
			}
			this.request.writeBodyTo(this.clientSocket.getOutputStream(), last);
			// On the last chunk the client is told the request is done; otherwise the content is
			// cleared so the next chunk starts empty.
			if (last) {
				client.requestDone(this);
				HttpMessageManager.releaseRequest(this.request);
			} else 
				this.request.clearContent();
		} catch (Throwable t) {
			handleException(t, true);
		}
	}

	private void handleIgnorableRequest() {
		try {
			// After a redirect or a local response, the rest of the body is discarded, and the
			// state returns to ready only once the flush reports it is finished.
			if (!this.clientSocket.getInputStream().flushRequestBody())
				return;
			this.state = ST_READY_REQ;
		} catch (Throwable t) {
			handleException(t, true);
		}
	}

	private void handleBufferedRequest(boolean threaded) {
		try {
			// Returns until readRequest gives 0; then the engine gets the whole buffered body as
			// the last part.
			switch (this.clientSocket.getInputStream().readRequest(this.request)) {
			case -1:
				handleException(new IllegalStateException(
						"Unexpected CLOSE while processing request"), true);
				return;
			case 1:
				handleException(
						new IllegalStateException("Unexpected state while parsing request"), true);
				return;
			case 2:
				return;
			}
			processRequest(engine.handleBody(this.request, true, threaded));
		} catch (Throwable t) {
			handleException(t, true);
		}
	}

	private void processRequest(int code) throws Exception {
		switch (code) {
		// Both codes resume the engine on a pool thread. ST_REDIRECT_RESP sends the local
		// response, and ST_WAITING_BODY_RESP forwards the whole request; any other code changes
		// nothing.
		case Command.ST_BUFFER_RESP:
		case Command.ST_RESUME_HDRS_RESP:
			this.state = ST_RESUME_MSG_REQ;
			this.resumeCode = code;
			this.threadAlive = true;
			PxServer.getThreadPool().start(this);
			break;
		case Command.ST_REDIRECT_RESP:
			this.state = ST_READY_REQ;
			this.reqNeedsThread = false;
			respond();
			break;
		case Command.ST_WAITING_BODY_RESP:
			this.state = ST_READY_REQ;
			this.reqNeedsThread = false;
			checkNextHop(this.request);
			this.request.writeTo(this.clientSocket.getOutputStream(), this.request.getProxyMode());
			client.requestDone(this);
			HttpMessageManager.releaseRequest(this.request);
		}
	}

	private void processRequestHeaders(int code) throws Exception {
		switch (code) {
		case Command.ST_READY_RESP:
			// The engine wants the whole body first, so later input is handled by
			// handleBufferedRequest.
			this.state = ST_BUFFER_REQ;
			break;
		case Command.ST_RESUME_HDRS_RESP:
		case Command.ST_RESPOND_RESP:
		case Command.ST_BUFFER_RESP:
			this.state = ST_RESUME_HDRS_REQ;
			this.resumeCode = code;
			this.threadAlive = true;
			this.reqNeedsThread = true;
			PxServer.getThreadPool().start(this);
			break;
		case Command.ST_REDIRECT_RESP:
			// Later body bytes of this request are flushed, not parsed, because the local response
			// replaces it.
			this.state = ST_RESPOND_REQ;
			this.reqNeedsThread = false;
			respond();
			break;
		// Code 100 streams the request: headers now, then a first body chunk only if
		// waitForMoreBody says enough bytes are present.
		case 100:
			this.state = ST_WAITING_BODY_REQ;
			checkNextHop(this.request);
			this.request.writeHeadersTo(this.clientSocket.getOutputStream(),
					this.request.getProxyMode());
			if (waitForMoreBody(this.request.getSize(),
					this.clientSocket.getInputStream().getRemainingBytes()))
				return;
			engine.handleBody(this.request, false, true);
			this.request.writeBodyTo(this.clientSocket.getOutputStream(), false);
			this.request.clearContent();
			break;
		case Command.ST_WAITING_BODY_RESP:
			// ST_REDIRECT_REQ makes any later body bytes of this request be flushed by
			// handleIgnorableRequest.
			this.state = ST_REDIRECT_REQ;
			this.reqNeedsThread = false;
			checkNextHop(this.request);
			this.request.writeTo(this.clientSocket.getOutputStream(), this.request.getProxyMode());
			client.requestDone(this);
			HttpMessageManager.releaseRequest(this.request);
		}
	}

	private void respond() throws IOException {
		FullCommand.setConnectionKeepAlive(this.request, this.response);
		// The socket flags are switched only while the local response is written, then restored to
		// the client flags.
		this.clientSocket.setFlags(SERVER_SOCKET_FLAGS);
		this.response.writeTo(this.clientSocket.getOutputStream(), true);
		this.clientSocket.setFlags(CLIENT_SOCKET_FLAGS);
		client.requestDone(this);
		HttpMessageManager.releaseRequest(this.request);
	}

	public void handleResponse() {
	}

	/**
	 * Returns true to wait. With remaining -1 only size counts: 1000 waits and 5000 does not.
	 * Otherwise size 1000 waits, size 5000 with remaining 2000 waits, and size 5000 with remaining
	 * 8000 sends.
	 */
	private boolean waitForMoreBody(int size, int remaining) {
		if (remaining == -1)
			return (size < BODY_CHUNK_SIZE_DEF);
		if (size < BODY_CHUNK_SIZE_DEF)
			return true;
		return (remaining < BODY_CHUNK_SIZE_DEF);
	}

	/**
	 * Called by the worker under the lock: a finished close wins, then a timeout or client close,
	 * then a server close; otherwise the worker stops only when no input is left.
	 */
	private boolean checkThreadExit() {
		if (this.closedPerformed)
			return true;
		if (this.timeout || this.clientClosed) {
			close();
			return true;
		}
		if (this.serverClosed) {
			serverClose();
			return true;
		}
		return !this.clientSocket.getInputStream().hasAvailableInput();
	}

	public void run() {
		if (null != this.request)
			this.request.setTraceContext();
		try {
		for (;;) {
			switch (this.state) {
			case ST_READY_REQ:
			case ST_WAITING_HEADERS_REQ:
			case ST_WAITING_BODY_REQ:
			case ST_REDIRECT_REQ:
			case ST_RESPOND_REQ:
			case ST_BUFFER_REQ:
				try {
					handleRequest(true);
				} catch (Throwable t) {
					handleException(t, true);
					return;
				}
				break;
			case ST_RESUME_HDRS_REQ:
				try {
					processRequestHeaders(engine.resume(this.request, this.resumeCode));
				} catch (Throwable t) {
					handleException(t, true);
					return;
				}
				break;
			case ST_RESUME_MSG_REQ:
				try {
					processRequest(engine.resume(this.request, this.resumeCode));
				} catch (Throwable t) {
					handleException(t, true);
					return;
				}
				break;
			default:
				continue;
			}
			// The exit decision and clearing threadAlive share the lock used by handleRequest and
			// the close handlers, so an event that arrives either is seen here or finds the flag
			// already cleared.
			synchronized (this) {
				if (checkThreadExit()) {
					this.threadAlive = false;
					return;
				}
			}
		}
		} finally {
            // The trace context is removed on every exit, including the early returns after
            // errors.
            TracerManager.removeContext();
        }
	}
}
