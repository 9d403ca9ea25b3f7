/*
 * Publishes one application instance's identity, state, statistics, listening addresses and alarms
 * to a shared FastCache store. It also passes property updates, addressing events and commands
 * from that store back to a ReporterInterface object. The constructor parses the generic startup
 * parameters and opens one static FastCache handle, which every Reporter and all the static
 * helpers share. The listen flags and criteria are read by the listening thread when it registers,
 * so they should be set before startReporting. startReporting launches two daemon threads: one
 * stores state and address every four seconds and pings the store, the other dispatches incoming
 * events by table id.
 */
package com.caltarex.mgmt.reporter;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppAddress;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.bos.Message;
import com.caltarex.mgmt.bos.PropDesc;
import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.bos.UserMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class Reporter {
    private ReporterInterface reporterInterface;
    /**
     * Holds the major version in the upper 16 bits and the minor version in the lower 16; the
     * minor value is ORed in unmasked, so it must fit in 16 bits.
     */
    private int versionNumber;
    private String appName;
    private int appId;
    private String instName;
    private String parentInstance = null;
    private String hostName;
    private boolean useSudo;
    private int pid;
    /**
     * Static, so every Reporter instance and every static helper uses the same handle;
     * instantiateDbHandle creates it on first use.
     */
    private static FastCache sendHandle = null;

    private boolean doStatisticsReporting = false;
    private boolean getAddressingInformation = false;
    /**
     * Key strings registered with the listening thread for table id 4; an empty string is
     * registered as a null key.
     */
    private Vector listeningCriterias = new Vector();
    /**
     * Collects PropValue objects from events until a batch is delivered; the same set object is
     * passed to propertiesUpdated and cleared right after, so a callback that keeps the entries
     * must copy them.
     */
    private Set updatedProperties = new java.util.TreeSet();
    private AppAddress appAddress = null;
    private boolean acceptApplicationCommands = false;
    private AppState appState;
    private Tracer tracer;
    /**
     * PropDesc entries from table id 3 events, used to attach a description to each incoming
     * property value.
     */
    private Set knownProperties = new java.util.TreeSet();

    /**
     * Constructor for Reporter
     */
    public Reporter(ReporterInterface reporterInterface, int majorVersionNumber,
	    int minorVersionNumber, String[] appGenericParams, int offset)
	    throws ReporterException {
	this.reporterInterface = reporterInterface;
	if (this.reporterInterface == null)
	    throw new ReporterException(ReporterException.REPORTER_INTERFACE);
	// At least seven entries must follow offset, read in order: name, instance, id, host, pid, one
	// ignored slot, sudo flag; e.g. length 9 with offset 2 gives 7 and passes.
	if (appGenericParams.length - offset < 7)
	    throw new ReporterException(ReporterException.APP_PARAMS);

	// Example: major 2, minor 5 gives (2 << 16) | 5 = 131077.
	this.versionNumber = majorVersionNumber << 16 | minorVersionNumber;

	this.appName = appGenericParams[offset++];
	if ("".equals(this.appName))
	    throw new ReporterException(ReporterException.APP_PARAMS);

	this.instName = appGenericParams[offset++];
	if ("".equals(this.instName))
	    throw new ReporterException(ReporterException.APP_PARAMS);

	// Any parse failure, including a null or non-numeric string, is reported as APP_PARAMS.
	try {
	    this.appId = Integer.parseInt(appGenericParams[offset++]);
	} catch (Exception e) {
	    throw new ReporterException(ReporterException.APP_PARAMS);
	}

	this.hostName = appGenericParams[offset++];
	if ("".equals(this.hostName))
	    throw new ReporterException(ReporterException.APP_PARAMS);

	try {
	    this.pid = Integer.parseInt(appGenericParams[offset++]);

	    // skip the next parameter
	    offset++;
	} catch (Exception e) {
	    throw new ReporterException(ReporterException.APP_PARAMS);
	}

	// Values other than 0 or 1 throw inside the try; the catch rethrows that as APP_PARAMS, so the
	// caller sees the same code either way.
	try {
	    int sudoValue = Integer.parseInt(appGenericParams[offset++]);
	    if (sudoValue == 0)
		this.useSudo = false;
	    else if (sudoValue == 1)
		this.useSudo = true;
	    else
		throw new ReporterException(ReporterException.APP_PARAMS);
	} catch (Exception e) {
	    throw new ReporterException(ReporterException.APP_PARAMS);
	}
	// The handle is created only if no earlier Reporter or static call has created it; otherwise
	// the existing handle, named after whichever caller came first, is reused.
	instantiateDbHandle(this.instName);
	// Built with parentInstance still null; setParentInstance replaces this object.
	this.appState = new AppState(this.hostName, this.appName, this.instName, this.parentInstance, this.useSudo, this.pid, this.versionNumber);
    }
    /**
     * Adds a tracer to use. Must be set before any of the reporting threads are started.
     */
    public void setTracer(Tracer tracer) {
	if (tracer == null)
	    throw new NullPointerException("Tracer argument is null");
	this.tracer = tracer;
    }

    /**
     * Sets the parent instance of this instance.
     * 
     * @param value
     *            the parent instance name
     */
    public void setParentInstance(String value) throws ReporterException {
	if (value == null || value.equals(""))
	    throw new ReporterException(ReporterException.PARENT_INSTANCE);
	this.parentInstance = value;
	// A new AppState is built from the identity fields only, so anything set on the previous
	// object, such as counters, is not carried over.
	this.appState = new AppState(this.hostName, this.appName, this.instName, this.parentInstance, this.useSudo, this.pid, this.versionNumber);
    }

    /**
     * Returns the host name of this instance.
     * 
     * @return the host name.
     */
    public String getHostName() {
	return this.hostName;
    }

    /**
     * Returns the application name of this instance.
     * 
     * @return the application name.
     */
    public String getApplicationName() {
	return this.appName;
    }

    /**
     * Returns the application id of this instance.
     * 
     * @return the application id.
     */
    public int getApplicationId() {
	return this.appId;
    }

    /**
     * Returns the instance name of this instance.
     * 
     * @return the instance name.
     */
    public String getInstanceName() {
	return this.instName;
    }

    /**
     * Returns the process identifier of this instance.
     * 
     * @return the process identifier.
     */
    public int getPid() {
	return this.pid;
    }

    /**
     * Returns whether this instance uses sudo.
     * 
     * @return true if the instance uses sudo, false otherwise.
     */
    public boolean useSudo() {
	return this.useSudo;
    }

    /**
     * Returns the database handle.
     * 
     * @return the database handle.
     */
    public FastCache getDbHandle() {
	return sendHandle;
    }

    private static void instantiateDbHandle(String applicationInstanceName)
	    throws ReporterException {
	// A failed creation leaves sendHandle null, so the next call tries again.
	if (sendHandle == null) {
	    try {
		sendHandle = new FastCache(applicationInstanceName);
	    } catch (Exception e) {
		throw new ReporterException(ReporterException.DB_ACCESS);
	    }
	}
    }

    private static void instantiateDbHandle() throws ReporterException {
	// Static helpers that run before any Reporter exists create the shared handle under this
	// placeholder name.
	instantiateDbHandle("NotSpecified");
    }

    /**
     * Sets this instance to report statistics.
     */
    public void doStatisticsReporting() {
	this.doStatisticsReporting = true;
    }

    /**
     * Sets this instance to collect information about what the other
     * applications are listening onto.
     * 
     * The information is passed to the implementation of ReporterInterface by
     * calling to addressingInformationReceived.
     */
    public void getAddressingInformation() {
	this.getAddressingInformation = true;
    }

    /**
     * Sets this instance to receive commands.
     */
    public void acceptApplicationCommands() {
	this.acceptApplicationCommands = true;
    }

    /**
     * Sets this instance to be able to retrieve any property value.
     * 
     * The values are passed, and the property retrieval is done, like for
     * addPropertyListener.
     */
    public void setAllPropertiesListener() {
	// The empty string becomes a null key at registration, so table id 4 is listened to without a
	// key restriction.
	this.listeningCriterias.add("");
    }

    /**
     * Adds default properties to this instance.
     * 
     * These properties as returned by bget with parameters: bget
     * /"<application>"/ bget "<application>"/"<instance>"/
     */
    public void setDefaultPropertyListener() {

	// to know when to pass the properties to the ReporterInterface
	this.listeningCriterias.add("//DONE");

	// listening to the properties specific to the assemblage
	this.listeningCriterias.add("/" + this.appName + "/");
	// The private form has no leading slash ("app/instance/"), while public keys take the form
	// "/module/".
	this.listeningCriterias.add(this.appName + "/" + this.instName + "/");
    }
    /**
     * Adds a property listener to this instance.
     * 
     * The values are passed to the implementation of ReporterInterface by
     * calling propertiesUpdated.
     */
    public void addPropertyListener(String module) {
	// Produces a public module key such as "/mymodule/"; the two-argument form narrows it to
	// "/mymodule/name".
	this.listeningCriterias.add("/" + module + "/");
    }

    public void addPropertyListener(String module, String name) {
	this.listeningCriterias.add("/" + module + "/" + name);
    }

    /**
     * Starts reporting.
     */
    public void startReporting() {
	(new ReportingThread()).start();
	(new ListeningThread()).start();
    }

    /**
     * Sets the listening addresses.
     */
    public void setListeningAddresses(String[] stackNames, int[] listeningIds) {
	// Replaces any previous address; the reporting thread stores whatever object is current on
	// each cycle.
	this.appAddress = new AppAddress(this.hostName, this.appName, this.appId, this.instName, stackNames, listeningIds);
    }

    /**
     * Stores the current statistics if statistics reporting is enabled.
     * The argument is not used.
     */
    public void setMonitoredPids(int[] counterStates) throws ReporterException {
	// Stores synchronously on the caller's thread through the shared handle, in addition to the
	// periodic store in the reporting thread.
	if (this.doStatisticsReporting) {
		appState.setCounters(this.reporterInterface.getStatistics());

	    try {
		this.appState.store(sendHandle);
	    } catch (Exception e) {
		throw new ReporterException(ReporterException.DB_ACCESS);
	    }
	}
    }
    /**
     * Sends an alarm with a certain type, severity and description.
     */
    public void sendAlarm(int code, int severity, String description)
	    throws ReporterException {
	Alarm alarm = null;
	// The alarm is stored immediately; any Throwable from the store, not only an Exception,
	// becomes DB_ACCESS.
	alarm = new Alarm(this.hostName, this.appName, this.instName, severity,
		code, description);

	try {
	    alarm.store(sendHandle);
	} catch (Throwable th) {
	    throw new ReporterException(ReporterException.DB_ACCESS);
	}
    }

    /**
     * Sends an application message to the application named applicationName.
     */
    public static void sendApplicationMessage(String applicationName, int code,
	    boolean deliverToAll, String replyTo, UserMessage userMessage)
	    throws ReporterException {
	if (applicationName == null || applicationName.equals(""))
	    throw new ReporterException(ReporterException.NO_RECIPIENT);

	try {
	    Message message = new Message(applicationName, code, deliverToAll,
		    replyTo, userMessage);
	    // Creates the shared handle under the placeholder name if no Reporter has created it yet.
	    instantiateDbHandle();
	    message.send(sendHandle);
	} catch (Throwable th) {
	    throw new ReporterException(ReporterException.DB_ACCESS);
	}
    }

    /**
     * Sends a kill message to the application named applicationName.
     */
    public static void sendKillUserMessage(String applicationName, int code,
	    boolean deliverToAll, String replyTo, UserMessage userMessage)
	    throws ReporterException {
	if (applicationName == null || applicationName.equals(""))
	    throw new ReporterException(ReporterException.NO_RECIPIENT);

	try {
	    Message message = new Message(applicationName, code, deliverToAll,
		    replyTo, userMessage);
	    instantiateDbHandle();
	    // The listening thread registers table id 42 for "/app/" and "app/instance/" whether or
	    // not acceptApplicationCommands was called.
	    message.send(42, sendHandle);
	} catch (Throwable th) {
	    throw new ReporterException(ReporterException.DB_ACCESS);
	}
    }

    /**
     * Returns the db handle which is used by the reporter.
     */
    public static FastCache getMasterDbHandle() {
	// Creation errors are swallowed, so this returns null if the handle could not be created.
	try {
	    instantiateDbHandle();
	} catch (Throwable th) {
	}
	return sendHandle;
    }

    public static PropValue getPublicPropertyValue(String module, String name)
	    throws ReporterException {
	try {
	    instantiateDbHandle();
	    // Public property key "/module/name" read from table id 4; FastCacheException code -7
	    // becomes NOT_FOUND and every other failure becomes DB_ACCESS.
	    byte[] key = ("/" + module + "/" + name).getBytes();
	    return new PropValue(key, sendHandle.get(4, key));
	} catch (Throwable th) {
	    if (th instanceof FastCacheException
		    && ((FastCacheException) th).getCode() == -7)
		throw new ReporterException(ReporterException.NOT_FOUND);
	    throw new ReporterException(ReporterException.DB_ACCESS);
	}
    }

    public static PropValue getPrivatePropertyValue(String appname,
	    String instname, String propertyname) throws ReporterException {
	try {
	    instantiateDbHandle();
	    // Private key form "app/instance/property", with no leading slash, looked up in the same
	    // table as public properties.
	    byte[] key = (appname + "/" + instname + "/" + propertyname)
		    .getBytes();
	    return new PropValue(key, sendHandle.get(4, key));
	} catch (Throwable th) {
	    if (th instanceof FastCacheException
		    && ((FastCacheException) th).getCode() == -7)
		throw new ReporterException(ReporterException.NOT_FOUND);
	    throw new ReporterException(ReporterException.DB_ACCESS);
	}
    }

    /**
     * Returns the running application instances information.
     */
    public static Set getInstanceInfo() throws ReporterException {
	return getInstanceInfo(null, null);
    }

    /**
     * Returns the running application instances information given the name of an application
     */
    public static Set getInstanceInfoOfApplication(String applicationName)
	    throws ReporterException {
	return getInstanceInfo(applicationName, null);
    }

    /**
     * Returns the AppState of a given instance
     */
    public static AppState getInstanceInfo(String instanceName)
	    throws ReporterException {
	// Returns the first element in TreeSet order, or null when no instance matches.
	Set instances = getInstanceInfo(null, instanceName);
	if (instances.size() == 0)
	    return null;
	return (AppState) instances.iterator().next();
    }

    /**
     * Synchronized on the class so that concurrent callers do not interleave the
     * listSetup/listEntries pair on the shared handle.
     */
    private static synchronized Set getInstanceInfo(String applicationName, String instanceName)
	    throws ReporterException {
	try {
	    instantiateDbHandle();
	    Set results = new java.util.TreeSet();
	    sendHandle.listSetup(10, null, true);
	    for (Iterator i = sendHandle.listEntries(0)
		    .iterator(); i.hasNext();) {
		FastCache.Entry entry = (FastCache.Entry) i.next();
		byte[] key = entry.getKey();
		// Keys that begin with two slashes are skipped rather than parsed as AppState; a key
		// shorter than two bytes throws and ends up as DB_ACCESS.
		if (key[0] == '/' && key[1] == '/')
		    continue;
		AppState appState = new AppState(key, entry.getValue());
		// With both filters null every record is kept; otherwise a record is kept if it matches
		// the application name or the instance name.
		if ((applicationName == null && instanceName == null) || 
			(applicationName != null && applicationName.equals(appState.getName())) || 
			(instanceName != null && instanceName.equals(appState.getInstance())))
		    results.add(appState);
	    }
	    return results;
	} catch (Throwable th) {
	    throw new ReporterException(ReporterException.DB_ACCESS);
	}
    }

    private class ReportingThread extends Thread {
	ReportingThread() {
	    // Runs as a daemon, so it does not keep the JVM alive.
	    super.setDaemon(true);
	}

	public void run() {
		Thread.currentThread().setName("Reporter ReportingThread/"+appName+"/"+instName);
	    if (tracer != null)
		TracerManager.setThreadTracer(tracer);
	    // Any exception, including a failed store, is logged; the thread then waits 1 s and
	    // restarts the cycle, so it never ends on its own.
	    while (true) {
		try {
		    while (true) {
			if (doStatisticsReporting) {
			    appState.setCounters(reporterInterface.getStatistics());
			    appState.store(sendHandle);
			}
			if (appAddress != null) {
			    appAddress.store(sendHandle);
			}
			try {
			    // A failed ping raises alarm code 1, severity 2, and the cycle continues; if
			    // sendAlarm itself fails, the outer catch handles it.
			    sendHandle.ping();
			} catch (FastCacheException fce) {
			    sendAlarm(1, 2, fce.getMessage());
                TracerManager.getTracer().logErr(fce.getMessage());
			}
			sleep(4000);
		    }
		} catch (Exception e) {
		    TracerManager.getTracer().logErr("Got fast cache exception", e);
		    try {
			Thread.sleep(1000);
		    } catch (InterruptedException ie) {
		    }
		}
	    }
	}
    }

    private class ListeningThread extends Thread {
	ListeningThread() {
	    super.setDaemon(true);
	}

	public void run() {
	    Thread.currentThread().setName("Reporter ListeningThread/"+appName+"/"+instName);
	    if (tracer != null)
		TracerManager.setThreadTracer(tracer);
	    FastCache listenHandle = null;
	    // The listener uses its own handle, separate from sendHandle, and retries creation every 4
	    // s until it succeeds.
	    while (listenHandle == null) {
		try {
		    listenHandle = new FastCache();
		} catch (Exception e) {
		    TracerManager.getTracer().logErr("Got fast cache exception", e);
		    try {
			sleep(4000);
		    } catch (InterruptedException ie) {
		    }
		}
	    }
	    boolean listeningSetup = false;
	    boolean shouldFilterDynamic = false;

	    // Size 2 serves the two name-specific branches below, which fill only slot 0.
	    String[] applicationsOfThisAssemblage = new String[2];
	    String[] temporaryHostDotStacks = new String[2];
	    String[] listenedStackNames = new String[2];
	    int stackCount = 0;

	    try {
		// stacks listenning

		int handle = listenHandle.listSetup(4,
			(appName + "/" + instName).getBytes(), true);
		// A positive result is the number of private entries for this instance and sizes all three
		// arrays, so each matching entry gets one slot.
		if (handle > 0) {
		    applicationsOfThisAssemblage = new String[handle];
		    temporaryHostDotStacks = new String[handle];
		    listenedStackNames = new String[handle];
		    Vector variables = listenHandle
			    .listEntries(handle);

		    // Create table host.stack -> values
		    int ret = listenHandle.listSetup(16, null, false);
		    Vector props = listenHandle
					.listEntries(ret);
		    HashMap applicationsByHostDotStacks = new HashMap();
		    HashMap hostsByHostDotStacks = new HashMap();
		    for (int i = 0; i < ret; i++) {
			FastCache.Entry entry = (FastCache.Entry) props
				.elementAt(i);
			String key = new String(entry.getKey());
			String[] arr = key.split("/");
			applicationsByHostDotStacks.put(arr[2], arr[0]);
			hostsByHostDotStacks.put(arr[2], arr[1]);
		    }
		    // end of table

		    for (int i = 0; i < handle; i++) {
			FastCache.Entry entry = (FastCache.Entry) variables
				.elementAt(i);
			// doesnt start with stack
			if (new String(entry.getKey()).toLowerCase().indexOf(
				"stack") > 0) {
			    String hostname = new String(entry.getValue(), 2,
				    entry.getValue().length - 2);
			    // Wildcard hosts are skipped without using a slot, so trailing slots stay null and
			    // are ignored at registration.
			    if (hostname.equals("*")
				    || hostname.equalsIgnoreCase("any"))
				continue;
			    temporaryHostDotStacks[stackCount] = hostname; // host.stackname
			    applicationsOfThisAssemblage[stackCount] = (String) applicationsByHostDotStacks.get(temporaryHostDotStacks[stackCount]);
			    listenedStackNames[stackCount] = (String) hostsByHostDotStacks.get(temporaryHostDotStacks[stackCount]);
			    stackCount++;
			}
		    }
		} else if (appName.equals("Ismap Clients")) {
		    int ret = listenHandle.listSetup(16, null, false);
		    Vector props = listenHandle
					.listEntries(ret);
		    for (int i = 0; i < ret; i++) {
                 FastCache.Entry entry = (FastCache.Entry) props
                         .elementAt(i);
                 String key = new String(entry.getKey());
                 String[] arr = key.split("/");
                 if (arr[1].equals("ISMAPStack")) {
                     applicationsOfThisAssemblage[0] = arr[0];
                     listenedStackNames[0] = arr[1];
                     temporaryHostDotStacks[0] = arr[2];
                     break;
                 }
             }
		} else if (appName.equals("Sms Clients")) {
		    int ret = listenHandle.listSetup(16, null, false);
		    Vector props = listenHandle
					.listEntries(ret);
		    for (int i = 0; i < ret; i++) {
                 FastCache.Entry entry = (FastCache.Entry) props
                         .elementAt(i);
                 String key = new String(entry.getKey());
                 String[] arr = key.split("/");
                 if (arr[1].equals("Sms Stack")) {
                     applicationsOfThisAssemblage[0] = arr[0];
                     listenedStackNames[0] = arr[1];
                     temporaryHostDotStacks[0] = arr[2];
                     break;
                 }
             }
		} else {
		    temporaryHostDotStacks = null;
		}
	    } catch (FastCacheException e) {
		// skip it
		temporaryHostDotStacks = null;
		e.printStackTrace();
	    }
	    // Each pass registers every criterion and then handles events until something throws; the
	    // catch resets state, disconnects, waits 4 s and the pass starts again.
	    while (true) {
		try {
		    if ((getAddressingInformation)
			    && (temporaryHostDotStacks != null)) {
			// stacks listenning
			for (int i = 0; i < temporaryHostDotStacks.length; i++) {
			    if ((temporaryHostDotStacks[i] != null)
				    && (temporaryHostDotStacks[i].length() > 0)) {
				// Registers key "/application/stack/host.stack" on table id 11 for each filled
				// slot.
				listenHandle.setListenCriteria(
					11,
					103,
					("/"
						+ applicationsOfThisAssemblage[i]
						+ "/" + listenedStackNames[i]
						+ "/" + temporaryHostDotStacks[i])
						.getBytes());
			    }
			}
		    }
		    if (listeningCriterias.size() != 0) {
			listenHandle.setListenCriteria(3,
				96, null);
		    }
		    // Empty criteria become a null key, as described for setAllPropertiesListener.
		    for (int i = 0; i < listeningCriterias.size(); i++) {
			String listenKey = (String) listeningCriterias
				.elementAt(i);
			listenHandle
				.setListenCriteria(
					4,
					99,
					listenKey.equals("") ? null : listenKey
						.getBytes());
		    }
		    if (acceptApplicationCommands) {
			listenHandle.setListenCriteria(7,
				97, ("/" + appName
					+ "/").getBytes());
			listenHandle.setListenCriteria(7,
				97, (appName + "/"
					+ instName + "/").getBytes());
		    }
		    // should always have kill commands enabled
		    listenHandle.setListenCriteria(42, 97, ("/" + appName + "/").getBytes());
		    listenHandle.setListenCriteria(42, 97, (appName + "/" + instName + "/").getBytes());
		    listenHandle.activateListener();
		    while (true) {
			FastCache.Entry entry = listenHandle.getEvent();
			switch (entry.getTableId()) {
			case 3:
				PropDesc prop = new PropDesc(entry.getKey(),
				entry.getValue(), false);
				knownProperties.add(prop);
				break;
			    

			case 4:
				// A "//DONE" entry ends a batch; before the 4096 event it is ignored, so those
				// values are held and delivered with the initial batch.
				if (new String(entry.getKey()).equals("//DONE")) {
				    if (!(updatedProperties.size() == 0)) {
				    if (!listeningSetup) {
					break;
				    }
				    // put all the added properties into the
				    // references of the ReporterInterface
				    reporterInterface
					    .propertiesUpdated(updatedProperties);
				    updatedProperties.clear();
				    }
				    break;
				}
				PropValue variable = new PropValue(
					entry.getKey(), entry.getValue());
				// A linear search matches the description on module, name and privacy; values with
				// no match keep a null PropDesc.
				for (Iterator i = knownProperties.iterator(); i
					.hasNext();) {
				    PropDesc pd = (PropDesc) i.next();
				    if (pd.getModule().equals(
					    variable.getModule())
					    && pd.getName().equals(
						    variable.getName())
					    && pd.isPrivate() == variable
						    .isPrivate()) {
					variable.setPropDesc(pd);
					break;
				    }
				}
				// Once filtering is on, values whose description reports isDynamic() == 0 are
				// dropped; values without a description are always kept.
				if (variable.getPropDesc() != null
					&& shouldFilterDynamic
					&& (variable.getPropDesc()
						.isDynamic() == 0))
				    break;
				updatedProperties.add(variable);
				break;

			    case 7:
		    	case 42:
				Message msg = new Message(entry.getValue());
				// Each receiving instance handles the command, then tries to remove it; a failed
				// remove is ignored.
				if (msg.deliverToAll()) {
				    // no lock on the entry when delivering to all
				    reporterInterface.applicationCommandReceived(
					    msg.getCode(), msg.getReplyTo(),
					    msg.getUserMessage());
				    try {
				    sendHandle.remove(entry.getTableId(), entry
					    .getKey());
				    } catch (Exception e) {
                    }
				} else { // a single instance takes the message
				    try {
					// If the lock throws, the callback is not called; if the callback throws, the
					// command stays in the store.
					sendHandle.lock(entry.getTableId(), entry
							.getKey(), true);
					reporterInterface
						.applicationCommandReceived(msg.getCode(),
							msg.getReplyTo(), msg
								.getUserMessage());
				    // remove the command
				    sendHandle.remove(entry.getTableId(), entry
					    .getKey());
				    } catch (Exception e) {
					// can happen when several instances
					// of the same application are running
				    }
				}
				break;

			    case 11:
				AppAddress address = new AppAddress(entry
					.getKey(), entry.getValue());
				// Addresses published by this same instance are ignored; the active flag is false
				// only when the event code is 4.
				if (!(address.getInstance().equals(instName)))
				    reporterInterface
					    .addressingInformationReceived(
						    address.getHost(),
						    address.getName(),
						    address.getId(),
						    address.getInstance(),
						    address.getAddresses(),
						    address.getPorts(),
						    entry.getEvent() != 4);
				break;

			    // Marks the end of the initial registration: the batch collected so far is
			    // delivered, and filtering is switched on only if that batch was non-empty.
			    case 4096:
				// listening is complete:
				listeningSetup = true;
				if (listeningCriterias.size() == 0)
				    break;

				if (!(updatedProperties.size() == 0)) {
				    // put all the added properties into the
				    // references of the ReporterInterface
				    reporterInterface
					    .propertiesUpdated(updatedProperties);
				    // we can turn the filtering ON, this is
				    // the last time
				    // we should get static properties
				    // collectively
				    shouldFilterDynamic = true;
				    updatedProperties.clear();
				}

				break;

			    default:
				break;
			    }
		    }
		} catch (Throwable e) {
		    // shouldFilterDynamic is not reset here, so after a reconnect the filtering stays on.
		    listeningSetup = false;
		    listenHandle.disconnect();
		    updatedProperties.clear();
		    knownProperties.clear();
		    try {
			sleep(4000);
		    } catch (Exception ex) {
		    }
		}
	    }
	}
    }
}
