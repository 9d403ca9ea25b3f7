/*
 * Reads one HTTP response at a time from a proxied server socket, runs it through the proxylet
 * engine's callouts (headers, body, complete response, resume) and writes the result to the
 * socket's output stream, with a numeric state recording how far each response has got. Data
 * arrives through fillsResponseInput and is acted on by handleResponse, which either works inline
 * or hands the work to a pool thread whose run loop keeps going while a resume is pending or more
 * input is buffered. The flags threadAlive, clientClosed, serverClosed and closedPerformed are
 * shared between the caller's thread and the pool thread under the object lock. Close events that
 * arrive while a pool thread runs are only recorded, and checkThreadExit acts on them. Factory
 * keeps a bounded stack of released commands so that they can be reused.
 */
package alcatel.tess.hometop.gateways.proxylet.service.callout;

import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageManager;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxInputStream;
import alcatel.tess.hometop.gateways.proxylet.nxproxy.PxSocket;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import cn.com.norverio.wapgw.pxlets.stat.LogObject;

import java.io.IOException;

/**
 * RespCommand is used to handle response commands
 */
public class RespCommand extends Command implements Runnable
{
	//---------------------------------------------------
	// Local Constants
	//---------------------------------------------------

	private static final int ST_RESUME_REDIRECT=150;


	//---------------------------------------------------
	// Members
	//---------------------------------------------------

	private HttpRequestFacade request;
	private HttpResponseFacade response;

	private PxSocket serverSocket;
	private int resumeCode;

	private boolean respNeedsThread;
	private boolean clientClosed;
	private boolean serverClosed;
	private boolean closedPerformed;
	private boolean redirected;

	/**
	 * Fresh instances build a new server socket; their flags start false by Java defaults, so init
	 * does not reset them on this path.
	 */
	private RespCommand(int i, Client c)
	{
		init(i,c,true);
	}

	/**
	 * When b is false the command is being reused from the factory pool, so its existing socket is
	 * kept, the close and redirect flags are reset, and the socket is re-registered with the base
	 * class.
	 */
	private void init(int id, Client c, boolean b)
	{
		// The value 101 is the same one handleResponse treats as the start of a new response.
		super.init(id,101,c);

		if(b)
			this.serverSocket=c.makeSocket(id,65);
		else
		{
			this.redirected=false;
			this.closedPerformed=false;
			this.clientClosed=this.serverClosed=false;
			this.respNeedsThread=false;

			super.initSocket(this.serverSocket);
		}
	}

	public void fillsRequestInput(byte[] data, int offset, int length)
	{
		// No request input
	}

	/**
	 * Bytes received while an ack is pending are dropped. The last argument is false here, while
	 * serverClose passes true to mark the end of input.
	 */
	public void fillsResponseInput(byte[] data, int offset, int length)
	{
		if(this.pendingAck)
			return;

		this.serverSocket.getInputStream().fillsInput(
			data,offset,length,false);
	}

	public void handleAck(int requestId)
	{
		this.client.closeCommand(this);
	}

	/**
	 * If a pool thread is running, only the flag is set, and that thread's checkThreadExit
	 * performs the close.
	 */
	public synchronized void handleClientClose()
	{
		this.clientClosed=true;

		if(this.threadAlive)
			return;

		LogObject.setExtendStatusCode(
			request,LogObject.LOG_STATUS_CODE_CLIENT_ABORT_2);

		this.close();
	}

	public synchronized void handleServerClose()
	{
		this.serverClosed=true;

		if(this.threadAlive)
			return;

		this.serverClose(true);
	}

	/**
	 * When onThread is true (from handleServerClose), the public handleResponse is used, which may
	 * move the work to the pool; if a thread is started, that thread finishes the close. When
	 * onThread is false (from checkThreadExit on the pool thread), the response is processed
	 * directly.
	 */
	private void serverClose(boolean onThread)
	{
		LogObject.setExtendStatusCode(
			request,LogObject.LOG_STATUS_CODE_SERVER_FAILED);

		if (redirected)
		{
			// There is a new command in place.
			return;
		}

		PxInputStream in=this.serverSocket.getInputStream();
		// Any buffered bytes, or a parser still waiting for input, are finished first, so that a
		// response ended by the close is still delivered.
		if(in.hasAvailableInput() || in.needsInput())
		{
			// Handle the response
			in.fillsInput(null,0,0,true);
			if(onThread)
			{
				this.handleResponse();
				if(this.threadAlive)
					return;
			}

			else
				this.handleResponse(true);

			if (redirected)
			{
				// There is a new command in place.
				return;
			}
		}

		// If response handling already closed the command, no server-close notice is sent.
		if(this.closedPerformed)
			return;

		this.client.sendServerClose(this);
	}

