/*
 * Represents one multiplexed stream, keyed by a client id and a client socket id, on top of a
 * PxMultiplexer. Writes and control calls all go through the multiplexer's send, carrying the
 * socket's current flag bits. Instances are pooled: recycled() clears the ids, the handler and the
 * multiplexer, so setMux and the id setters must run again before any send or close.
 */
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

import alcatel.tess.hometop.gateways.utils.Recyclable;

import java.io.IOException;

public class PxSocket implements Recyclable
{
	public static final int		CALLOUT_CLIENT = 1;
	public static final int		CALLOUT_SERVER = 2;
	public static final int		HTTP_CLIENT	   = 3;

	private PxInputStream			pxIn = new PxInputStream(this);
	private PxOutputStream			pxOut= new PxOutputStream(this);
	private long					clid;
	private int						clientSockId;
	private int						serverSockId;
	private	int						flags;
	private PxMultiplexer			pxMux;
	private PxClientHandler			clientHandler;

	public PxInputStream getInputStream() { return pxIn; }
	public PxOutputStream getOutputStream() { return pxOut; }
	public long getClientId() { return clid; }
	public int getClientSockId() { return clientSockId; }
	public int getServerSockId() { return serverSockId; }

	public void setMux(PxMultiplexer pxMux) 
	{
		// Setting the multiplexer also stamps the last-access time.
		access();
		this.pxMux = pxMux;
	}

	public void setClientId(long clid) { this.clid = clid; }
	public void setClientSockId(int clientSockId) { this.clientSockId = clientSockId; }
	public void setServerSockId(int serverSockId) { this.serverSockId = serverSockId; }
	public void setFlags(int flags) { this.flags = flags; }
	public int getFlags() { return flags; }

	public void sendNextHop(String host, int port) throws IOException {
		// The next hop is sent as a text command with the fixed flag value 4, not with this
		// socket's flags.
		byte[]	buf = ("set_next_hop:" + host + ":" + port).getBytes();
		pxMux.send(buf, 0, buf.length, clid, clientSockId, 4);
	}

	public void setRedirectFlag(boolean bRedirect) {
		// Both branches leave 0x40 set: from flags 0, true gives 0x60 and false gives 0x40.
		if( bRedirect ) {
			flags = flags & ~0x40;
			
			flags = flags | 0x60;
		} else {
			flags = flags & ~0x60;
			flags = flags | 0x40;
		}
	}
		
	public void setRespondFlag(boolean bRespond) {
		// Exactly one of 0x20 and 0x40 ends up set, 0x40 for true and 0x20 for false, and other
		// bits are kept.
		if( bRespond ) {
			flags = flags & ~0x20;
			flags = flags | 0x40;
		} else {
			flags = flags & ~0x40;
			flags = flags | 0x20;
		}
	}

	PxClientHandler getClientHandler() { return clientHandler; }
	void setClientHandler(PxClientHandler clientHandler) { this.clientHandler = clientHandler; }

	void send(byte[] buffer, int offset, int len) throws IOException
	{
		pxMux.send(buffer, offset, len, clid, clientSockId, flags);
	}

	public void close(int closeType) throws IOException {
		// end-of-stream flag, plus the direction depending on the close type
		flags = 2;

		// Earlier flag bits are dropped: CALLOUT_SERVER gives 0x42, CALLOUT_CLIENT gives 0x22, and
		// any other type leaves 2.
		switch( closeType ) {
			case CALLOUT_CLIENT : {
				flags |= 0x20;

				break;
			}
			case CALLOUT_SERVER : {
				flags |= 0x40;

				break;
			}
			case HTTP_CLIENT : {
				flags |= 0;

				break;
			}
		}

		// An IOException from this empty send skips closing the streams.
		pxMux.send(null, 0, 0, clid, clientSockId, flags);
		pxIn.close();
		pxOut.close();
	}

	//
	// recycling
	//
	private static long	MAX_RECYCLE_TIME = 60000;
	private long		lastAccessTime;
	private long		recycleTime;

	public void access() { lastAccessTime = System.currentTimeMillis(); }
	public long getLastAccessTime() { return lastAccessTime; }

	public boolean isValid() { 
		// A socket counts as reusable for 60000 ms after recycled().
		return System.currentTimeMillis() - recycleTime < MAX_RECYCLE_TIME;
	}

	public void recycled() {
		clientHandler = null;
		clid = 0;
		clientSockId = -1;
		serverSockId = -1;
		flags = 0;
		recycleTime = System.currentTimeMillis();
		pxIn.init();
		pxMux = null;
		lastAccessTime = 0;
	}
}
