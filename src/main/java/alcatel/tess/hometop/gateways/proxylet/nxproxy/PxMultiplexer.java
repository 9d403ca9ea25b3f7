/*
 * Carries framed messages for many clients over one TCP connection, which it either opens to
 * host:port or, in tester modes, accepts on a fixed listening port. Outgoing data enters through
 * send, which splits it into pooled Buffers with a 20-byte little-endian header and a 4-byte
 * trailer and queues them. A ProxyWriter thread drains that queue in batches onto a buffered
 * stream. Incoming frames are read on the thread that calls run and checked by their header magic
 * and trailer: keep-alives are dropped, DNS replies go to DNSManager and all other data goes to
 * the PxDemultiplexer handler. The setters must be called before run, and a failure on either
 * thread closes everything through disconnect.
 */
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.concurrent.QueueFactory;
import alcatel.tess.hometop.gateways.concurrent.QueueIF;
import alcatel.tess.hometop.gateways.proxylet.service.dns.DNSManager;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.ByteArrayManager;
import alcatel.tess.hometop.gateways.utils.Charset;
import alcatel.tess.hometop.gateways.utils.ObjectPool;
import alcatel.tess.hometop.gateways.utils.Recyclable;
import alcatel.tess.hometop.gateways.utils.Traces;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

public class PxMultiplexer implements Runnable {
	/**
	 * Builds the reader and the write queue but opens nothing; the socket is opened only when run
	 * calls setupSocket, and isFlag decides there whether to connect out or to listen.
	 */
	public PxMultiplexer(PxDemultiplexer handler, int isFlag) {
	    this.handler= handler;
	    reader= new ProxyReader();
		qWriter= QueueFactory.create("buffer", 1024);
		this.isFlag= isFlag;
	}

	/**
	 * Also sets the JVM-wide http.proxyHost system property, which every java.net HTTP connection
	 * in the process sees; a null host leaves the property unchanged but still clears the field
	 * that setupSocket connects to.
	 */
	public void setProxyHost(String host){
		if(host != null){
			System.setProperty("http.proxyHost",String.valueOf(host));
		}
		this.host= host;
	}
	
	public String getProxyHost(){
		return host;
	}
	
	/**
	 * Sets only the process-wide http.proxyPort property and a stored value; the multiplexed
	 * connection uses the port given to setProxyMuxPort.
	 */
	public void setProxyRegularPort(int port){
		System.setProperty("http.proxyPort",String.valueOf(port));
		this.regularPort= port;
	}
	
	public int getProxyRegularPort(){
		return regularPort;
	}
	
	public void setProxyMuxPort(int port){
		this.port= port;
	}
	
	public int getProxyMuxPort(){
		return port;
	}

	/**
	 * Called from the reading side when it fails: it closes the streams and the socket, then
	 * interrupts the writer thread.
	 */
	public void stopProxyReader(){
		disconnect();
		writer.interrupt();
	}

	/**
	 * Called from the writer thread when it fails; closing the socket makes a blocked read on the
	 * reading side fail with an IOException, which ends its loop.
	 */
	public void stopProxyWriter(){
		disconnect();
		reader.interrupt();
	}
	
	/**
	 * Blocks until the connection ends, because reader.run() is called directly on the current
	 * thread, so the ProxyReader thread object is never started. If setup fails, the handler is
	 * told it is disconnected and no thread is started.
	 */
	public void run() {
		try {
			setupSocket();
		} catch (IOException e) {
			Traces.http.logWarn("Cannot connect to http stack", e);
			disconnect();
			handler.disconnected();
			return;
		}
		Traces.http.logWarn(" Connected to http stack " + host + ":" + port);
		// A random value from 0 to 255 tags both thread names, so the reader and writer of one
		// connection can be matched in the logs.
		int id = random.nextInt(256);
		writer = new ProxyWriter();
		writer.setName("ProxyWriter-" + id);
		writer.start();
		Thread.currentThread().setName("ProxyReader-" + id);
		reader.run();
	}

