package alcatel.tess.hometop.gateways.proxylet.nxproxy;

/**
 * This interface should be implemented by any class which uses the PxMultiplexer
 */
public interface PxDemultiplexer {

    /**
     * The response occupies proxyResponse from offset to offset+len. The header gives its session,
     * channel and flags.
     */
    public void handleProxyData(byte[] proxyResponse, int offset, int len, MuxHeader muxHeader);

    /**
     * Called when the proxy connection is established again; disconnected is called when it is
     * lost.
     */
    public void connected();

    public void disconnected();

    /**
     * Returns a debug-friendly context for the message traces.
     */
    public String getTracerContext(long sessionId, int sockId, int flags);
}
