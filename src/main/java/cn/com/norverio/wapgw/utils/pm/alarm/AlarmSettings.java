/*
 * Loads alarm thresholds from a FastCache store into a static map of integers and answers lookups
 * for them. The singleton constructor calls init, which opens a FastCache, reads every key through
 * readConfig and disconnects; reset clears the map and loads again, and update overwrites single
 * entries from management property changes. Map keys drop the store prefix, so store key '/Alarm
 * Configuration/alarm.counters1.constants.interval' is looked up as
 * 'alarm.counters1.constants.interval'. Each stored value is a modified-UTF string parsed as an
 * int, except the enable flag, which is compared to "true".
 */
package cn.com.norverio.wapgw.utils.pm.alarm;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Traces;

import cn.com.norverio.wapgw.utils.pm.PmConstants;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.PropValue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AlarmSettings extends PmConstants {
	public static final String NAME_HTTP_AGENT = "HttpAgent";

	// Timer Agent
	public static final String NAME_TIMER_AGENT = "JdbcTimerAgent";

	public static final String ALARM_MODULE = "/Alarm Configuration/";
	public static final String ALARM_COUNTERS = "alarm.counters";
	public static final String DOT = ".";

	public static final String PARAMETER_ISENABLE = "isEnable";
	public static final String PARAMETER_INTERVAL = "interval";

	public static final String PARAMETER_WATERLEVELVALUE = "waterLevelValue";
	public static final String PARAMETER_ABSOLUTEVALUE = "absoluteValue";
	public static final String PARAMETER_SUCCESSRATE = "successRate";

	public static final String PARAMETER_REFAGENT = "refAgent";

	public static final String NAME_CONSTANTS_INTERVAL = "constants.interval";

	public static final String NAME_CONSTANTS_ABSOLUTEVALUE = "constants.absoluteValue";
	public static final String NAME_CONSTANTS_SUCCESSRATE = "constants.successRate";
	public static final String NAME_DELAY_INTERVAL = "delay.interval";

	public static final String NAME_DELAY_WATERLEVELVALUE = "delay.waterLevelValue";
	public static final String NAME_DELAY_ABSOLUTEVALUE = "delay.absoluteValue";
	public static final String NAME_DELAY_SUCCESSRATE = "delay.successRate";
	/**
	 * Three suffixes per constants counter; with constantsCountersNo = 9 the loop reads 27 keys,
	 * for counters 1 to 9.
	 */
	private static final String[] valueConstantsParameters = {
			NAME_CONSTANTS_INTERVAL, NAME_CONSTANTS_ABSOLUTEVALUE,
			NAME_CONSTANTS_SUCCESSRATE
			};
	/**
	 * Four suffixes per delay counter; with delayCountersNo = 3 the loop reads 12 keys, for
	 * counters 1 to 3.
	 */
	private static final String[] valueDelayParameters = { NAME_DELAY_INTERVAL,
			NAME_DELAY_WATERLEVELVALUE, NAME_DELAY_ABSOLUTEVALUE,
			NAME_DELAY_SUCCESSRATE };

	// Alarm Counters Number
	private static final int constantsCountersNo = 9;
	private static final int delayCountersNo = 3;

	// Alarm HashMap
	private static HashMap<String, Integer> alarmSettingsHashMap = new HashMap<String, Integer>();
	/**
	 * Starts as true and keeps that value until a load or update reads the flag.
	 */
	private static boolean countersIsEnable = true;

	/**
	 * Must stay declared after the map and the flag: its constructor fills them during class
	 * initialisation, and fields declared later would still be null or be reset afterwards.
	 */
	private static AlarmSettings instance = new AlarmSettings();

	public static AlarmSettings getInstance() {
		if (instance == null)
			instance = new AlarmSettings();
		return instance;
	}

	/**
	 * Failures inside init are logged rather than thrown, so the instance always exists, holding
	 * whatever the map received before the failure.
	 */
	private AlarmSettings() {
		try {
			this.init();
		} catch (Exception e) {
			Traces.def.logErr("Alarm Configuration load failed.", e);
		}
	}

	/**
	 * Only connected between new FastCache and disconnect in init; if the FastCache constructor
	 * throws, disconnect is not reached.
	 */
	private FastCache handle = null;

	public void init() throws Exception {
		handle = new FastCache();
		this.readConfig();
		handle.disconnect();

		return;
	}

	private void readConfig() {

		// Any exception ends the load and is logged. Entries already put remain, later keys stay absent
		// and countersIsEnable keeps its previous value.
		try {
			for (int i = 0; i < constantsCountersNo; i++) {
				for (int j = 0; j < valueConstantsParameters.length; j++) {
					String key = ALARM_MODULE + ALARM_COUNTERS + (i + 1) + DOT
							+ valueConstantsParameters[j];
					String key_ = ALARM_COUNTERS + (i + 1) + DOT
							+ valueConstantsParameters[j];
					// readConfig reads the raw value under the full store key and decodes it as a
					// two-byte length followed by modified-UTF characters, the form written by
					// DataOutputStream.writeUTF.
					int value = getUTFIntFromByte(handle.get(4, key.getBytes()));

					alarmSettingsHashMap.put(key_, value);
				}
			}
			for (int i = 0; i < delayCountersNo; i++) {
				for (int j = 0; j < valueDelayParameters.length; j++) {
					String key = ALARM_MODULE + ALARM_COUNTERS + (i + 1) + DOT
							+ valueDelayParameters[j];
					String key_ = ALARM_COUNTERS + (i + 1) + DOT
							+ valueDelayParameters[j];
					int value = getUTFIntFromByte(handle.get(4, key.getBytes()));

					alarmSettingsHashMap.put(key_, value);
				}
			}

			// The global refresh interval lives under 'alarm.counters.interval', with no counter
			// number, and is what getRefreshInterval returns.
			alarmSettingsHashMap.put(ALARM_COUNTERS + "." + PARAMETER_INTERVAL,
					getUTFIntFromByte(handle.get(4, (ALARM_MODULE
							+ ALARM_COUNTERS + "." + PARAMETER_INTERVAL)
							.getBytes())));
			String isEnable = getUTFStringFromByte(handle.get(4,
					(ALARM_MODULE + ALARM_COUNTERS + "." + PARAMETER_ISENABLE)
							.getBytes()));

			// Case-insensitive: "TRUE" enables the counters, while any other text, such as "yes",
			// disables them.
			if (isEnable.equalsIgnoreCase("true"))
				countersIsEnable = true;
			else
				countersIsEnable = false;

		} catch (Exception e) {
			Traces.def.logErr("Alarm Configuration load failed.", e);
		}
		return;
	}

	/**
	 * Readers running between clear and the end of init find missing keys, which makes the int
	 * getters fail.
	 */
	public void reset() throws Exception {
		alarmSettingsHashMap.clear();
		this.init();
		return;
	}

	// Counter is enabled or not
	public static boolean isCountersEnabled() {
		return countersIsEnable;
	}

	// For AlarmCounters objects thread updating
	public static int getRefreshInterval() {
		// An absent key gives null from the map, and unboxing it to int throws
		// NullPointerException.
		return alarmSettingsHashMap.get(ALARM_COUNTERS + DOT + PARAMETER_INTERVAL);
	}

	/**
	 * Builds the key from its parts; for example (2, "delay", "waterLevelValue") looks up
	 * 'alarm.counters2.delay.waterLevelValue'.
	 */
	public static int getAlarmSettingsValue(int counterIndex, String counterType,
			String parameter) {
		return alarmSettingsHashMap.get(ALARM_COUNTERS + counterIndex + DOT
				+ counterType + DOT + parameter);
	}

	public static int getConstantsCounterInterval(int counterIndex) {
		return getAlarmSettingsValue(counterIndex, "constants",
				PARAMETER_INTERVAL);
	}

	public static int getConstantsCounterAbsoluteValue(int counterIndex) {
		return getAlarmSettingsValue(counterIndex, "constants",
				PARAMETER_ABSOLUTEVALUE);
	}

	public static int getConstantsCounterSuccessRate(int counterIndex) {
		return getAlarmSettingsValue(counterIndex, "constants",
				PARAMETER_SUCCESSRATE);
	}

	public static int getDelayCounterCounterInterval(int counterIndex) {
		return getAlarmSettingsValue(counterIndex, "delay", PARAMETER_INTERVAL);
	}

	public static int getDelayCounterWaterLevelValue(int counterIndex) {
		return getAlarmSettingsValue(counterIndex, "delay",
				PARAMETER_WATERLEVELVALUE);
	}

	public static int getDelayCounterAbsoluteValue(int counterIndex) {
		return getAlarmSettingsValue(counterIndex, "delay",
				PARAMETER_ABSOLUTEVALUE);
	}

	public static int getDelayCounterSuccessRate(int counterIndex) {
		return getAlarmSettingsValue(counterIndex, "delay", PARAMETER_SUCCESSRATE);
	}

	private static int getUTFIntFromByte(byte[] name) throws Exception {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(name));

		// readUTF throws EOFException on input that is too short, and parseInt throws
		// NumberFormatException on non-digits; readConfig catches both and stops loading.
		return Integer.parseInt(dis.readUTF());
	}

	private static String getUTFStringFromByte(byte[] name) throws Exception {

		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(name));
		return dis.readUTF();
	}

	/**
	 * Each PropValue name is already in map-key form, without the store prefix. The name
	 * 'alarm.counters.isEnable' sets the flag, and any other name is stored as an int. A
	 * non-String value or a non-numeric string throws out of the loop, leaving earlier properties
	 * applied.
	 */
	public static void update(Set props) {
		for (Iterator it = props.iterator(); it.hasNext();) {
			PropValue prop = (PropValue) it.next();
			TracerManager.getTracer().logNotice("PropName: " + prop.getName() + " PropValue: "
					+ prop.getValue());

			if (prop.getName().equals(ALARM_COUNTERS + DOT + PARAMETER_ISENABLE)) {
				countersIsEnable = prop.getValue().toString()
						.equalsIgnoreCase("true");
			} else
				alarmSettingsHashMap.put(prop.getName(),
						Integer.parseInt((String) prop.getValue()));
		}

	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
	}
}