	/**
	 * Frames content for one client channel and queues it for the writer thread, and returns
	 * silently when there is no socket or writer. For len 70000 it queues a 65535-byte chunk with
	 * flags (flags & FILTER_MASK)|DATA and then a 4465-byte chunk with the original flags, so only
	 * the last piece carries them. A len of 0 still queues one empty message.
	 */
	public void send(byte[] content, int off, int len,
					 long clientId, int clientSockId, int flags) throws IOException {
		// The check runs under the same lock that disconnect holds while it clears s, but the
		// framing and queuing below run without the lock.
		synchronized(this) {
			if(s==null || writer==null) {
				return;
			}
		}

		try {
			// messages larger than 65535 bytes are split into DATA chunks
			while(true) {
				int message_len= len;
				int message_flags= flags;
				if(len>CONTENT_SIZE_MAX) {
					message_len= CONTENT_SIZE_MAX;
					message_flags=
							(flags&FILTER_MASK)|DATA;
				}

				/* create message */
				Buffer buf= acquireBuf(magicTrailerLen+message_len);
				// acquireBuf was given the trailer length on top of the payload, and init adds
				// room for the header. With null content, size stays 0, so the header length field
				// is written as 0.
				if (content != null) {
					buf.setContent(content, off, message_len);
				}

				/* add magic */
				put_32(buf.content, magicHeaderVal, MAGIC_OFFSET);

				/* add version */
				put_8(buf.content, 0, VERSION_OFFSET);

				/* add flags */
				put_8(buf.content, message_flags, FLAGS_OFFSET);

				/* add len */
				put_16(buf.content, buf.size, LEN_OFFSET);

				/* add clientId */
				put_64(buf.content, clientId, CLIENTID_OFFSET);

				/* add clientSockId */
				put_32(buf.content, clientSockId, CHANNELID_OFFSET);

				/* add magic trailer */
				buf.setTrailer();

				// Checked after framing: if the writer thread has died, the buffer goes back to
				// the pool and any remaining chunks are dropped without reporting an error to the
				// caller.
				if (!writer.isAlive()) {
					Traces.http.logWarn(
							"ProxyWriter is not alive. Stop write data to qWriter. " +
									"Guess the connection to http_stack is reset.");
					releaseBuf(buf);
					return;
				}
				qWriter.put(buf);

				off+= message_len;
				len-= message_len;
				if(len<=0)
					break;
			}
		} catch (InterruptedException e) {
			Traces.http.logWarn("Proxy: failed to send message", e);
			// The interrupt status is set again, and the exception is rethrown as
			// InterruptedIOException so callers only have to handle IOException.
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Proxy: failed to send message");
		}
	}
	
	// only for callout
	public boolean isCallout() {
		// Compares for equality, so an isFlag that combines IS_CALLOUT_SERVER with other bits
		// gives false.
		return isFlag == IS_CALLOUT_SERVER;
	}

    /* -------------------------------- private ---------------------------- */
    private class ProxyReader extends Thread {
		ProxyReader() {
		}
		
		/**
		 * setupSocket calls this after opening each connection, before any frame is read.
		 */
		public void init() {
			buffer.init();
		}
		
		/**
		 * Tells the handler it is connected, then reads frames until an I/O error. A read timeout
		 * arrives as SocketTimeoutException, a subclass of InterruptedIOException, when nothing
		 * came within keepAliveTimeout. The writer thread's finally also calls
		 * handler.disconnected, so the handler can hear it twice for one connection.
		 */
		public void run() {
		    handler.connected();
		    try 
			{
		    	for(;;) {
				    demultiplex();
				}
		    } catch (InterruptedIOException e) {
		    	Traces.http.logWarn("HttpProxy: read timeout: no keepAlive received from "
				+ host + ":" + port);
		    	stopProxyReader();
		    } catch (IOException e) {
		    	Traces.http.logWarn("HttpProxy: reader thread io error from "
				+ host + ":" + port + ". " + e.toString());
		    	stopProxyReader();
		    } finally {
		    	handler.disconnected();
		    }
		}

		private PxBuffer buffer= new PxBuffer(512000);

