package alcatel.tess.hometop.gateways.proxylet.service.callout;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletContext;
import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageManager;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.utils.IntHashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * One client per nxproxy session id. With keepAlive, several commands run at once, keyed by client
 * socket id; otherwise a single command. Instances are recycled through Factory.
 */
public class Client 
{
	private static long sessionTimeout;
	private static Timer timer = new Timer();

	protected static CommandFactory commandFactory;
	protected static Factory clientFactory = new Factory();

	/**
	 * The http session facade.
	 */
	private HttpSessionFacade	session;

	/**
	 * The corresponding gateway.
	 */
	private PxServer			 pxServer;

	/**
	 * The clientId. This is in fact the session id.
	 */
	private long					clid;

	/**
	 * Keep alive status: if true, several commands to this client can be active concurrently,
	 * and are handled by command id. If false, only one command at the time can be handled.
	 */
	private boolean keepAlive;

	/**
	 * per-client command hashtable. This stores all commands that are active,
	 * indexed by command id. This is null if keepAlive is false.
	 */
	private IntHashtable commands;	// keeps active commands: id --> command

	private Vector socketIds;	// ids of active commands, in order of arrival.

	/**
	 * per-client single command. This corresponds to the only command that may be handled
	 * if keepAlive is false. This is null if keepAlive is true.
	 */
	private Command singleCommand;	// the command id if keep alive is false

	/**
	 * whether this session has already been initialized.
	 */
	private boolean initialized;

	/**
	 * whether this session has already been closed.
	 */
	private boolean closed;

    private int reqId;	// idendifies a request

	/**
	 * Set the timeout value for the nxproxy sessions.
	 * @param timeout the timeout value, in milli-seconds.
	 */
	public static void setSessionTimeout(long timeout) { 
		sessionTimeout = timeout;
		// The cast binds before the division, so the long is cut to int first; 1800000 ms gives
		// 1800 s.
		HttpSessionFacade.setDbMaxAge((int) timeout/1000);
	}
	
	/**
	 * @param minimum a minimal timemout value.
	 * @return the configured timeout value, ensured never to ne less than minimum. 
	 */
	public static long getSessionTimeout(long minimum) { 
		return sessionTimeout >= minimum ? sessionTimeout : minimum; 
	}

	/**
	 * keepAlive holds when the low 32 bits are nonzero: 0x100000000L gives false, 0x100000001L
	 * gives true.
	 */
	public static boolean doKeepAlive(long clid) { return (clid & 0xFFFFFFFFL) != 0; }

	public Client(long clid, PxServer pxServer) {
		init(clid, pxServer, true);
	}

	/**
	 * Set the clid of the client.
	 * @param clid will be the unique client id of the session.
	 */
	public void setId(long clid) { 
		this.clid = clid;
		session.setId(clid);
	}


	/**
	 * newSession is false for a recycled client, which then keeps its reqId counter and its
	 * (cleared) commands table. Only keepAlive clients schedule a timeout task.
	 */
	public void init(long clid, PxServer pxServer, boolean newSession) {
		initialized = false;
		this.closed = false;

		//
		// Create the session
		//
		this.keepAlive = doKeepAlive(clid);
		this.session = new HttpSessionFacade(null);
		this.clid = clid;
		this.pxServer = pxServer;
		if (newSession) {
			// Seeded from the identity hash so request ids differ between clients.
			reqId  = System.identityHashCode(this);
		}

		session.setId(clid);
		session.updateAccessedTime();

		//
		// Initialize the commands hashtable
		//
		if (keepAlive) {
			if (newSession || commands == null)
				commands = new IntHashtable();
			socketIds = new Vector<Integer>();

			launchTimoutTask();
		}
	}

	/**
	 * Replaces the http session with a new one, keeping the remote address,
	 * the remote id, the proxylet context and the client id.
	 */
	public synchronized void invalidateSession() {
		// Only keepAlive sessions are replaced.
		if (!keepAlive)
			return;

		HttpProxyletContext proxyletContext = (HttpProxyletContext) session.getProxyletContext();
		String remoteAddr = session.getRemoteAddr();
		String remoteId = session.getRemoteId();

		session = new HttpSessionFacade(remoteAddr);
		session.setRemoteId(remoteId);
		session.setId(clid);
		session.setProxyletContext(proxyletContext);
		session.updateAccessedTime();

		pxServer.getProxyletContainer().init(session, false);
	}

