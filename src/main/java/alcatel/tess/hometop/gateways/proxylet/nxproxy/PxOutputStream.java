/*
 * Turns OutputStream writes into PxSocket.send calls, so every write, even of one byte, becomes
 * one send.
 */
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

import java.io.IOException;
import java.io.OutputStream;

public class PxOutputStream extends OutputStream {
	PxOutputStream(PxSocket sock) {
	    pxSock= sock;
	}

	/**
	 * Allocates a new one-byte array on each call, so writing byte by byte sends one message per
	 * byte.
	 */
	public void write(int b) throws IOException {
		byte[] bytes= new byte[1];
		bytes[0]= (byte)b;
		write(bytes, 0, 1);
	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		pxSock.send(b, off, len);
	}

	private PxSocket pxSock;
}