		/**
		 * These header objects are reused: the same instance is passed to processData for each
		 * frame and is overwritten by the next one.
		 */
		private MuxHeader muxHeader= new MuxHeader();
		private SmsMuxHeader smsMuxHeader = new SmsMuxHeader();  // header for sms proxy messages
		
		/**
		 * Reads one 20-byte header, then the variable part chosen by the version byte. Header
		 * fields are read back from buffer.consumed, the position just past the bytes read, using
		 * the *_REVERSE offsets. A bad magic or trailer throws IOException, which ends the
		 * connection.
		 */
		private void demultiplex() throws IOException {
			while(true) {
				TracerManager.removeContext();
				// Clears the tracer context left by the previous frame before the next blocking
				// read.
				buffer.read(in, HEADER_SIZE);
				int i= buffer.consumed;
				// With consumed at 20, these reads land on magic at 0, version at 4, flags at 5,
				// len at 6, clientId at 8 and channel at 16.
				int magic= get_32(buffer.data, i - VERSION_MAGIC_REVERSE);
				int version= get_8(buffer.data, i - VERSION_OFFSET_REVERSE);
				int flags= get_8(buffer.data, i - FLAGS_OFFSET_REVERSE);
				int len= get_16(buffer.data, i - LEN_OFFSET_REVERSE);
				long clientId= get_64(buffer.data, i - CLIENTID_OFFSET_REVERSE);
				int clientSockId= get_32(buffer.data, i - CHANNELID_OFFSET_REVERSE);

				if(magic!=magicHeaderVal) {
					Traces.http.logErr("Bad magic header");
					throw new IOException("Connection closed");
				}
				// Version 1 (DATA) frames carry two extra 32-bit values before the content. With
				// len 10 the read takes 22 bytes: clientUid at consumed-22, userTypeNumber at
				// consumed-18, content at consumed-14 and the trailer at consumed-4.
				if (version==DATA) {
					buffer.read(in, 8 + len + 4);
					int clientUid = get_32(buffer.data, buffer.consumed - len - 8 - 4);
					int userTypeNumber = get_32(buffer.data, buffer.consumed - len - 4 - 4);
					int ptrMagic= get_32(buffer.data, buffer.consumed - 4);
					if (ptrMagic!=magicTrailerVal) {
						Traces.http.logErr("Bad magic trailer");
						throw new IOException("Connection closed");
					}
					smsMuxHeader.set(clientId, clientSockId, flags, clientUid, userTypeNumber);
					// Empty content is passed as null data, so handlers must accept a null array
					// when len is 0.
					if (len==0) {
						processData(null, 0, 0, smsMuxHeader);
						continue;
					}
					processData(buffer.data, buffer.consumed - len - 4, len, smsMuxHeader);
				} else if (version==0) {
					muxHeader.set(clientId, clientSockId, flags);
					buffer.read(in, len + 4);
					int ptrMagic= get_32(buffer.data, buffer.consumed - 4);
					if (ptrMagic!=magicTrailerVal) {
						Traces.http.logErr("Bad magic trailer");
						throw new IOException("Connection closed");
					}
					if (len==0) {
						processData(null, 0, 0, muxHeader);
						continue;
					}
					processData(buffer.data, buffer.consumed - len - 4, len, muxHeader);
				} else if (version==3) {
					// the content length follows the header as a 32 bit value
					buffer.read(in, 4);
					// Version 3 replaces the 16-bit header length with this 32-bit one, which
					// allows content above 65535 bytes. The check rejects negative lengths and any
					// length for which len+4 would overflow an int.
					len = get_32(buffer.data, buffer.consumed - 4);
					if (len < 0 || len > Integer.MAX_VALUE - magicTrailerLen) {
						Traces.http.logErr("Bad content length: " + len);
						throw new IOException("Connection closed");
					}
					muxHeader.set(clientId, clientSockId, flags);
					muxHeader.type = 3;
					buffer.read(in, len+4);
					int ptrMagic= get_32(buffer.data, buffer.consumed-4);
					if (ptrMagic!=magicTrailerVal) {
						Traces.http.logErr("Bad magic trailer");
						throw new IOException("Connection closed");
					}
					if (len == 0) {
						processData(null, 0, 0, muxHeader);
						continue;
					}
					processData(buffer.data, buffer.consumed - len - 4, len, muxHeader);
				}
			}
		}