	public long getId() { return clid; }
	public HttpSessionFacade getSession() { return session; }

	/**
	 * Schedule timoutTask()
	 */
	private void launchTimoutTask() {
		// Delay is timeout + 100 ms minus the idle time: timeout 60000 and idle 20000 give 40100
		// ms. Both callers run this right after an access update or after hasTimedOut returned
		// false, so the delay stays positive, which Timer.schedule requires.
		long interval =(100 + sessionTimeout) - (System.currentTimeMillis() - session.getLastAccessedTime());
		timer.schedule(new SessionTimeoutTask(this), interval);
	}

	public boolean hasTimedOut() {
		return System.currentTimeMillis() - session.getLastAccessedTime() > sessionTimeout;
	}

	public boolean isClosed() { return closed; }

	/**
	 * Close all the commands associated to this client, then recycles the client.
	 * @param notifyServer closes also the server sockets.
	 * @param mayRecycle the client may be recycled (not simply invalidated) 
	 */
	public void close(boolean notifyServer, boolean mayRecycle)  {
		// The flag is set under the lock so only the first caller closes; the rest runs outside
		// it.
		synchronized (this) {
			if (closed)
				return;

			closed = true;
		}

		if (notifyServer)
			pxServer.closeClient(this);
		if (keepAlive) {
			synchronized (commands) {
				for(Enumeration it = commands.elements(); it.hasMoreElements();) {
					Command command = (Command) it.nextElement();

					// Each active command is told of the timeout before the table is cleared.
					command.clientTimeout();
				}
				commands.clear();
				socketIds.clear();
			}
		}
		session.close(true);

		// With mayRecycle false, or for a keepAlive client, a pending timeout task releases the
		// closed client when it runs.
		if (mayRecycle && !keepAlive)
			clientFactory.releaseClient(this);
	}

	/**
	 * Creates a request for this client's session.
	 * @return the request to process
	 */
	public HttpRequestFacade makeRequest() {
		pxServer.incrementCounter();
		synchronized (this) {
			// Incremented under the lock so concurrent requests get distinct ids.
			return HttpMessageManager.makeRequest(session, reqId++);
		}
	}

	public PxSocket makeSocket(int serverSockId, int flags) {
		return pxServer.makeSocket(clid, serverSockId, flags);
	}

	public void sendNextHop(Command command, String host, int port) {
		pxServer.sendNextHop(clid, command.getId(), host, port);
	}

	/**
	 * Sends a command close to the peer side.
	 * @param command the command terminating
	 */
	public void sendServerClose(Command command) {
		command.setPendingAck(true);
		pxServer.sendServerClose(clid, command.getId());
	}

	public void sendCloseError(Command command, boolean sendEos) {
		command.setPendingAck(true);
		pxServer.sendCloseError(clid, command.getId(), sendEos);
	}


	public void sendClientCloseAck(Command command) 
	{
		command.setPendingAck(false);
		pxServer.sendClientCloseAck(clid, command.getId());
	} 

	public void sendTimeoutClose(Command command) {
		pxServer.sendTimeoutClose(clid, command.getId());
	}


	/**
	 * The first successful call sets the session up from request headers. If the container rejects
	 * the session, initialized stays false and the next request retries.
	 */
	public boolean init(HttpRequestFacade request) { 
		if (!initialized) {
            String annexHeaderName = GWUtils.getClipHeaderName();
            String annexName = request.getHeader(annexHeaderName);

			if (null != annexName) {
				// Only values longer than 15 chars with a dot are trimmed. The first 7 chars are
				// kept as they are, and the result is at most 16 chars: "1234567.12.3.4;abc" gives
				// "1234567.12.3.4".
				if (annexName.length() > 15  && annexName.indexOf(".") != -1) {
					int i = 7;

					// keep only the leading address part made of digits and dots
					while(i < 16) {
						char ch = annexName.charAt(i);
						if (ch == '.' || (ch <= '9' && ch >= '0')) 
							i++;
						else 
							break;
					}
					annexName = annexName.substring(0, i);
				}
			}
			session.setRemoteAddr(annexHeaderName != null ? annexName : null);
            
			String remoteIdHeaderName = GWUtils.getClidHeaderName();
			if( null != remoteIdHeaderName ) {
				session.setRemoteId(request.getHeader(remoteIdHeaderName));
			} else {
				session.setRemoteId(null);
			}

			if (!pxServer.getProxyletContainer().init(session, true))
				return false;
			initialized = true;
		}

		pxServer.getProxyletContainer().init(request);
		return true;
	}

