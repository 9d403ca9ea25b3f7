package alcatel.tess.hometop.gateways.proxylet.engine.mgmt;

/**
 * Who the running engine is: its instance name, host and process id, as the engine application
 * sets them at its start. Until then the instance and the host are null and the pid 0.
 */
public class ContextMonitor {

  public static void init(String instance, String host, int pid) {
    ContextMonitor.instance = instance;
    ContextMonitor.host = host;
    ContextMonitor.pid = pid;
  }

  public static String getInstance() {
    return instance;
  }

  public static String getHost() {
    return host;
  }

  public static int getPid() {
    return pid;
  }

  private static volatile String instance;
  private static volatile String host;
  private static volatile int pid;
}
