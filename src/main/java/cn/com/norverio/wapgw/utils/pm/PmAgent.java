/*
 * Periodic task that closes a counting interval for its prefix, logs the counters and raises
 * alarms from them. init writes a static prefix in PmCounters that all agents share. Exceptions
 * are caught and logged, so one failed run does not end the schedule.
 */
package cn.com.norverio.wapgw.utils.pm;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.mgmt.Monitorable;

import java.util.TimerTask;

public abstract class PmAgent extends TimerTask implements Monitorable {

    public void init(String prefix) {
        PmCounters.setPrefix(prefix);
    }

    public int[] getCounters() {
        return PmCounters.getCounters();
    }

    public void run() {
        try {
            Traces.def.logDebug("start to switch counters: " + PmCounters.default_prefix);
            // Must come first, because it publishes the interval just ended, which printCounters
            // and doAlarm then read through getCounters.
            PmCounters.switchCounters();

            PmCounters.printCounters();
            PmAlarm.doAlarm(PmCounters.getCounters(), PmCounters.default_prefix);
        } catch (Exception t) {
	    Traces.def.logErr("ERROR in run() when dispatch ",t);
        }
    }
}