		/**
		 * Sets the tracer context for this channel first, so log lines written while handling the
		 * frame carry it. Exceptions from handler.handleProxyData are logged and swallowed, so one
		 * bad message does not end the reader loop.
		 */
		private
		void processData(byte[] data, int offset, int len, final MuxHeader header) {
			
			TracerManager.setContext(handler.getTracerContext(header.sessionId,
				header.channelId, header.flags));
			
			// KEEP_ALIVE_FLAGS is the int 0xff, which matches the 0 to 255 value that get_8
			// returned.
			if(header.flags == KEEP_ALIVE_FLAGS) {
				if (Traces.http.isEnabled(7)) {
					StringBuffer b = new StringBuffer(110 + len);
					b.append("RECEIVED proxy KEEP_ALIVE message <<\n");
					b.append("header [clid=");
					b.append(header.sessionId);
					b.append(", clientSockId=");
					b.append(header.channelId);
					b.append(", flags=");
					b.append(header.flags);
					b.append(", bytes=");
					b.append(len);
					b.append("]");
					Traces.http.logDebug(b.toString());
				}
				return;
			} else {
				if (Traces.http.isEnabled(7)) {
					StringBuffer b = new StringBuffer(110 + len);
					b.append("RECEIVED proxy message <<\n");
					b.append("header [clid=");
					b.append(header.sessionId);
					b.append(", clientSockId=");
					b.append(header.channelId);
					b.append(", flags=");
					b.append(header.flags);
					b.append(", bytes=");
					b.append(len);
					b.append("]");
					if (len!=0) {
						b.append("\n\n");
						b.append(new String(data, offset, len));
					}
					Traces.http.logDebug(b.toString());
				}
			}
			
			// For DNS replies, a channelId of 0 means a list of entries follows; any other
			// channelId gives an empty result.
			if (header.flags == DNS_GET_BY_ADDR || header.flags == DNS_GET_BY_NAME) {
				String[] response;
				if (header.channelId==0) {
					// 16 bit count followed by ';' terminated entries
					int n = ((data[offset]&0xFF) << 8) | (data[offset+1]&0xFF);
					response = new String[n];
					if (n>0) {
						offset += 2;
						int s = offset;
						try {
							// Each entry runs up to the next ';', and scanning starts one byte
							// past the entry start, so the first byte is never taken as a
							// terminator. For a count of 2 and the bytes "a;bc;" the result is "a"
							// and "bc". Running off the array throws, and the catch replaces the
							// whole result with an empty array.
							for (int i=0; i<n; i++) {
								while (data[++offset]!=';');
								response[i] = Charset.makeString(data, s, offset - s);
								s = ++offset;
							}
						} catch (Throwable t) {
							Traces.http.logErr(
									"Invalid DNS response from Stack", t);
							response = new String[0];
						}
					}
				} else {
					response = new String[0];
				}
				if (header.flags == DNS_GET_BY_ADDR) {
					// Both branches make the same call; notify gets the negated channelId, which
					// is 0 whenever entries were parsed.
					DNSManager.notify(header.sessionId, response, - header.channelId);
				} else {
					DNSManager.notify(header.sessionId, response, - header.channelId);
				}
			} else {
			    try	{
					handler.handleProxyData(data, offset,
						len, header);
				}
				catch (Throwable t) {
					Traces.http.logNotice("Exception while handling proxy data",
						t);
				}
			}
		}
   	}

	/** private class used to write queued buffers to proxy */
	private class ProxyWriter extends Thread {
		ProxyWriter() {
		}

