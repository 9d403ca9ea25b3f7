/*
 * Registers a performance-measurement agent under the SMTP agent prefix from PmConstants and
 * defines nine counter indexes, 0 to 8, grouped as total, succeeded and failed triples for MM1
 * notify, MM4 forward and MM4 DR requests. The agent reports version 1.0 and handles no management
 * commands.
 */
package cn.com.norverio.wapgw.utils.pm;

import com.caltarex.proxylet.mgmt.CommandEvent;

public class PmSmtpAgent extends PmAgent {


    public static final int MM1NotifyReqsTotal = 0;
    public static final int MM1NotifyReqsSucc = 1;
    public static final int MM1NotifyReqsFailed = 2;
    public static final int MM4ForwardReqsTotal = 3;
    public static final int MM4ForwardReqsSucc = 4;
    public static final int MM4ForwardReqsFailed = 5;
    public static final int MM4DRReqsTotal = 6;
    public static final int MM4DRReqsSucc = 7;
    public static final int MM4DRReqsFailed = 8;

    public PmSmtpAgent() {
        super();
        this.init(PmConstants.MMS_PM_SMTP_AGENT_PREFIX);

    }

    public void commandEvent(CommandEvent ce) {
        // Every management command sent to this agent ends in UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

}
