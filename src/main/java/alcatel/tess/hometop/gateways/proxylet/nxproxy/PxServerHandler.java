/*
 * Declares callbacks that take a PxSocket, four for requests and closes and two for responses,
 * with the error variants also taking a Throwable.
 */
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

public interface PxServerHandler {
    public void handleRequest(PxSocket socket);
    public void handleServerClose(PxSocket socket);
    public void handleClientClose(PxSocket socket);
    public void handleRequestError(PxSocket socket, Throwable error);

    public void handleResponse(PxSocket socket);
    public void handleResponseError(PxSocket socket, Throwable error);
}
