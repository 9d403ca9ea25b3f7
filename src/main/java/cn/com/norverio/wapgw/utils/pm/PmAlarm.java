/*
 * Turns one agent prefix's counter snapshot into management alarms and receives alarm
 * configuration from a Reporter. A single instance is built at class load, and its constructor
 * registers with the Reporter. Through that registration, propertiesUpdated reloads AlarmSettings
 * and starts or stops the PmDispatcher schedule. doAlarm walks the prefix's mapping, tests each
 * counter group against its thresholds and sends alarms through the Monitor given to init. Until
 * init runs, alarms are dropped.
 */
package cn.com.norverio.wapgw.utils.pm;

import alcatel.tess.hometop.gateways.proxylet.engine.mgmt.ContextMonitor;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Traces;

import cn.com.norverio.wapgw.utils.pm.alarm.AlarmSettings;

import com.caltarex.mgmt.bos.UserMessage;
import com.caltarex.mgmt.reporter.Reporter;
import com.caltarex.mgmt.reporter.ReporterException;
import com.caltarex.mgmt.reporter.ReporterInterface;
import com.caltarex.proxylet.mgmt.Monitor;
import com.caltarex.proxylet.mgmt.Monitorable;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PmAlarm  implements ReporterInterface {
    /**
     * Singleton
     */
    final static PmAlarm instance = new PmAlarm();

    Monitor monitor;
	Monitorable monitorable;

    private Reporter  reporter;

    /**
     * Constructor
     */
    public PmAlarm() {
	try {
			// Positional module arguments for the Reporter. Null values from ContextMonitor are
			// replaced below with fixed defaults.
			String[] moduleNameArgs = {
                   "PM_MODULE_NAME",	//	Module Name (MANDATORY)
                   ContextMonitor.getInstance(),	//	Instance Name
                   "1",			//	Instance Index
                   ContextMonitor.getHost(),	//	Host Name
                   Integer.toString(ContextMonitor.getPid()),	//	Process ID
                   "",			//	Instance Version
                   "0",			//	Instance Status
		    };
			if (null == moduleNameArgs[1])
	       		moduleNameArgs[1] = "PM";
			if (null == moduleNameArgs[3])
	       		moduleNameArgs[3] = "localhost";
			if (null == moduleNameArgs[4])
	       		moduleNameArgs[4] = "1";

			// Registers this object as the callback for property updates. On ReporterException the
			// trace is printed and reporter stays null, so no configuration updates arrive.
			reporter = new Reporter(this, 1, 1, moduleNameArgs, 0);
			reporter.setDefaultPropertyListener();
			/**
			 * Register this property listener to the reporter.
			 */
			reporter.addPropertyListener("Alarm Configuration");

			reporter.startReporting();
			
		}catch (ReporterException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Stores the sink that sendAlarm uses; PmDispatcher.init calls this with the agent.
	 */
	public static void init(Monitor monitor,Monitorable monitorable){
		instance.monitor = monitor;
		instance.monitorable = monitorable;
	}
	
    /**
     * Each mapping value holds the counter type, the start index in counters, the AlarmSettings
     * index and the alarm id. The prefix must be one of the four known ones; otherwise the mapping
     * is null and entrySet throws NullPointerException, which PmAgent.run catches.
     */
    public static void doAlarm(int[] counters,String prefix) {
    	Map<String, Object> counterResult = new HashMap();
    	Map m = PmConstants.getMappingByPrefix(prefix);
    	
        for (Map.Entry entry : (Set<Map.Entry>) m.entrySet()) {
            String key = entry.getKey().toString();
            String[] value = (String[]) entry.getValue();
            String type = value[0];        
            
        	int total = 0;
        	int succ = 0;
        	int fail = 0;
        	int configIndex = 0;
        	
        	int timestampHigh = 0;
        	int timestampLow = 0;
        	
        	boolean meetCondition;
        	
             if(type.equals(PmConstants.COUNTER_TYPE_CONSTANTS))
             {
            	 // Constants groups take three consecutive slots: total, success, failure.
            	 total = counters[Integer.parseInt(value[1])];
            	 succ = counters[Integer.parseInt(value[1])+1];
            	 fail = counters[Integer.parseInt(value[1])+2];
            	 configIndex = Integer.parseInt(value[2]);
            	 meetCondition = getResultByConstantsCounter(total,succ,fail,configIndex);
             }
             else{
            	 // Delay groups take two slots. The first is the count at or above the water level
            	 // (high), the second the count below it (low), as
            	 // PmCounters.incrementDelayCounters fills them.
            	 timestampHigh = counters[Integer.parseInt(value[1])];
            	 timestampLow = counters[Integer.parseInt(value[1])+1];
            	 configIndex = Integer.parseInt(value[2]);
            	 meetCondition = getResultByDelayCounter(timestampHigh,timestampLow,configIndex);
             }
             if(meetCondition){
            	 Traces.pxlet.logDebug("meet condition to send alarm, key:" + key);
				 String text = new String("PM alarm:" + key);
				 text += " " + generateAlarmMessage(type,configIndex,total,succ,fail,timestampHigh,timestampLow);
				 // The alarm id comes from the mapping's fourth field.
				 sendAlarm(Integer.parseInt(value[3]), text);
             }
        }
    }

    /**
     * Alarms only when total reaches the configured minimum and the success percentage is strictly
     * below the configured rate. Example: with minimum 100 and rate 80, total 200 and succ 150
     * give 75.0 and true. A total of 90 returns false before any division.
     */
    private static boolean getResultByConstantsCounter(int total,int succ,int fail,int configIndex){
    	/**
    	 * 1. check the total number first
    	 * 2. calculate the success rate if the total number reaches the absolute value
    	 */
    	 if(total < AlarmSettings.getConstantsCounterAbsoluteValue(configIndex))
    		 return false;
    	 // If total is 0 and the minimum is 0, 0.0/0 is NaN. Any comparison with NaN is false, so
    	 // no alarm follows.
    	 double currentSuccess = (double)succ/total*100; 
    	 if(currentSuccess < AlarmSettings.getConstantsCounterSuccessRate(configIndex))
    		 return true;
    	 return false;	
    }
    
    /**
     * Same test for delay groups, with the below-water-level count in the role of successes.
     * Example: high 30 and low 70 give 70.0, which alarms when the rate is 80.
     */
    private static boolean getResultByDelayCounter(int high,int low,int configIndex){
    	/**
    	 * 1. check the total number first
    	 * 2. calculate the success rate if the total number reaches the absolute value
    	 */
    	 if(high + low < AlarmSettings.getDelayCounterAbsoluteValue(configIndex))
    		 return false;
    	 double currentSuccess = (double)low/(high + low)*100;
    	 if(currentSuccess < AlarmSettings.getDelayCounterSuccessRate(configIndex))
    		 return true;
    	 return false;	
    }
    
    /**
     * Does nothing until init has supplied both the monitor and the monitorable.
     */
    private static void sendAlarm(int id, String text) {
    	 if (instance.monitor != null && instance.monitorable != null) {
    	         instance.monitor.sendAlarm(instance.monitorable, id, 2, text);
    	 }
    }

    /**
     * Builds the readable detail: the actual values with the rate to two decimals, then the
     * configured minimum and rate. Example: succ 150 of total 200 formats as "75.00%".
     */
    private static String generateAlarmMessage(String type,int configIndex,int total,int succ,int fail,int timestampHigh,int timestampLow){
    	String message = "";
    	DecimalFormat df = new DecimalFormat("0.00");
    	
    	int counterTotal = 0;
    	int succThreshold = 0;
    	int delayCountersAbsoluteValue = 0;
    	double actualSuccess = 0;
    	
    	if(type.equals(PmConstants.COUNTER_TYPE_CONSTANTS)){
    		counterTotal = AlarmSettings.getConstantsCounterAbsoluteValue(configIndex);
    		succThreshold = AlarmSettings.getConstantsCounterSuccessRate(configIndex);
    		message += "The actual value - total:" + total + " success:" + succ + " failed:" + fail + " success rate:" + df.format((double)succ/total*100) + "%";
    		message += " and the counters config - total:" + counterTotal + " success rate:" + succThreshold + "%";
    	}
    	else{
    		delayCountersAbsoluteValue = AlarmSettings.getDelayCounterAbsoluteValue(configIndex);
    		succThreshold = AlarmSettings.getDelayCounterSuccessRate(configIndex);
    		message += "The actual value - high:" + timestampHigh + " low:" + timestampLow + " success rate:" + df.format((double)timestampLow/(timestampHigh + timestampLow)*100) + "%";
    		message += " and the counters config - total:" + delayCountersAbsoluteValue + " success rate:" + succThreshold + "%";
    	}
    	
    	return message;
    }
    
    public static void main(String[] args) {
    }
    
    //about reporter 
	public int[] getStatistics() {
		return null;
	}

	public void addressingInformationReceived(String instanceName,
			String instanceIndex, int instanceStatus, String hostName,
			String[] moduleNameArgs, int[] addrs, boolean active) {
		
		// nothing to be done
	}

	/**
	 * Reporter callback. It reloads settings for the changed names, then starts or stops the
	 * periodic task to match the enabled flag; each dispatcher call does nothing if already in
	 * that state. Exceptions are logged and do not reach the reporter.
	 */
	public void propertiesUpdated(Set names) {
		try {
			AlarmSettings.update(names);
			TracerManager.getTracer().logNotice("PM  AlarmSettings updated");
		
			if (AlarmSettings.isCountersEnabled()) {
				PmDispatcher.startMoniting();
			} else {
				PmDispatcher.stopMoniting();
			}
		} catch (Exception t) {
			TracerManager.getTracer().logErr("Exception when propertiesUpdated.", t);
		}
	}

	
	public void applicationCommandReceived(int arg0, String arg1, UserMessage arg2) {
		//nothing to be done here.
	}

}
