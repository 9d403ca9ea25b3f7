package alcatel.tess.hometop.gateways.mgmt.client;

import alcatel.tess.hometop.gateways.mgmt.bos.PropValue;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.mgmt.bos.CoreMessage;
import com.caltarex.mgmt.bos.TableValue;
import com.caltarex.mgmt.bos.UserMessage;
import com.caltarex.mgmt.reporter.Reporter;
import com.caltarex.mgmt.reporter.ReporterInterface;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class allows server processes to report their state to the Monitoring server
 * through a control connection.
 */

public class Monitor extends Thread implements ReporterInterface {

   private MonitorInterface mon = null;
   private Reporter reporter = null;
   private static Vector reporters = new Vector();

   private volatile boolean isStopping = false;
   
   private PropValue propValue;

   /**
    * Creates a new Monitor object.
    * 
    * @param _mon, the monitored application 
    * @param reporterId, application id in the high 16 bits, application type in the low 16 bits 
    * @param appname, application name 
    * @param instance, instance name 
    * @param procId, monitored process identifier 
    * @param host, monitored machine identifier 
    * @param externalPort, 0 if not applicable  
    * @param contextName, context name (unused) 
    * @param contextId, context identifier (unused) 
    * @return a boolean, true if a monitor was created 
    */
   public static boolean initMonitoring (MonitorInterface _mon,
                                        int reporterId,
                                        String appname,
                                        String instance,
                                        int procId,
                                        String host,
                                        int externalPort,
                                        String contextName,
                                        int contextId) {
      if (_mon != null) {
         // The new Monitor is not returned; a null _mon creates nothing and returns false.
         new Monitor(_mon, reporterId, appname, 
                     instance, procId, host, 
                     externalPort, contextName, contextId);
         return true;
      }
      return false;
   }

   /**
    * Creates a new Monitor object.
    * 
    * @param _mon, the monitored application 
    * @param reporterId, application id in the high 16 bits, application type in the low 16 bits 
    * @param appname, application name
    * @param instance, instance name 
    * @param procId, monitored process identifier 
    * @param host, monitored machine identifier 
    * @param externalPort, 0 if not applicable  
    * @param contextName, context name (unused) 
    * @param contextId, context identifier (unused) 
    */
   public Monitor (MonitorInterface _mon,
                   int reporterId,
                  String appname,
                  String instance,
                  int procId,
                  String host,
                  int externalPort,
                  String contextName,
                  int contextId)
   {
      setup(_mon, reporterId, appname, instance, null, 
            procId, host, externalPort, contextName, contextId);
   }
      
   /**
    * Creates a new Monitor object.
    * 
    * @param _mon, the monitored application 
    * @param reporterId, application id in the high 16 bits, application type in the low 16 bits 
    * @param appname, application name
    * @param instance, instance name 
    * @param parentInstance, name of the parent instance
    * @param procId, monitored process identifier 
    * @param host, monitored machine identifier 
    * @param externalPort, 0 if not applicable  
    * @param contextName, context name (unused) 
    * @param contextId, context identifier (unused) 
    */
   public Monitor (MonitorInterface _mon,
                  int reporterId,
                  String appname,
                  String instance,
                  String parentInstance,
                  int procId,
                  String host,
                  int externalPort,
                  String contextName,
                  int contextId)
   {
      setup(_mon, reporterId, appname, instance, parentInstance, 
            procId, host, externalPort, contextName, contextId);
   }
   
   private void setup(MonitorInterface mon,
                      int reporterId,
                      String appname,
                      String instance,
                      String parentInstance,
                      int procId,
                      String host,
                      int externalPort,
                      String contextName,
                      int contextId) {
      this.mon = mon;
      try {
         // Empty or null names get placeholders, so the reporter never receives an empty name;
         // slots 5 and 6 are always fixed values.
         String[] info = new String[7];
         info[0] = ( (appname==null) || appname.length()==0 ) ? "unknown_appname" : appname;
         info[1] = ( (instance==null) || instance.length()==0 ) ? "unknown_instance" : instance;
         info[2] = (""+procId);
         info[3] = ( (host==null) || host.length()==0) ? "unknown_hostname" : host;
         info[4] = (""+externalPort);
         info[5] = "localhost";
         info[6] = "0";
         // The high 16 bits give the application id and the low 16 bits the type; for example
         // 0x00030005 gives id 3 and type 5.
         reporter = new Reporter(this, reporterId>>16, (reporterId&((1<<16)-1)),
                                 info, 0);
         if (parentInstance!=null && !parentInstance.equals("")) {
            reporter.setParentInstance(parentInstance);
         }
      }
      catch (Exception e) {
         // If the reporter cannot be built, none of the options below are set, nothing is started
         // and no exception reaches the caller.
         return;
      }
      // Each option asked for by the application is set before startReporting is called.
      if (mon.reportingNeeded())
         reporter.doStatisticsReporting();
      if (mon.addressNotificationNeeded())
         reporter.getAddressingInformation();
      if (mon.commandsNeeded())
         reporter.acceptApplicationCommands();
      if (mon.needSystemProperties())
         reporter.setAllPropertiesListener();
      if (mon.addressReportingNeeded())
         this.start(); // request to provide listening address/ports
      reporter.startReporting();
      reporters.addElement(reporter); // found by sendAlarm and sendMessage
   }