	/**
	 * The request is released only outside states 101, 104 and 105. In this class, reaching 101 or
	 * 105 goes with a release of the request, and state 104 leaves the request to the redirect
	 * path.
	 */
	protected void close()
	{
		if(this.closedPerformed)
			return;

		if(!this.pendingAck)
		{
			if(this.timeout)
				this.client.sendTimeoutClose(this);
			else
				this.client.sendClientCloseAck(this);
		}

		if(this.state!=101 &&
		   this.state!=104 &&
		   this.state!=105
		)
		{
			this.request.aborted();
			HttpMessageManager.releaseRequest(this.request);
		}

		// closedPerformed makes later calls to close and serverClose no-ops, and makes
		// checkThreadExit end the pool loop.
		this.respNeedsThread=false;
		this.closedPerformed=true;
	}

	public void handleRespWentThrough()
	{
		// Nothing to do
	}

	public void handleRequest()
	{
		// No request
	}

	/**
	 * Entry point for the client. While a pool thread is active it returns at once, because that
	 * thread picks up new input through its loop.
	 */
	public synchronized void handleResponse()
	{
		if(this.threadAlive)
			return;

		// Check if there is something to handle
		if(!this.serverSocket.getInputStream().hasAvailableInput() &&
		   !this.serverClosed
		)
			return;

		// respNeedsThread is set once a headers callout has asked for a resume, so all later work
		// for that response runs on the pool.
		if(this.respNeedsThread)
		{
			// The flag is set before the start, under the lock, so that concurrent callers cannot
			// start a second thread.
			this.threadAlive=true;

			try
			{
				PxServer.getThreadPool().
					start(this);
			}

			catch(Exception e)
			{
				this.handleException(e,false);
			}
		}

		else
		{
			// Handle the response
			this.handleResponse(false);
		}
	}

	private void handleResponse(boolean onThread)
	{
		if(this.pendingAck)
			return;

		switch(this.state)
		{
			// There is no break here: after the request is made, control falls into case 102 so
			// that the headers are parsed at once.
			case 101:
			{
				this.request=this.client.makeRequest();
				this.response=(HttpResponseFacade)request.getResponse();

				// 1. Assign request to client and run client.init
				if(!this.client.init(this.request))
				{
					this.handleException(new IllegalStateException(
						"Request refused by the Proxylet Engine"),
						false);

					return;
				}
			}

			case 102:
			{
				this.handleNewResponse(onThread);
			}
			break;

			case 103:
			{
				this.handleBodyResponse();
			}
			break;

			case 105:
			{
				this.handleIgnorableResponse();
			}
			break;

			case 106:
			{
				this.handleBufferedResponse(onThread);
			}
			break;

			default:
			{
				this.handleException(new IllegalStateException(
					"Illegal State for Response: "+this.state),false);

				return;
			}
		}
	}

	private void handleNewResponse(boolean onThread)
	{
		try
		{
			PxInputStream in=this.serverSocket.getInputStream();

			boolean foundAll=false;

			// readResponse returns -1 on close, 0 when the whole message is parsed, 1 when the
			// headers are still incomplete, and any other value when the headers are done but body
			// remains.
			switch(in.readResponse(this.response))
			{
				case -1:
				{
					this.handleException(new IllegalStateException(
						"Unexpected CLOSE while processing response"),false);

					return;
				}

				case 0:
				{
					foundAll=true;
				}
				break;

				case 1:
				{
					this.state=102;
					return;
				}
			}

			if(foundAll)
			{
				// 3. Call response completecallout
				int i=this.engine.handleResponse(
					this.response,onThread);

				this.processResponse(i,onThread);
			}

			else
			if(this.buffResp)
			{
				this.state=102;
			}

			else
			{
				// 3. Call response headers callout
				int i=this.engine.handleHeaders(
					this.response,onThread);

				this.processResponseHeaders(i,onThread);
			}
		}

		catch(Throwable e)
		{
			this.handleException(e,false);
		}
	}