		/**
		 * Each take fills up to the 128 slots of bufs and returns how many it stored. Each buffer
		 * is written, then the stream is flushed once per batch, so the 8192-byte
		 * BufferedOutputStream can join small frames. Any error or interrupt closes the connection
		 * and reports disconnected.
		 */
		public void run()
		{
			try {
				for (int b_off= 0;; ) {
					b_off = qWriter.take(bufs);
					for(int i= 0; i<b_off; i++) {
						writeBuffer((Buffer)bufs[i]);
					}
					out.flush();
				}
			} catch (InterruptedException e) {
				Traces.http.logWarn("ProxyWriter: writer thread interrupted from "
					+ host + ":" + port);
				stopProxyWriter();
			} catch (Throwable t) {
				Traces.http.logWarn("ProxyWriter: got unexpected exception from "
					+  host + ":" + port, t);
				stopProxyWriter();
			} finally {
				handler.disconnected();
			}
		}

		/**
		 * Writes header, content and trailer in one call, 20 + size + 4 bytes. The finally returns
		 * the buffer to the pool even when the write throws.
		 */
		private
		final void writeBuffer(Buffer buf) throws IOException
		{
			try {
				TracerManager.setContext(handler.getTracerContext(
					buf.getClientId(), buf.getClientSockId(), buf.getFlags()));
				if (Traces.http.isEnabled(7)) {
					Traces.http.logDebug("SENDING proxy message >>\n" + buf.toString() + "\n\n");
				}
				out.write(buf.content, 0, HEADER_SIZE + buf.size + magicTrailerLen);
			}
			finally {
				releaseBuf(buf);
			}
		}

		/** buffers taken from the write queue */
		private Object [] bufs= new Object[128];
	}


	/** pooled buffer containing message data */
	public static class Buffer implements Recyclable {
		public boolean isValid() {
			return true;
		}

		/**
		 * Gives the array back to ByteArrayManager and clears the reference, so a recycled Buffer
		 * has no array until init gives it a new one.
		 */
		public void recycled() {
			ByteArrayManager.releaseByteArray(content);
			size= 0;
			content= null;
		}

		public void init(int len) {
			content= ByteArrayManager.getByteArray(HEADER_SIZE + len);
		}

		/**
		 * The payload is placed right after the 20-byte header, so the array must hold HEADER_SIZE
		 * + len bytes, plus the trailer.
		 */
		public void setContent(byte[] buf, int off, int len) {
			System.arraycopy(buf, off, content, HEADER_SIZE, len);
			size= len;
		}

		/**
		 * Must follow setContent, because the trailer position depends on size: with size 10 the
		 * trailer fills bytes 30 to 33.
		 */
		public void setTrailer() {
			System.arraycopy(magicTrailer, 0, content,
				HEADER_SIZE + size, magicTrailerLen);
		}
		
		/**
		 * Decodes the header fields back from content rather than keeping them in separate fields.
		 */
		public String toString() {
			StringBuffer b = new StringBuffer();
			int flags = 0xFF & content[FLAGS_OFFSET];
			int clientSockId = PxMultiplexer.get_32(content, CHANNELID_OFFSET);
			long clientId = PxMultiplexer.get_64(content, CLIENTID_OFFSET);
			b.append("header [clid="+clientId+", clientSockId="+clientSockId+
					", flags="+flags+", bytes="+size+"]\n\n");
			if (size > 0)
				b.append(new String(content, HEADER_SIZE, size));
			return b.toString();
		}
		
		public int getClientSockId() {
			return PxMultiplexer.get_32(content, CHANNELID_OFFSET);
		}
		
		public long getClientId() {
			return PxMultiplexer.get_64(content, CLIENTID_OFFSET);
		}
		
		public int getFlags() {
			return PxMultiplexer.get_8(content, FLAGS_OFFSET);
		}

		/**
		 * content holds the header, the payload and the trailer in that order; size counts payload
		 * bytes only.
		 */
		byte[] content;
		int size= 0;
	}

	/**
	 * len must already include the 4-byte trailer; init adds room for the header.
	 */
	private static Buffer acquireBuf(int len) {
		Buffer r= (Buffer)bufferPool.acquire();
		r.init(len);
		return r;
	}

