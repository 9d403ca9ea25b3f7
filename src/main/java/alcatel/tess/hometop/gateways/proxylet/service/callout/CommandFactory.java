/*
 * Contract for pools that create commands for a client socket and take them back for reuse.
 */
package alcatel.tess.hometop.gateways.proxylet.service.callout;

public interface CommandFactory {

    public void setSize(int size);

    public Command makeCommand(int clientSockId, Client client);

    public void releaseCommand(Command command);
}