	private void handleBodyResponse()
	{
		try
		{
			boolean foundAll=false;
			PxInputStream in=this.serverSocket.getInputStream();
			switch(in.readResponse(this.response))
			{
				case -1:
				{
					this.handleException(new IllegalStateException(
						"Unexpected CLOSE while processing response"),false);

					return;
				}

				case 0:
				{
					foundAll=true;
				}
				break;

				case 1:
				{
					this.handleException(new IllegalStateException(
						"Unexpected state while parsing response"),false);

					return;
				}

				// When body is still pending, small chunks are held back. For example, 1000 bytes
				// buffered with 50000 remaining means waitForMoreBody returns true, so the method
				// waits.
				case 2:
				{
					// Check for size of body
					if(this.waitForMoreBody(
						this.response.getSize(),
						this.serverSocket.getInputStream().getRemainingBytes())
					)
						return;
				}
			}

			// 1. Call body callout if body is not null
			if(this.response.getProxyletsSize()>0)
				this.engine.handleBody(this.response,foundAll,true);

			if(foundAll)
			{
				this.state=101;
				this.respNeedsThread=false;
			}

			// 4. Write unparsed bytes
			this.response.writeBodyTo(this.serverSocket.getOutputStream(),
				foundAll);

			if(foundAll)
			{
				// 5. Notify the client to handle the next request
				this.client.requestDone(this);
				HttpMessageManager.releaseRequest(this.request);
			}

			else
				this.response.clearContent();
		}

		catch(Throwable e)
		{
			this.handleException(e,false);
		}
	}

	/**
	 * Used after the headers callout answered 104: the response was already written, so the
	 * remaining server body is discarded until flushResponseBody reports that it is all gone.
	 */
	private void handleIgnorableResponse()
	{
		try
		{
			// Flush the whole body
			if(!this.serverSocket.getInputStream().flushResponseBody())
				return;

			// If the whole body has been flushed, change state
			this.state=101;
		}

		catch(Throwable e)
		{
			this.handleException(e,false);
		}
	}

	/**
	 * Used after the headers callout answered 101: nothing is written until the whole body is
	 * read, then the body callout runs with last set to true.
	 */
	private void handleBufferedResponse(boolean onThread)
	{
		try
		{
			PxInputStream in=this.serverSocket.getInputStream();

			switch(in.readResponse(this.response))
			{
				case -1:
				{
					this.handleException(new IllegalStateException(
						"Unexpected CLOSE while processing response"),false);

					return;
				}

				case 1:
				{
					this.handleException(new IllegalStateException(
						"Unexpected state while parsing response"),false);

					return;
				}

				case 2:
				{
					// Waits for all the body
					return;
				}
			}


			// 3. Call response completecallout
			int i=this.engine.
				handleBody(this.response,true,onThread);

			this.processResponse(i,onThread);
		}

		catch(Throwable e)
		{
			this.handleException(e,false);
		}
	}

	/**
	 * 103 redirects, 104 writes the full response and ends the request, and 106 or 107 store the
	 * code and move to 108 for a resume on the pool thread. Any other value leaves the state
	 * unchanged.
	 */
	private void processResponse(int i, boolean onThread)
		throws Exception
	{
		switch(i)
		{
			case 103:
			{
				this.state=104;
				this.respNeedsThread=false;

				// Perform redirection
				this.redirect(onThread);
			}
			break;

			case 104:
			{
				this.state=101;
				this.respNeedsThread=false;
				this.response.writeTo(
					this.serverSocket.getOutputStream(),true);

				// Notify the Client regarding request termination
				this.client.requestDone(this);
				HttpMessageManager.releaseRequest(this.request);
			}
			break;

			case 106:
			case 107:
			{
				this.state=108;
				this.resumeCode=i;

				// On the pool thread, the run loop goes on with the resume itself.
				if(!onThread)
				{
					this.threadAlive=true;
					PxServer.getThreadPool().start(this);
				}
			}
			break;
		}
	}

