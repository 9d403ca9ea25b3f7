/*
 * Starts a monitored server from command-line values. init then sets up logging, creates a
 * StandAloneServer that reports to the same database address and port, and listens for test.*
 * property changes. run blocks on this object's monitor until stop clears the running flag and
 * notifies, then shuts the inner server down and exits the process. applCommand maps command 0 to
 * clearing the traces and 1 to flushing them.
 */
package alcatel.tess.hometop.gateways.test.server;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.mgmt.client.MonitorableServer;
import alcatel.tess.hometop.gateways.mgmt.client.MonitorableServerParams;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;
import alcatel.tess.hometop.gateways.utils.Traces;

/**
   Hello World standalone server.
*/
public class TestServer
  extends MonitorableServer
  implements ConfigListener {

  /**
   * Major 3, minor 0 in the same high/low packing, so 3 << 16 is 196608.
   */
  private static final int VERSION = 3 << 16;
  private StandAloneServer sas;
  private int counter;
  private boolean running;

  public static void main(String[] args) {
    try {
      MonitorableServerParams params = new MonitorableServerParams();
      params.setVersion(VERSION);
      // Seven arguments are expected in this order. A missing one, or a non-numeric id, pid or
      // port, throws, and the catch reports it before exiting with status 1.
      params.setApplName(args[0]);
      params.setApplInstance(args[1]);
      params.setApplId(Integer.parseInt(args[2]));
      params.setApplHost(args[3]);
      params.setApplPid(Integer.parseInt(args[4]));
      params.setDbAddr(args[5]);
      params.setDbPort(Integer.parseInt(args[6]));
      new TestServer(params).start();
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(1);
    }
  }

  public TestServer(MonitorableServerParams monParams) throws Exception {
    super(monParams);
  }

  /**
     This is my initialization method. The 'config'
     argument contains the initial gateway's configuration.
  */
  public void init(Config config) throws ConfigException {
    // always instanciate the GWUtils to configure the logging properly
    GWUtils.initLogger(config, monParams.getApplInstance());
    try {
      // A failure here is only logged and leaves sas null, which run checks before shutting it
      // down.
      sas = new StandAloneServer(1, 0, "StandAloneServer",
			         "StandAloneServerInstance", 998,
				 getMonParams().getApplHost(),
				 getMonParams().getApplPid(),
				 getMonParams().getDbAddr(),
				 getMonParams().getDbPort());
    } catch (Throwable t) {
      Traces.def.logErr("got exception while " +
			"instanciating standalone server", t);
    }
    config.registerListener(this, "test.*");
  }

  /**
     This is my properties changed method.
  */
  public void propertyChanged(Config config, String[] chgProps)
    throws ConfigException {
    Traces.def.logInfo("my properties changed!");
  }

  /**
     This is my application entry point.
  */
  public void run() {
    Traces.def.logInfo("my server is starting !");
    synchronized (this) {
      running = true;
      // Looping on the flag means an interrupt or a spurious wakeup just waits again, and only
      // stop ends the loop.
      while (running) {
        try {
          wait();
        } catch (InterruptedException e) {
        }
      }
    }
    Traces.def.logInfo("my server is shutting down !");
    if (sas != null) {
      sas.shutdown();
    }
    // Exits with status 1 even after a normal stop.
    System.exit(1);
  }

  public void stop() {
    Traces.def.logInfo("shutting down...");
    synchronized (this) {
      // Set under the same lock that run waits on, so the waiting thread sees the change when
      // notify wakes it.
      running = false;
      notify();
    }
  }

  public void applCommand(int cmd, int[] params, String[] args) {
    switch (cmd) {
    case 0:
      Traces.def.logInfo("Clearing logs");
      Traces.clear();
      break;
    case 1:
      Traces.def.logInfo("Flushing logs to disk");
      Traces.flush();
      break;
    default:
      Traces.def.logInfo("Received unexpected " +
		         "application command: " + cmd);
    }
  }
  
  public int[] getStatInfo() {
    int[] values = new int[1];
    values[0] = counter++;
    return values;
  }
}
