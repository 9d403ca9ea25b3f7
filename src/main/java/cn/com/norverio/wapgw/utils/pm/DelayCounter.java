/*
 * Records per-key start and end times in milliseconds for one HTTP request and measures the time
 * between them. getCounter keeps one instance as a request attribute, so separate steps on the
 * same request share it. For each key, set the start and then the end before reading the
 * difference. Every instance method locks the same object.
 */
package cn.com.norverio.wapgw.utils.pm;

import com.caltarex.proxylet.http.HttpRequest;

import java.util.HashMap;

/**
 * {@code DelayCounter}
 * A delay counter
 */
public class DelayCounter {
    /*
     * HTTP request attribute key for this delay counter.
     */

    public static String MMS_PM_DELAY_COUNTER_KEY = "mms_pm_delay_counter";
    /**
     * Appended to the caller's key so that one key holds two entries: "DiskOperation" becomes
     * "DiskOperation-do-req" and "DiskOperation-done-req".
     */
    public static final String TS_DO_REQ = "-do-req";
    public static final String TS_DONE_REQ = "-done-req";

    private HashMap<String, Long> map = new HashMap<String, Long>();
    /**
     * Constructor
     */
    public DelayCounter() {
    }

    public synchronized void setStartTimestamp(String key) {
        long time = System.currentTimeMillis();
        map.put(key + TS_DO_REQ, time);
    }

    public synchronized void setEndTimestamp(String key) {
        long time = System.currentTimeMillis();
        map.put(key + TS_DONE_REQ, time);
    }

    /**
     * Returns end minus start in milliseconds. Both timestamps must already be set for the key,
     * because a missing entry unboxes null and throws NullPointerException.
     */
    public synchronized long getDifferental(String key) {
        long start = map.get(key + TS_DO_REQ);
        long end = map.get(key + TS_DONE_REQ);
        return end - start;
    }

    /**
     * The test is strictly below: with waterlevel 500, a delay of 499 gives true and 500 gives
     * false.
     */
    public synchronized boolean belowWaterLevel(String key, long waterlevel) {
        long delay = getDifferental(key);
        if(delay < waterlevel) {
            return true;
        } else {
            return false;
        }
    }

    /******************************************************************/
    /************************** static methods ************************/
    /******************************************************************/
    /**
     * @return DelayCounter
     */
    public static DelayCounter getCounter(HttpRequest request) {
        // Created on first access and stored back, so later calls on the same request return this
        // instance.
        DelayCounter counter = (DelayCounter) request.getAttribute(MMS_PM_DELAY_COUNTER_KEY);
        if (counter == null) {
            counter = new DelayCounter();
            request.setAttribute(MMS_PM_DELAY_COUNTER_KEY, counter);
        }
        return counter;
    }

    public static void main(String[] args) {
    }
}