	/**
	 * @return the number of commands that are active for this client.
	 */
	public int size() {
		// Without keepAlive this reports 1 even before any command exists.
		if (keepAlive)
			synchronized(commands) { return commands.size(); }
		else
			return 1;
	}

	/**
	 * @param clientSockId the client's socket id for the command looked for.
	 * @return the command associated to clientSockId, or null if not found.
	 */
	private Command getCommand(int clientSockId) {
		if (keepAlive) {
			synchronized(commands) { return (Command) commands.get(clientSockId); }
		} else {
			return singleCommand;
		}
	}

	/**
	 * @param clientSockId the client's socket id for the command to create.
	 * @return the (http or https) underlying command for this client.
	 */
	private Command makeCommand(int clientSockId) {
		Command command = commandFactory.makeCommand(clientSockId, this);
		if (keepAlive) {
			synchronized(commands) { commands.put(clientSockId, command); }
			// Order of arrival is kept for getConnectionSeq.
			synchronized(socketIds){ socketIds.add(new Integer(clientSockId)); }
		} else {
			singleCommand = command;
		}

		return command;
	}

	/**
	 * Called back by Commands to notify progress.
	 * The client notifies the pxServer if the command is terminated.
	 * @param command
	 */
	public void requestDone(Command command) {
		// keepAlive clients stay open. Otherwise the client closes but is not recycled here.
		if (keepAlive)
			return;

		close(true, false);
	}

	/**
	 * Removes a command from the hashtable and recycles it.
	 * @param command to remove
	 */
	public void closeCommand(Command command) 
	{
		if (keepAlive) {
			if (Traces.def.isEnabled(7)) Traces.def.logDebug("Removing Socket ("+command.getId()+") from Client ("+clid+")");
			synchronized(commands) { commands.remove(command.getId()); }
			// Removes by position, so the id must be present: indexOf gives -1 otherwise and
			// remove(-1) throws.
			synchronized(socketIds) { socketIds.remove(socketIds.indexOf(new Integer(command.getId()))); }
			commandFactory.releaseCommand(command);
		} else {
			close(true, true);
		}
	}

	private void sendCloseError(int id, boolean sendEos) {
		pxServer.sendCloseError(clid, id, sendEos);
	}

	/**
	 * Handle a request
	 */
	public void handleRequest(byte[] data, int offset, int size, int clientSockId) {
		// Data arriving after the session timeout is dropped with a warning.
		if (!hasTimedOut())  {
			handleRequestInternal(data, offset, size, clientSockId);
		} else {
			Traces.def.logWarn("Proxy Data comes from closed on clientId: "+ clid);
		}
	}
	
	private synchronized void handleRequestInternal(byte[] data, int offset, int size, int clientSockId) {
		session.updateAccessedTime();

		Command command = getCommand(clientSockId);
		if (command == null)
			command = makeCommand(clientSockId);
		command.fillsRequestInput(data, offset, size);
		command.handleRequest();
	}
			
	public void handleClientClose(int clientSockId) {
		Command command = getCommand(clientSockId);
		if (command == null) {
			if (Traces.def.isEnabled(5)) Traces.def.logNotice("Ignoring Client close on clientSocketId: "+ clientSockId + " : no matching Command");
		} else {
			command.handleClientClose();
		}
	}
	
	public synchronized void handleResponse(int clientSockId, byte[] data, int offset, int size) {
		session.updateAccessedTime();

		Command command = getCommand(clientSockId);
		if (command == null)  {
			// With request filtering, response data for an unknown socket id is refused with a
			// close error instead of creating a command.
			if (pxServer.doRequestFiltering()) {
				if (Traces.def.isEnabled(5)) Traces.def.logNotice("Ignoring POST data on clientSocketId: "+ clientSockId + " : no matching Command");
				sendCloseError(clientSockId, false);
				return;
			}

			command = makeCommand(clientSockId);
		}
		command.fillsResponseInput(data, offset, size);
		command.handleResponse();
	}

	
	public void handleServerClose(int clientSockId) {
		Command command = getCommand(clientSockId);
		if (command == null) {
			if (Traces.def.isEnabled(5)) Traces.def.logNotice("Ignoring Server close on clientSocketId: "+ clientSockId + " : no matching Command");
			// An unknown server close is still answered with a close error.
			sendCloseError(clientSockId, false);
		} else {
			command.handleServerClose();
		}
	}

