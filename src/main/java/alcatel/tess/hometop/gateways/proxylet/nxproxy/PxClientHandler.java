/*
 * Callbacks the client manager makes on a socket's owning handler.
 */
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

public interface PxClientHandler {
    public int getSessionId();

    public void handleProxyResponse();

    public void retransmit();

    public String getTracerContext();
}
