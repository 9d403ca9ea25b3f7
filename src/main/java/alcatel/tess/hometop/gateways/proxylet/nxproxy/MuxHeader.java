/*
 * Mutable holder for a multiplexed message's session id, channel id and flags, plus a type
 * defaulting to MUX; set overwrites the three routing fields but leaves type alone, so one
 * instance can be reused.
 */
package alcatel.tess.hometop.gateways.proxylet.nxproxy;

public class MuxHeader {
    public static final int MUX = 0;
    public static final int MUX_SMS = 1;
    public static final int MUX_V3 = 3;
    public int type = MUX;
    public long sessionId;
    public int channelId;
    public int flags;

    public void set(long sessionId, int channelId, int flags) {
        this.sessionId = sessionId;
        this.channelId = channelId;
        this.flags = flags;
    }

    public int getType() {
        return type;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getFlags() {
        return flags;
    }
}