	public void handleAck(int clientSockId, int timeoutMillis) {
		Command command = getCommand(clientSockId);
		if (command == null) {
			if (Traces.def.isEnabled(5)) Traces.def.logNotice("Ignoring Acknowledge on clientSocketId: "+ clientSockId + " : no matching Command");
		} else {
			command.handleAck(timeoutMillis);
		}
	}

	public void handleRespWentThrough(int clientSockId) {
		session.updateAccessedTime();

		Command command = getCommand(clientSockId);
		if (command == null) {
			if (Traces.def.isEnabled(4)) Traces.def.logWarn("Ignoring response_went_through on clientSocketId: "+ clientSockId + " : no matching Command");
		} else {
            command.handleRespWentThrough();
		}
	}

	private static class SessionTimeoutTask extends TimerTask {
		Client client;

		SessionTimeoutTask(Client client) {
			this.client = client;
		}

		/**
		 * Runs under the client lock. A closed client goes back to the pool, a timed-out one is
		 * closed and recycled, otherwise the check is rescheduled.
		 */
		public void run() {
			try {
				synchronized (client) {
					if (client.closed) {
						clientFactory.releaseClient(client);
					} else if (client.hasTimedOut()) {
						client.close(true, true);
						clientFactory.releaseClient(client);
					} else {
						client.launchTimoutTask();
					}
				}
			} catch(Throwable thr) {
				Traces.def.logNotice("Exception while executing Session Timeout Task", thr);
			}
		}
	}

	/**
	 * Bounded LIFO cache of clients. setSize must run before makeClient or releaseClient, since
	 * both lock on the array.
	 */
	public static class Factory {
		Client[] clients;
		int index;

		/**
		 * @return the maximum number of clients kept in the recycling cache.
		 * @see setSize
		 */
		public int getSize() { return clients.length; }

		/**
		 * Sets the maximum number of clients kept in the recycling cache.
		 * @param size the new recycling cache size.
		 */
		public void setSize(int size)
		{
			if (clients == null) {
				clients = new Client[size];
				index = 0;
			} else {
				synchronized (clients) {
					// Shrinking below the cached count drops the clients above the new size.
					if (size < index)
						index = size;

					Client[] clis = new Client[size];
					System.arraycopy(clients, 0, clis, 0, index);
					clients = clis;
				}
			}
		}

		/**
		 * clients factory. This either makes a new one, or recycles one. A client is ready
		 * to use and should be initialized to an empty state.
		 * @param clid the unique client id for this new client
		 * @param pxServer the assocated pxServer
		 * @return a client correctly initialized.
		 */
		public Client makeClient(long clid, PxServer pxServer) {
			Client client = null;

			synchronized (clients) {
				if (index != 0) {
					client = clients[--index];
					clients[index] = null;
				}
			}

			if (client == null) {
				client = new Client(clid, pxServer);
			} else {
				client.init(clid, pxServer, false);
			}

			return client;
		}

		/**
		 * Releases a recyclable client
		 * @param client to release
		 */
		public void releaseClient(Client client) 
		{
			// Session and single command are dropped before caching. When the cache is full, the
			// client is not kept.
			client.session = null;
			client.singleCommand = null;

			synchronized (clients) {
				if (index != clients.length)
					clients[index++] = client;
			}
		}
	}
	
	public String getRemoteId() { return null == session ? null : session.getRemoteId(); }

	/**
	 * Retrieve the position of a command in the commands arriving/present on that client.
	 * @param clientSockId id of a command/stream
	 * @return the 1-based position of the command, or 1 if no ids are tracked
	 */
	protected int getConnectionSeq(int clientSockId) {
		// 1-based position. Without keepAlive this is always 1; an unknown id under keepAlive
		// gives 0.
		return null == socketIds ? 1 : socketIds.indexOf(new Integer(clientSockId)) + 1;
	}
}
