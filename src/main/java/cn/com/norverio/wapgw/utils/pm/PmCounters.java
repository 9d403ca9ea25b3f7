/*
 * Counts request outcomes and delays per agent in double-buffered static int arrays. Increments go
 * to the internal set, and switchCounters publishes that set as the readable one and starts a
 * fresh one. Reports therefore always see a finished interval. Counter names become array slots
 * through the PmConstants mappings, and the published set can be written to a "pm" log file.
 */
package cn.com.norverio.wapgw.utils.pm;

import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.tracer.FileHandler;
import alcatel.tess.hometop.gateways.tracer.Handler;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerImpl;

import cn.com.norverio.wapgw.utils.pm.alarm.AlarmSettings;

import java.util.HashMap;

public class PmCounters extends PmConstants {

    private Tracer pmTracer;
    /**
     * Created at class load only to open the pm tracer that printCounters uses; all counters are
     * static.
     */
    static private PmCounters THIS = new PmCounters();

    /**
     * The last completed interval, read by getCounters and PmAlarm. Each size must cover the
     * highest slot in the matching PmConstants mapping.
     */
    static int[] mms_counters = new int[21]; //for mmsaba agent counters
    static int[] smtp_counters = new int[9]; //for smtp agent counters
    static int[] timer_counters = new int[5]; //for timer agent counters
    static int[] ppg_counters = new int[5]; //for ppg agent counters

    /**
     * The interval in progress, which increments fill until the next switch.
     */
    static int[] internal_mms_counters = new int[21]; //for mmsaba agent counters
    static int[] internal_smtp_counters = new int[9]; //for smtp agent counters
    static int[] internal_timer_counters = new int[5]; //for timer agent counters
    static int[] internal_ppg_counters = new int[5]; //for ppg agent counters

    /**
     * Set by PmAgent.init. It decides which arrays increments and reports use for the whole
     * process.
     */
    static String default_prefix = null;

    public static void setPrefix(String prefix) {
        default_prefix = prefix;
    }

    /**
     * Drops the increment when AlarmSettings reports counters as disabled.
     */
    public static void increment(int counterIndex) {
        if (AlarmSettings.isCountersEnabled())
            increment(default_prefix, counterIndex);
    }

    /**
     * Holds the same lock as switchCounters, so each increment lands wholly in either the closed
     * interval or the new one. An unknown prefix is ignored. An index past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static synchronized void increment(String prefix, int counterIndex) {
        if (PmConstants.MMS_PM_MMS_AGENT_PREFIX.equals(prefix)) {
            internal_mms_counters[counterIndex]++;
        } else if (PmConstants.MMS_PM_SMTP_AGENT_PREFIX.equals(prefix)) {
            internal_smtp_counters[counterIndex]++;
        } else if (PmConstants.MMS_PM_TIMER_AGENT_PREFIX.equals(prefix)) {
            internal_timer_counters[counterIndex]++;
        } else if (PmConstants.MMS_PM_PPG_AGENT_PREFIX.equals(prefix)) {
            internal_ppg_counters[counterIndex]++;
        }
    }

    public static void incrementConstantsCountersTotal(String counterName) {
        incrementConstantsCounters(counterName, 0);
    }

    public static void incrementConstantsCountersSucc(String counterName) {
        incrementConstantsCounters(counterName, 1);
    }

    public static void incrementConstantsCountersFailed(String counterName) {
        incrementConstantsCounters(counterName, 2);
    }

    /**
     * Offset 0, 1 or 2 selects total, success or failure within the group. Example:
     * MM1RetrieveReqs starts at 3, so its success goes to slot 4. Names absent from the current
     * prefix's map, or mapped as delay groups, are ignored.
     */
    private static void incrementConstantsCounters(String counterName, int offset) {
        HashMap m = PmConstants.getMappingByPrefix(default_prefix);
        if (m != null && m.containsKey(counterName)) {
            String[] value = (String[]) m.get(counterName);
            if (COUNTER_TYPE_CONSTANTS.equals(value[0]))
                increment(Integer.parseInt(value[1]) + offset);
        }
    }

    /**
     * Sorts one measured value against the configured water level. A value strictly below it goes
     * to the low slot (start+1); any other value goes to the high slot (start). Example with water
     * level 500 and MMS DiskOperation at start 15: 320 counts in slot 16, 500 in slot 15.
     */
    public static void incrementDelayCounters(long sendTime, String key) {
        HashMap m = PmConstants.getMappingByPrefix(default_prefix);
        if (m != null && m.containsKey(key)) {
            String[] value = (String[]) PmConstants.getMappingByPrefix(default_prefix).get(key);
            if (COUNTER_TYPE_DELAY.equals(value[0])) {
                int waterLevel = AlarmSettings.getDelayCounterWaterLevelValue(Integer.parseInt(value[2]));
                int index = Integer.parseInt(value[1]);
                if (waterLevel > sendTime) {
                    increment(index + 1);
                } else {
                    increment(index);
                }
            }
        }
    }

