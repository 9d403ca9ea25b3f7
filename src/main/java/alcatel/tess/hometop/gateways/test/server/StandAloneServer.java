/*
 * Registers itself as the callback of a Monitor, which the constructor starts and shutdown stops.
 * Of the yes/no queries only reportingNeeded answers true, so getStatInfo supplies the only data
 * it offers: a counter that rises by one per call. The other callbacks do nothing.
 */
package alcatel.tess.hometop.gateways.test.server;

import alcatel.tess.hometop.gateways.mgmt.client.Monitor;
import alcatel.tess.hometop.gateways.mgmt.client.MonitorInterface;

public class StandAloneServer implements MonitorInterface {

  private int counter;
  private Monitor myMonitor;
  
  public StandAloneServer(int major, int minor, String applName, 
			  String applInstance, int applId, 
			  String applHost, int applPid, String dbAddr, 
			  int dbPort) throws Exception {
    // major<<16|minor packs the version with major in the high half: 1 and 0 give 65536, and a
    // minor above 65535 would spill into the major bits.
    myMonitor = new Monitor(this, major<<16|minor, applName, 
			    applInstance, applId, applHost, applPid, 
			    dbAddr, dbPort);
    myMonitor.start();
  }
  
  public boolean addressReportingNeeded() {
    return false;
  }
  
  public int[] getListeningPorts() {
    return null;
  }
  
  public boolean addressNotificationNeeded() {
    return false;
  }
  
  public void applUpdated(int applId, String applName, String applInstance, 
			  int[] ports, boolean flag) {
    
  }
  
  public boolean commandsNeeded() {
    return false;
  }
  
  public void shutdown() {
    myMonitor.stopMonitoring();
  }
  
  public void applCommand(int cmd, int[] params, String[] args) {
    
  }
  
  public boolean reportingNeeded() {
    return true;
  }
  
  public int[] getStatInfo() {
    // Post-increment returns the current value, so successive calls yield 0, 1, 2 and so on.
    return new int[] {counter++};
  }
  
  public boolean needLicenseProperties() {
    return false;
  }
  
  public void licensePropertyChanged(String name, String value) {
    
  }
  
  public void licensePropertiesLoaded() {
    
  }
  
  public boolean needSystemProperties() {
    return false;
  }
  
  public void systemPropertyChanged(String name, String value, boolean flag, 
				    String param1, String param2) {
    
  }
  
  public void systemPropertiesLoaded() {
    
  }
}