	/** put a Buffer ALREADY EXTRACTED from this.pool back in the pool */
	private static void releaseBuf(Buffer buf) {
		bufferPool.release(buf);
	}

	/**
	 * Under the object lock, empties the write queue and returns each buffer to the pool, then
	 * closes input, output, socket and server socket, ignoring close errors. Only s and servSock
	 * are set to null, and s is what send checks before it queues.
	 */
	private void disconnect() {
		synchronized(this) {
			try {
				Object o;
				while((o= qWriter.poll(0))!=null) {
					releaseBuf((Buffer)o);
				}
			}
			catch (InterruptedException e) {
			}
			if(in!=null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
			if(out!=null) {
				try {
					out.close();
				}
				catch (IOException e) {
				}
			}
			if(s!=null) {
				try {
					s.close();
				}
				catch (IOException e) {
				}
				s= null;
			}
			if(servSock!=null) {
				try {
					servSock.close();
				}
				catch (IOException e) {
				}
				servSock= null;
			}
		}
	}

	/**
	 * Empties the write queue, sets the read timeout, then opens the connection. The client bits
	 * are tested before the tester bits.
	 */
	private synchronized void setupSocket() throws IOException {
		try {
			while(qWriter.poll(0)!=null) {
			}
		} catch (InterruptedException e) {
		}
		
		// The read timeout is the keep-alive interval plus a 2000 ms margin, so 30000 gives 32000;
		// a peer that is silent that long makes the reader's read time out. An interval of 0 stays
		// 0, which setSoTimeout treats as no timeout.
		keepAliveTimeout = GWUtils.getSoftTcpKlvIntvlMs();
		if (keepAliveTimeout > 0) {
			keepAliveTimeout += 2000;
		}
		
		// Any of the three client bits makes this side connect out to host:port; otherwise a
		// tester bit makes it listen on a fixed port and block until one peer connects.
		if((isFlag&(IS_HTTP_CLIENT|IS_SMS_CLIENT|IS_CALLOUT_SERVER))!=0) {
			Traces.http.logWarn("PxMultiplexer: Connecting to http stack on addr "
				+ host + ":" + port);

			if(host==null) {
				throw new IOException("no http stack address available");
			}

			s= new Socket(host, port);
			s.setKeepAlive(true);
			// Disabling Nagle's algorithm sends small frames without delay once the writer
			// flushes.
			s.setTcpNoDelay(true);
			s.setSoTimeout(keepAliveTimeout);
			in= s.getInputStream();
			out = new BufferedOutputStream(s.getOutputStream(),8192);
		} else {
			if((isFlag&IS_CLIENT_TESTER)!=0) {
				servSock= new ServerSocket(DEFAULT_MULTIPLEX_CLIENT_PORT);
			} else if((isFlag&IS_CALLOUT_TESTER)!=0) {
				servSock= new ServerSocket(DEFAULT_FILTER_PORT);
			} else {
				throw new RuntimeException("setupSocket: invalid isFlag: " + isFlag);
			}

			s= servSock.accept();
			s.setKeepAlive(true);
			s.setTcpNoDelay(true);
			s.setSoTimeout(keepAliveTimeout);
			in= s.getInputStream();
			out= new BufferedOutputStream(s.getOutputStream(),8192);
		}
		reader.init();
	}

	private PxDemultiplexer handler;
	private InputStream in;
	private OutputStream out;
	private ServerSocket servSock;
	private Socket s;

	/**
	 * Shared queue: send puts into it from the caller's threads, ProxyWriter takes from it, and
	 * disconnect and setupSocket empty it.
	 */
	private QueueIF qWriter;
	private ProxyWriter writer;
	private ProxyReader reader;
	private int sn;

	/** proxy connect address & port */
	private String host;
	/**
	 * Used by setupSocket only when connecting out; the listening modes use the fixed port
	 * constants.
	 */
	private int port;
	private int regularPort;

	/** buffer pool for allocation of Buffer instances */
	private static ObjectPool bufferPool;

	private static byte[] blankHeader;

	/**
	 * Used only to pick the id in the thread names.
	 */
	private static Random random= new Random(System.currentTimeMillis());
	private int isFlag;
	/**
	 * Socket read timeout in milliseconds, set by setupSocket for each connection.
	 */
	private int keepAliveTimeout;
	
	/* -------------------------------- static ---------------------------- */

	public static final int DEFAULT_FILTER_PORT = 7777;
	public static final int DEFAULT_MULTIPLEX_CLIENT_PORT = 8888;
	public static final int DEFAULT_SIMPLEX_CLIENT_PORT = 9999;


	/* -------------------------------- common ---------------------------- */

	/** message flag values. */
	public static final int CLIENT_FLAGS= (byte)0x0;
	/**
	 * Filter kinds live in the high nibble selected by FILTER_MASK; on split chunks send keeps
	 * that nibble and sets the low bits to DATA.
	 */
	public static final int PRE_FILTER_FLAGS= (byte)0x20;
	public static final int POST_FILTER_FLAGS= (byte)0x40;
	public static final int REDIRECT_FILTER_FLAGS= (byte)0x60;
	/**
	 * Written as a plain int, because (byte)0xff would be -1 and could never equal the result of
	 * get_8.
	 */
	public static final int KEEP_ALIVE_FLAGS= 0xff;

	public static final int CONFIRM_FLAGS= (byte)0x01;
	public static final int CANCEL_FLAGS= (byte)0x03;

	public static final int ACK_MASK= 0x80;
	public static final int FILTER_MASK= 0xf0;
	public static final int NO_FILTER_MASK= 0x0f;

	/** client states. */
	public static final int NONE= 0;
	/**
	 * DATA is also the version value that demultiplex treats as the extended frame format.
	 */
	public static final int DATA= 1;
	public static final int CLOSED= 2;
	public static final int CONFIGURE= 3;
	public static final int CONFIGURE_CONNECTION= 4;
	public static final int WENT_THROUGH= 5;
	public static final int RELEASE= 6;
	public static final int CONNECT_V4= 7;
	public static final int SESSION= 8;
	public static final int DNS_GET_BY_NAME= 'a';
	public static final int DNS_GET_BY_ADDR= 'b';

	/** DM types */
	public static final int IS_HTTP_CLIENT= 0x01;
	public static final int IS_CALLOUT_SERVER= 0x02;
	public static final int IS_CLIENT_TESTER= 0x04;
	public static final int IS_CALLOUT_TESTER= 0x08;
	public static final int IS_SMS_CLIENT= 0x10;

	/** proxy message for direct connection */
	public static final String SET_NEXT_HOP= "set_next_hop:";
	public static final String NEXT_HOP_DIRECT= "direct";

	/**
	 * Header layout: magic at 0 (4 bytes), version at 4, flags at 5, length at 6 (2 bytes),
	 * clientId at 8 (8 bytes), channel at 16 (4 bytes), all little-endian.
	 */
	protected static final int HEADER_SIZE= 20;

	protected static final int MAGIC_OFFSET= 0;
	protected static final int VERSION_OFFSET= 4;
	protected static final int FLAGS_OFFSET= 5;
	protected static final int LEN_OFFSET= 6;
	protected static final int CLIENTID_OFFSET= 8;
	protected static final int CHANNELID_OFFSET= 16;

	/**
	 * 65535 is the largest value of the 16-bit length field, so send splits anything longer.
	 */
	protected static final int CONTENT_SIZE_MAX= (1<<16)-1;

	// offsets counted back from the end of the header
	protected static final int VERSION_MAGIC_REVERSE= 0x14;
	/**
	 * These count back from the end of the header: HEADER_SIZE - 4 = 16 bytes back lands on the
	 * version at offset 4, and VERSION_MAGIC_REVERSE, 0x14 = 20, lands on the header start.
	 */
	protected static final int VERSION_OFFSET_REVERSE= HEADER_SIZE-4;
	protected static final int FLAGS_OFFSET_REVERSE= HEADER_SIZE-5;
	protected static final int LEN_OFFSET_REVERSE= HEADER_SIZE-6;
	protected static final int CLIENTID_OFFSET_REVERSE= HEADER_SIZE-8;
	protected static final int CHANNELID_OFFSET_REVERSE= HEADER_SIZE-16;

	/**
	 * Every frame starts with this value and ends with magicTrailerVal; a mismatch on read closes
	 * the connection.
	 */
	private static final int magicHeaderVal= 0x5d93ac13;
	private static final byte[] magicTrailer= new byte[4];

	//  length of the magic trailer
	private static final int magicTrailerLen= 4;
	private static final int magicTrailerVal= 0x7e33a1d5;

	static {
		// The trailer bytes are built once here, in put_32's byte order, so setTrailer only has to
		// copy them.
		put_32(magicTrailer, magicTrailerVal, 0);
		try {
			blankHeader= new byte[HEADER_SIZE];
			bufferPool= new ObjectPool(Buffer.class);
		}
		catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}

	private static final String NOMEM= "proxy: nomem";
	private static final String SERVER_READ_ERROR= "proxy: read error";
	private static final String SERVER_WRITE_ERROR= "proxy: write error";
	private static final String SSL_ERROR= "proxy: ssl error";
	private static final String SSL_CONNECT_ERROR= "proxy: ssl connect error";
	private static final String FILTER_ERROR= "proxy: filter error";

	/* -------------------------------- static tools ---------------------------- */
	public static final void put_64(byte [] buf, long value, int pos) {
		// All put_* write the least significant byte first: put_32 of 0x01020304 writes 04 03 02
		// 01.
		buf[pos++]= (byte)(value);
		buf[pos++]= (byte)(value>>8);
		buf[pos++]= (byte)(value>>16);
		buf[pos++]= (byte)(value>>24);
		buf[pos++]= (byte)(value>>32);
		buf[pos++]= (byte)(value>>40);
		buf[pos++]= (byte)(value>>48);
		buf[pos]= (byte)(value>>56);
	}

	public static final void put_32(byte [] buf, int value, int pos) {
		buf[pos++]= (byte)(value);
		buf[pos++]= (byte)(value>>8);
		buf[pos++]= (byte)(value>>16);
		buf[pos]= (byte)(value>>24);
	}

	public static final void put_24(byte [] buf, int value, int pos) {
		buf[pos++]= (byte)(value);
		buf[pos++]= (byte)(value>>8);
		buf[pos]= (byte)(value>>16);
	}

	public static final void put_16(byte [] buf, int value, int pos) {
		buf[pos++]= (byte)(value);
		buf[pos]= (byte)(value>>8);
	}

	public static final void put_8(byte [] buf, int value, int pos) {
		buf[pos]= (byte)value;
	}

	public static final int get_8(byte [] buf, int pos) {
		return (buf[pos]&0xff);
	}

	public static final int get_16(byte [] buf, int pos) {
		return ((buf[pos+1]&0xff)<<8)|(buf[pos]&0xff);
	}

	public static final int get_32(byte [] buf, int pos) {
		// The top byte is not masked, so its sign carries into the result while the lower bytes
		// are masked; four 0xff bytes give -1.
		return ((((buf[pos+3]<<8)|(buf[pos+2]&0xff))<<8)|(buf[pos+1]&0xff))<<8|(buf[pos]&0xff);
	}

	public static final long get_64(byte [] buf, int pos) {
		// Same scheme as get_32, with the top byte cast to long before shifting so all 64 bits are
		// kept.
		return (((((((((((((((long)buf[pos+7]<<8)|(buf[pos+6]&0xff))<<8)|(buf[pos+5]&0xff))<<8)
			|(buf[pos+4]&0xff))<<8)|(buf[pos+3]&0xff))<<8)|(buf[pos+2]&0xff))<<8)|(buf[pos+1]&0xff))<<8)
			|(buf[pos]&0xff));
	}

	/**
	 * Number of frames queued by send and not yet taken by the writer thread.
	 */
	public synchronized int getQueueSize(){
	    return qWriter.size();
	}
}
