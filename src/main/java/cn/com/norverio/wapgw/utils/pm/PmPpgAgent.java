/*
 * Agent for the PPG prefix: constructing it sets the shared PmCounters prefix. It reports version
 * 1.0 and rejects commands with UnsupportedOperationException.
 */
package cn.com.norverio.wapgw.utils.pm;

import com.caltarex.proxylet.mgmt.CommandEvent;

public class PmPpgAgent extends PmAgent {

    public PmPpgAgent() {
        init(PmConstants.MMS_PM_PPG_AGENT_PREFIX);
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public void commandEvent(CommandEvent evt) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
