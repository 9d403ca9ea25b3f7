/*
 * Maps each counter name to where its values sit in an agent's counter array and which alarm
 * settings apply. One static map per agent prefix, four in all, is filled once at class load.
 * getMappingByPrefix hands out the live map for a prefix. PmCounters and PmAlarm both read the
 * same string arrays, to place increments and to evaluate alarms.
 */
package cn.com.norverio.wapgw.utils.pm;

import java.util.HashMap;

public class PmConstants {
	/**
	 * Type tag stored as the first field of each mapping value. "constants" groups use three slots
	 * and "delay" groups use two.
	 */
	public static final String COUNTER_TYPE_CONSTANTS = "constants";
	public static final String COUNTER_TYPE_DELAY = "delay";

    /*
     * # prefix config #
     */
    public static String MMS_PM_MMS_AGENT_PREFIX = "MMS";
    public static String MMS_PM_PPG_AGENT_PREFIX = "PPG";
    public static String MMS_PM_TIMER_AGENT_PREFIX = "TIMER";
    public static String MMS_PM_SMTP_AGENT_PREFIX = "SMTP";

    /*
    * # suffix config #
    */
    public static String MMS_PM_SUFFIX_TOTAL = "Total";
    /**
     * Labels used by PmCounters.printCounters for a group's slots, in slot order.
     */
    public static String MMS_PM_SUFFIX_SUCC = "Succ";
    public static String MMS_PM_SUFFIX_FAILED = "Failed";
    public static String MMS_PM_SUFFIX_MILLISEC_HIGH = "MilliSecHigh";
    public static String MMS_PM_SUFFIX_MILLISEC_LOW = "MilliSecLow";

    /*
    * # key config #
    */

    public static final String COUNTER_KEY_MM1SENDREQS = "MM1SendReqs";
    public static final String COUNTER_KEY_MM1RETRIEVEREQS = "MM1RetrieveReqs";
    public static final String COUNTER_KEY_MM1ACKREQS = "MM1AckReqs";
    public static final String COUNTER_KEY_MM7SUBMITREQS = "MM7SubmitReqs";

    public static final String COUNTER_KEY_SMTPREQS = "SMTPReqs";
    public static final String COUNTER_KEY_DISKOPERATION = "DiskOperation";
    public static final String COUNTER_KEY_ISAGDR = "ISAGDR";

    public static final String COUNTER_KEY_MM1NOTIFYREQS = "MM1NotifyReqs";
    public static final String COUNTER_KEY_MM4FORWARDREQS = "MM4ForwardReqs";
    public static final String COUNTER_KEY_MM4DRREQS = "MM4DRReqs";

    public static final String COUNTER_KEY_LSSREQS = "LSSReqs";

    public static final String COUNTER_KEY_PPGNOTIFREQS = "PPGNotifReqs";
    public static final String COUNTER_KEY_SMSCSUBMIT = "SMSCSUBMIT";

    /**
     * Declared before the static block, so they are already non-null when init fills them during
     * class initialization.
     */
    private static HashMap<String, String[]> mmsMap = new HashMap<String, String[]>();
    private static HashMap<String, String[]> ppgMap = new HashMap<String, String[]>();
    private static HashMap<String, String[]> timerMap = new HashMap<String, String[]>();
    private static HashMap<String, String[]> smtpMap = new HashMap<String, String[]>();

    /**
     * Returns the shared map itself; an unknown or null prefix gives null.
     */
    public static HashMap getMappingByPrefix(String prefix) {
        if (PmConstants.MMS_PM_MMS_AGENT_PREFIX.equals(prefix))
            return mmsMap;
        else if (PmConstants.MMS_PM_PPG_AGENT_PREFIX.equals(prefix))
            return ppgMap;
        else if (PmConstants.MMS_PM_TIMER_AGENT_PREFIX.equals(prefix))
            return timerMap;
        else if (PmConstants.MMS_PM_SMTP_AGENT_PREFIX.equals(prefix))
            return smtpMap;
        else
            return null;
    }

    static {
        //this is to initialize the map
        init();
    }

    /*
    * The array value:
    *
    * 1st   counter type
    * 2nd   start index in the counters array
    * 3rd   configuration index in AlarmSettings
    * 4th   alarm id
    */
    private static void init() {
        //MMS Agent
        mmsMap.put(COUNTER_KEY_MM1SENDREQS, new String[]{"constants", "0", "1", "401"});

        mmsMap.put(COUNTER_KEY_MM1RETRIEVEREQS, new String[]{"constants", "3", "2", "402"});

        mmsMap.put(COUNTER_KEY_MM1ACKREQS, new String[]{"constants", "6", "3", "403"});

        mmsMap.put(COUNTER_KEY_MM1NOTIFYREQS, new String[]{"constants", "9", "4", "404"});

        mmsMap.put(COUNTER_KEY_MM7SUBMITREQS, new String[]{"constants", "12", "9", "409"});

        // Delay entry occupying slots 15 and 16. Config index 2 selects delay settings, separate
        // from the constants index 2 that MM1RetrieveReqs uses.
        mmsMap.put(COUNTER_KEY_DISKOPERATION, new String[]{"delay", "15", "2", "411"});

        // Slots 19 and 20, the last two of the 21-slot MMS array in PmCounters. A start index plus
        // its group width must stay within that array size.
        mmsMap.put(COUNTER_KEY_ISAGDR, new String[]{"delay", "19", "1", "410"});

        //PPG Agent config
        ppgMap.put(COUNTER_KEY_PPGNOTIFREQS, new String[]{"constants", "0", "5", "405"});

        // The PPG layout is constants at slots 0 to 2 and delay at 3 and 4, matching the 5-slot
        // PPG array.
        ppgMap.put(COUNTER_KEY_SMSCSUBMIT, new String[]{"delay", "3", "3", "412"});

        //Timer Agent config
        timerMap.put(COUNTER_KEY_LSSREQS, new String[]{"constants", "0", "8", "408"});

        // Shares alarm id 411 and delay config 2 with the MMS DiskOperation entry, but counts in
        // the timer array at slots 3 and 4.
        timerMap.put(COUNTER_KEY_DISKOPERATION, new String[]{"delay", "3", "2", "411"});


        //SMTP Agent config
        smtpMap.put(COUNTER_KEY_MM1NOTIFYREQS, new String[]{"constants", "0", "4", "404"});

        // SMTP groups fill slots 0 to 8 of the 9-slot array. The first entry shares id 404 and
        // config 4 with the MMS MM1NotifyReqs entry.
        smtpMap.put(COUNTER_KEY_MM4FORWARDREQS, new String[]{"constants", "3", "6", "406"});

        smtpMap.put(COUNTER_KEY_MM4DRREQS, new String[]{"constants", "6", "7", "407"});
    }
}
