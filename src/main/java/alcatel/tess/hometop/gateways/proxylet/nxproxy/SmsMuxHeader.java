/*
 * Adds a sequence number and a command number to the multiplexer header, and sets its type to 1 in
 * an instance initializer.
 */
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

public class SmsMuxHeader extends MuxHeader
{
    public int sequenceNo;
    public int commandNo;

    {
        type = 1;
    }

    public void set(long clid, int sockId, int flags, int seqNo, int cmdNo) {
        set(clid, sockId, flags);
        sequenceNo = seqNo;
        commandNo = cmdNo;

    }

    public int getSequenceNo() {
        return sequenceNo;
    }

    public int getCommandNo() {
        return commandNo;
    }
}