   /**
    * Only ends the wait in run for listening ports; reporting itself goes on.
    */
   public void stopMonitoring() {
      isStopping = true;
   }
     
   // for applications to report listening addresses / ports :
   // => must implement the MonitorInterface interface.
   
   public void run() { // reporting of the listening address/port in the server
      int[] ports = null;
      // Polls every 2 seconds until the application returns a port array, or until stopMonitoring
      // is called.
      while ( (ports=mon.getListeningPorts()) == null) {
         if (isStopping)
            return;
         try {
            sleep (2 * 1000); // listening addresses/ports not initialized.
         }
         catch (Exception e) {
         }
      }
      // One empty address goes with each port, so both arrays have the same length.
      String[] addrs = new String[ports.length];
      for(int i=0; i<ports.length; i++)
         addrs[i] = "";
      reporter.setListeningAddresses(addrs, ports);
   }
   
   
   /**
    * Sends a message event (alarm type 50) through every registered reporter
    * matching the given hostname, application name and instance.
    * 
    *@param messageid a message identifier
    *@param message a string tracing details
    *@param hostname server identifier
    *@param appname server identifier
    *@param instance server identifier
    *@param ipAddr, IP address (unused)
    *@param ipPort, IP port (unused)
    */
   public static void sendMessage (int messageid, String message,
                                   String hostname, String appname,
                                   String instance, String ipAddr, int ipPort) {
      // Messages are alarms of type 50.
      Monitor.sendAlarm(50, messageid, message,
                        hostname, appname, instance, ipAddr, ipPort);
   }

   /**
    * Sends an alarm through every registered reporter matching the given
    * hostname, application name and instance.
    * 
    *@param type the alarm type
    *@param alarmcode the alarm code
    *@param message a string tracing details
    *@param hostname server identifier
    *@param appname server identifier
    *@param instance server identifier
    *@param ipAddr, IP address (unused)
    *@param ipPort, IP port (unused)
    */
   public static void sendAlarm (int type, int alarmcode, String message,
                                 String hostname, String appname,
                                 String instance, String ipAddr, int ipPort) {
      Reporter r = null;
      // Exceptions from one reporter are dropped so the remaining matching reporters still get the
      // alarm.
      for(int i=0; i<reporters.size(); i++) {
         r = (Reporter) reporters.elementAt(i);
         if ( r.getHostName().equals(hostname) &&
              r.getApplicationName().equals(appname) &&
              r.getInstanceName().equals(instance) )
         try {
            r.sendAlarm(type, alarmcode, message);
         }
         catch (Exception e) {
         }
      }
   }

   // Notification of reporting  

   public int[] getStatistics() {
      return mon.getStatInfo();
   }

   public void addressingInformationReceived(String appname,
                                             String hostname,
                                             int pid,
                                             String procname,
                                             String[] ipAddresses,
                                             int[] ipPorts,
                                             boolean active) {
      // Addresses and ports are interleaved in pairs; two addresses give {addr0, port0, addr1,
      // port1}, length 4. ipPorts must hold at least one entry per address.
      int[] ipA = new int[ipAddresses.length+ipPorts.length];
      for(int i=0; i<ipAddresses.length; i++) {
         ipA[2*i] = (int) Utils.getIpAddr(ipAddresses[i]);
         ipA[2*i+1] = ipPorts[i];
      }
      mon.applUpdated(pid, appname, procname, ipA, active);
   }

   public void applicationCommandReceived(int command,
                                          String appname,
                                          UserMessage params) {
      // A command without parameters goes to shutdown only when it is -3. Parameters of any type
      // other than CoreMessage are ignored.
      if (params==null) {
         if (command == -3) // shutdown command
            mon.shutdown();
         else
            mon.applCommand(command, null, null);
      }
      else if (params instanceof CoreMessage) {
         CoreMessage p = (CoreMessage) params;
         mon.applCommand(command, p.getIntParams(), p.getStrParams());
      }
   }

   public void propertiesUpdated (Set props) {
      Iterator iter = props.iterator();
      com.caltarex.mgmt.bos.PropValue prop;
      String instance;
      boolean hasInstance;
      while (iter.hasNext()) {
    	  prop = (com.caltarex.mgmt.bos.PropValue) iter.next();
    	  instance = prop.getInstance();
    	  hasInstance = true;
    	  // A null instance becomes "" with hasInstance false, so the listener can tell an empty
    	  // instance name from no instance.
    	  if (instance == null) {
    	      instance = "";
    	      hasInstance = false;
    	  }
    	  if (prop.getValue() instanceof String) {
    		  mon.systemPropertyChanged(prop.getModule(), instance, hasInstance, prop.getName(), (String)prop.getValue());
    	  } else {
  			  propValue = new PropValue(prop.getModule(), instance, prop.getName(), ((TableValue)prop.getValue()).getTable());
    		  mon.systemPropertyChanged(prop.getModule(), instance, hasInstance, prop.getName(), "Table");
		  }
      }
      // Called once after the whole set, even when the set is empty.
      mon.systemPropertiesLoaded();
   }
   
   public PropValue getPropValue() {
	   return propValue;
   }

}
