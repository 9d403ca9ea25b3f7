/*
 * Runs the registered agent on a single-thread executor, so counters roll over at fixed intervals
 * starting on a minute boundary. init must come before startMoniting, which uses the agent. Start
 * and stop synchronize on the one dispatcher and check the started flag, so repeated calls do
 * nothing extra; both reset all counters.
 */
package cn.com.norverio.wapgw.utils.pm;

import alcatel.tess.hometop.gateways.utils.Traces;

import cn.com.norverio.wapgw.utils.pm.alarm.AlarmSettings;

import com.caltarex.proxylet.mgmt.Monitor;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PmDispatcher {

    private static ScheduledThreadPoolExecutor EXECUTOR = null;
    private static PmDispatcher dispatcher = new PmDispatcher();
    private Monitor monitor;
    private PmAgent agent;
    private boolean started = false;

    public static void init(Monitor monitor, PmAgent agent) {
        dispatcher.monitor = monitor;
        dispatcher.agent = agent;
        dispatcher.monitor.registerMonitorable(agent);

		PmAlarm.init(dispatcher.monitor, agent);
    }

    // milliseconds until the start of the next minute
    private long calculateOffset() {
        long now = System.currentTimeMillis();
        // now / 60000 * 60000 floors to the start of the current minute. Example: 15,000 ms into a
        // minute gives 45,000. Exactly on a boundary it gives 60000, not 0.
        return 60000L - (now - now / 1000L / 60L * 1000L * 60L);
    }

    public static void startMoniting() {
        synchronized (dispatcher) {
            if (!dispatcher.started) {
                Traces.def.logNotice("Start monitoring on " + dispatcher.agent.getClass().getName());
                PmCounters.resetCounters();
                EXECUTOR = new ScheduledThreadPoolExecutor(1);
                // The period is read only here, so a changed refresh interval takes effect after a
                // stop and start.
                EXECUTOR.scheduleAtFixedRate(dispatcher.agent, dispatcher.calculateOffset(), AlarmSettings.getRefreshInterval(), TimeUnit.MILLISECONDS);
                dispatcher.started = true;
            }
        }
    }

    public static void stopMoniting() {
        synchronized (dispatcher) {
            if (dispatcher.started) {
                Traces.def.logNotice("Stop monitoring on " + dispatcher.agent.getClass().getName());
                // Under the executor's default policy, shutdown ends further periodic runs; the
                // next start builds a new executor.
                EXECUTOR.shutdown();
                EXECUTOR = null;
                dispatcher.started = false;
                PmCounters.resetCounters();
            }
        }
    }
}