	/**
	 * 104 writes the response and then ignores the remaining body (state 105), 105 to 107 wait for
	 * a resume (state 107), 101 buffers the body (state 106), 103 redirects, and 100 streams the
	 * headers and then the body (state 103).
	 */
	private void processResponseHeaders(int i, boolean onThread)
		throws Exception
	{
		switch(i)
		{
			case 104:
			{
				this.state=105;
				this.respNeedsThread=false;

				// 4. Write unparsed bytes
				this.response.writeTo(
					this.serverSocket.getOutputStream(),true);

				// Notify the Client regarding request termination
				this.client.requestDone(this);

				HttpMessageManager.releaseRequest(this.request);
			}
			break;

			case 105:
			case 106:
			case 107:
			{
				this.state=107;
				this.resumeCode=i;
				this.respNeedsThread=true;

				// On the pool thread, the run loop goes on with the resume itself.
				if(!onThread)
				{
					this.threadAlive=true;
					PxServer.getThreadPool().start(this);
				}
			}
			break;

			case 101:
			{
				this.state=106;
			}
			break;

			case 103:
			{
				this.state=104;
				this.respNeedsThread=false;

				// Perform redirection
				this.redirect(onThread);
			}
			break;

			case 100:
			{
				this.response.writeHeadersTo(
					this.serverSocket.getOutputStream(),
					true);

				this.state=103;

				// If there is too little body to be worth a callout yet, it stays buffered for
				// handleBodyResponse on the next input.
				if(this.waitForMoreBody(
					this.response.getSize(),
					this.serverSocket.getInputStream().
						getRemainingBytes())
				)
					return;

				// Call completecallout immediately
				this.engine.handleBody(this.response,false,true);

				// 4. Write unparsed bytes
				this.response.writeBodyTo(
					this.serverSocket.getOutputStream(),
					false);

				this.response.clearContent();
			}
			break;
		}
	}

	/**
	 * Off the pool thread, it only moves to ST_RESUME_REDIRECT and schedules itself, and run then
	 * calls it again with true. On the thread, redirected stops serverClose from acting on the old
	 * server stream.
	 */
	private void redirect(boolean onThread)
		throws IOException
	{
		if(!onThread)
		{
			this.state=ST_RESUME_REDIRECT;
			this.threadAlive=true;

			try
			{
				PxServer.getThreadPool().
					start(this);

				return;
			}

			catch(Exception e)
			{
				this.handleException(e,false);
				return;
			}

			catch(Throwable t)
			{
				return;
			}
		}

		this.redirected=true;


		// Nullify the response
		this.response.removeHeaders();
		this.response.clearContent();
		this.response.initProxyletState();

		// Start a RedirectClient
		RedirectClient rc=new RedirectClient();

		try
		{
			rc.redirect(this.request);
			int i=this.engine.
				handleResponse(this.response,true);

			switch(i)
			{
				// A second 103 recurses, and each round issues a new RedirectClient request.
				case 103:
				{
					// Redirect again
					this.redirect(true);
				}
				break;

				case 104:
				{
					 // Write unparsed bytes
					this.response.
						writeTo(this.serverSocket.getOutputStream(),
							true);

					this.client.requestDone(this);
					HttpMessageManager.releaseRequest(this.request);

					// Force close server socket connection.
					this.client.sendServerClose(this);
				}
				break;
			}
		}

		catch(Throwable e)
		{
			this.handleException(e,false);
		}
	}

	/**
	 * cur is the buffered body size and tot is the remaining byte count, with -1 for unknown.
	 * Returns true to wait. For example, cur 5000 with tot 2000 waits for the rest, while cur 5000
	 * with tot 10000 is processed now.
	 */
	private boolean waitForMoreBody(int cur, int tot)
	{
		if(tot==-1)
		{
			// If body size is bigger than 4096 bytes,
			// handle it anyway
			return cur<4096;
		}

		// If body size is bigger than 4096 bytes,
		// handle it anyway
		if(cur<4096)
			return true;

		// Check the remaining body size
		return tot<4096;
	}

