/*
 * Agent for the MMS prefix: constructing it sets the shared PmCounters prefix. It reports version
 * 1.0 and rejects commands with UnsupportedOperationException.
 */
package cn.com.norverio.wapgw.utils.pm;

import com.caltarex.proxylet.mgmt.CommandEvent;

public class PmHttpAgent extends PmAgent {

    public PmHttpAgent() {
        init(PmConstants.MMS_PM_MMS_AGENT_PREFIX);
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public void commandEvent(CommandEvent comevt) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
