package alcatel.tess.hometop.gateways.proxylet.nxproxy;

import alcatel.tess.hometop.gateways.proxylet.http.HttpInputStream;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.utils.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is a dedicated input stream used by the current proxylet.
 * It is essentially an ad-hoc way to parse data received.
 * Data read by this stream are coming back from a NX Proxy node.
 */
public class PxInputStream
    extends InputStream
{
    /**
     * Both sizes are public and mutable; changes affect buffers created or reinitialized
     * afterwards.
     */
    public static int CONTENT_INIT_SIZE = 1024;
    public static int CONTENT_MAX_SIZE = 4 * 1024;

    // Where the data coming from the proxy are appended
    private ByteBuffer buf = new ByteBuffer(CONTENT_INIT_SIZE);

    // Socket which feeds this stream and receives the input flags
    private PxSocket pxSock;

    // HTTP parser reading its data from this stream
    private HttpInputStream hin = new HttpInputStream(this);

    /**
     * Set only when fillsInput receives a non-null buffer; cleared by every parse, flush and init.
     */
    private boolean hasAvailableInput;

    /**
     * Builds a new <code>PxInputStream</code>.
     */
    public PxInputStream(PxSocket pxSock)
    {
        // The parser starts non-blocking; only fillsInput switches it to blocking, on flags or end
        // of input.
        hin.doBlock(false);
        this.pxSock = pxSock;
    }

    public synchronized int readRequest(HttpRequestFacade req)
        throws IOException
    {
        // Cleared before parsing so that afterwards it reports only data appended by later
        // fillsInput calls.
        hasAvailableInput = false;
        int ret = hin.readRequest(req);
        buf.init();
        return ret;
    }

    public synchronized int readResponse(HttpResponseFacade res)
        throws IOException
    {
        hasAvailableInput = false;
        int ret = hin.readResponse(res);
        buf.init();
        return ret;
    }

    public synchronized boolean flushRequestBody()
        throws IOException
    {
        hasAvailableInput = false;
        boolean ret = hin.flushRequestBody();
        buf.init();
        return ret;
    }

    public synchronized boolean flushResponseBody()
        throws IOException
    {
        hasAvailableInput = false;
        boolean ret = hin.flushResponseBody();
        buf.init();
        return ret;
    }

    public synchronized int getRemainingBytes()
    {
        return hin.getRemainingBytes();
    }

    /**
     * Read the next byte available in this stream buffer.
     * @see java.io.InputStream#read()
     */
    public synchronized int read() throws IOException
    {
        // Bytes come only from data pushed through fillsInput, never straight from the socket.
        return buf.read();
    }

    /**
     * Read available characters from this stream buffer.
     * @see java.io.InputStream#read(byte[])
     */
    public synchronized int read(byte[] bbuf) throws IOException
    {
        return buf.read(bbuf);
    }

    /**
     * Read bytes from this stream buffer.
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public synchronized int read(byte[] bbuf, int ofs, int len)
        throws IOException
    {
        return buf.read(bbuf, ofs, len);
    }

    /**
     * Skips the <code>n</code> first bytes of this stream buffer.
     * @see java.io.InputStream#skip(long)
     */
    public synchronized long skip(long n) throws IOException
    {
        return buf.skip(n);
    }

    /**
     * Reinit this stream input buffer.
     */
    public synchronized void init()
    {
        hasAvailableInput = false;
        // A buffer that grew past CONTENT_MAX_SIZE (4096 bytes) is reallocated at
        // CONTENT_INIT_SIZE (1024 bytes) so one large message does not keep its memory; smaller
        // buffers are reused as they are.
        if (buf.bufferSize() <= CONTENT_MAX_SIZE) {
            buf.init();
        } else {
            buf.init(CONTENT_INIT_SIZE);
        }
        hin.init(false);
    }

    /**
     * Closing this input stream does nothing.
     */
    public synchronized void close() throws IOException
    {
    }

    /**
     * Returns the number of bytes available in this stream buffer.
     * @see java.io.InputStream#available()
     */
    public synchronized int available() throws IOException
    {
        return buf.available();
    }

    /**
     * Called by the current <code>PxSocket</code> to send data
     * to this input stream.
     * @param bbuf input data buffer
     * @param bofs offset in <code>bbuf</code> where input data is stored
     * @param len input data length
     * @param flags flags associated with input data
     */
    public synchronized void fillsInput(byte[] bbuf, int bofs, int len, int flags)
    {
        // A null buffer carries only flags, which are still applied and forwarded.
        if (bbuf != null) {
            // Appends data to inner input buffer
            buf.append(bbuf, bofs, len);
            hasAvailableInput = true;
        }

        // Low flag bits equal to 2 switch the parser to blocking mode
        if ((flags & 0xf) == 2) {
            hin.doBlock(true);
        }

        // Forward the flags to the socket
        pxSock.setFlags(flags);
    }

    /**
     * Variant without flags: only end of input changes the parser mode, and nothing is forwarded
     * to the socket.
     */
    public synchronized void fillsInput(byte[] bbuf, int bofs, int len, boolean eof)
    {
        if (bbuf != null) {
            // Appends data to inner input buffer
            buf.append(bbuf, bofs, len);
            hasAvailableInput = true;
        }

        if (eof) {
            hin.doBlock(true);
        }
    }
    
    /**
     * Tell whether this input stream needs input.
     */
    public synchronized boolean needsInput()
    {
        return hin.needsInput();
    }

    public synchronized boolean hasAvailableInput()
    {
        return hasAvailableInput;
    }
}