    /**
     * Zeroes both the published and the internal sets; PmDispatcher calls this when monitoring
     * starts or stops.
     */
    public static void resetCounters() {
        mms_counters = new int[21];
        smtp_counters = new int[9];
        timer_counters = new int[5];
        ppg_counters = new int[5];

        internal_mms_counters = new int[21];
        internal_smtp_counters = new int[9];
        internal_timer_counters = new int[5];
        internal_ppg_counters = new int[5];

    }

    /**
     * The published arrays take the internal ones by reference and the internal ones are replaced.
     * Nothing is copied, and later increments never touch the published data.
     */
    public static synchronized void switchCounters() {
        mms_counters = internal_mms_counters;
        smtp_counters = internal_smtp_counters;
        timer_counters = internal_timer_counters;
        ppg_counters = internal_ppg_counters;

        internal_mms_counters = new int[21];
        internal_smtp_counters = new int[9];
        internal_timer_counters = new int[5];
        internal_ppg_counters = new int[5];
    }

    public static int[] getCounters() {
        return getCountersByPrefix(default_prefix);
    }

    /**
     * Writes one line per mapped counter name with its slot values from the published set. Falls
     * back to standard error when the pm tracer could not be created.
     */
    public static void printCounters() {
        StringBuffer buf = new StringBuffer();
        int counters[] = getCounters();
        HashMap m = getMappingByPrefix(default_prefix);
        for (Object obj : m.keySet()) {
            String key = (String) obj;
            String[] value = (String[]) m.get(key);
            int counterIndex = Integer.parseInt(value[1]);
            buf.append("\n").append(key).append(":\t");
            if (COUNTER_TYPE_CONSTANTS.equals(value[0])) {
                buf.append(MMS_PM_SUFFIX_TOTAL).append("=").append(counters[counterIndex]).append("\t");
                buf.append(MMS_PM_SUFFIX_SUCC).append("=").append(counters[counterIndex + 1]).append("\t");
                buf.append(MMS_PM_SUFFIX_FAILED).append("=").append(counters[counterIndex + 2]).append("\t");
            } else if (COUNTER_TYPE_DELAY.equals(value[0])) {
                buf.append(MMS_PM_SUFFIX_MILLISEC_HIGH).append("=").append(counters[counterIndex]).append("\t");
                buf.append(MMS_PM_SUFFIX_MILLISEC_LOW).append("=").append(counters[counterIndex + 1]).append("\t");
            }
        }
        buf.append("\n");
        if (THIS.pmTracer != null) {
            THIS.pmTracer.logInfo(buf.toString());
        } else {
            System.err.println(buf.toString());
        }
    }

    /**
     * An unknown or null prefix returns null.
     */
    public static int[] getCountersByPrefix(String prefix) {
        if (PmConstants.MMS_PM_MMS_AGENT_PREFIX.equals(prefix)) {
            return mms_counters;
        } else if (PmConstants.MMS_PM_SMTP_AGENT_PREFIX.equals(prefix)) {
            return smtp_counters;
        } else if (PmConstants.MMS_PM_TIMER_AGENT_PREFIX.equals(prefix)) {
            return timer_counters;
        } else if (PmConstants.MMS_PM_PPG_AGENT_PREFIX.equals(prefix)) {
            return ppg_counters;
        }
        return null;
    }

    public PmCounters() {
        makePmTracer();
    }

    /**
     * The tracer writes to pm.log at level 6 with auto-flush. On any exception the stack trace is
     * printed and pmTracer stays null.
     */
    private void makePmTracer() {
        try {
            FileHandler handler = new FileHandler("pm", "pm.log");
            pmTracer = new TracerImpl("pm");
            pmTracer.setHandlers(new Handler[]{handler}, true);
            pmTracer.setLevel(6);
            pmTracer.setAutoFlush(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Manual run of the count, switch and delay-timestamp paths. Counts register only if
     * AlarmSettings has counters enabled.
     */
    public static void main(String[] args) {
        //for mmsaba
        setPrefix(PmConstants.MMS_PM_MMS_AGENT_PREFIX);
        incrementConstantsCountersTotal(PmConstants.COUNTER_KEY_MM1SENDREQS);
        incrementConstantsCountersSucc(PmConstants.COUNTER_KEY_MM1SENDREQS);
        incrementConstantsCountersFailed(PmConstants.COUNTER_KEY_MM1SENDREQS);

        switchCounters();

        int counters[] = getCounters();
        int value = counters[8];

        System.out.println(value);

        HttpRequestFacade httprequest = new HttpRequestFacade();
        DelayCounter.getCounter(httprequest).setStartTimestamp(PmConstants.COUNTER_KEY_DISKOPERATION);
        DelayCounter.getCounter(httprequest).setEndTimestamp(PmConstants.COUNTER_KEY_DISKOPERATION);
    }

}