	/**
	 * Called under the lock and returns true to end the run loop. A timeout or client close closes
	 * the command first. After a server close the loop continues only for a pending resume (107 or
	 * 108) on a command that is not closed.
	 */
	private boolean checkThreadExit()
		{
			// The other thread performed the close
			// No further processing required
			if(this.closedPerformed)
				return true;

			if(this.timeout || this.clientClosed)
			{
				this.close();
				return true;
			}

			else
			if(this.serverClosed)
			{
				this.serverClose(false);
				// A resume requested while closing goes on on this thread.
				return this.closedPerformed ||
					(this.state!=107 && this.state!=108);
			}

			else
			{
				// Keep looping while a resume is pending or more server input is already buffered.
				return this.state!=107 && this.state!=108 &&
				!this.serverSocket.
				getInputStream().hasAvailableInput();
			}
		}

	/**
	 * Each pass dispatches on the state and then checks for exit under the lock. threadAlive is
	 * cleared under that same lock, so the close handlers either see a live thread or handle the
	 * close themselves.
	 */
	public void run()
	{
		if ( null != this.request ) {
			this.request.setTraceContext();
		}
		try {
		while(true)
		{
			switch(this.state)
			{
				case 101:
				case 102:
				case 103:
				case 105:
				case 106:
				{
					try
					{
						this.handleResponse(true);

						// Check if there is something to handle
						// Check also if close was performed

						synchronized(this)
						{
							if(this.checkThreadExit())
							{
								this.threadAlive=false;
								return;
							}
						}

					}

					catch(Throwable e)
					{
						this.handleException(e,false);
						return;
					}
				}
				break;

				case 107:
				{
					try
					{
						this.processResponseHeaders(
							this.engine.resume(this.response,resumeCode),
							true);

						// Check if there is something to handle
						// Check also if close was performed

						synchronized(this)
						{
							if(this.checkThreadExit())
							{
								this.threadAlive=false;
								return;
							}
						}
					}

					catch(Throwable e)
					{
						this.handleException(e,false);
						return;
					}
				}
				break;

				case 108:
				{
					try
					{
						int i=this.engine.resume(this.response,this.resumeCode);
						this.processResponse(i,true);

						// Check if there is something to handle
						// Check also if close was performed

						synchronized(this)
						{
							if(this.checkThreadExit())
							{
								this.threadAlive=false;
								return;
							}
						}
					}

					catch(Throwable e)
					{
						this.handleException(e,false);
						return;
					}
				}
				break;

				case ST_RESUME_REDIRECT:
				{
					try
					{
						// The state is set to 104 before redirecting, so a close during the
						// redirect leaves the request to the redirect path.
						this.state=104;
						this.redirect(true);
						synchronized(this)
						{
							this.threadAlive=false;
							return;
						}
					}

					catch(Throwable e)
					{
						this.handleException(e,false);
						return;
					}
				}

			}
		}
		}
		finally {
			// The trace context is removed on every exit, including the early returns.
			TracerManager.removeContext();
		}
	}

	/**
	 * A LIFO stack of reusable commands, sized by setSize. setSize must run first, because
	 * makeCommand and releaseCommand lock on the array.
	 */
	public static class Factory
		implements CommandFactory
	{
		RespCommand[] commands;
		int index;

		public void setSize(int i)
		{
			if(this.commands==null)
			{
				this.commands=new RespCommand[i];
				this.index=0;
			}

			else
			{
				synchronized(this.commands)
				{
					// Shrinking keeps only the commands that fit; those above the new size are
					// dropped.
					if(i<this.index)
						this.index=i;

					RespCommand[]
						arr=new RespCommand[i];

					System.arraycopy(
						this.commands,0,arr,0,this.index);

					this.commands=arr;
				}
			}
		}

		public Command makeCommand(int i, Client c)
		{
			RespCommand dc=null;

			synchronized(this.commands)
			{
				if(this.index!=0)
				{
					dc=this.commands[--this.index];
					this.commands[this.index]=null;
				}
			}

			// A new command builds its own socket; a pooled one is reinitialised with b false so
			// its socket is reused.
			if(dc==null)
				dc=new RespCommand(i,c);

			else
				dc.init(i,c,false);

			return dc;
		}

		/**
		 * References are cleared and the input stream is reset before pooling. When the stack is
		 * full, the command is not kept.
		 */
		public void releaseCommand(Command c)
		{
			RespCommand rc=(RespCommand)c;

			rc.client=null;
			rc.request=null;
			rc.response=null;
			rc.serverSocket.getInputStream().init();

			synchronized(this.commands)
			{
				if(this.index!=this.commands.length)
					this.commands[this.index++]=rc;
			}
		}
	}
}
