package alcatel.tess.hometop.gateways.tracer;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hands out the tracers by name and configures them from a Config:
 * <ul>
 * <li>tracer.level: the level of every tracer (default 6, LOG_INFO; see Level);</li>
 * <li>tracer.handlers: where they write, a comma-separated list of "stdout", "stderr" or file
 * paths (default stdout);</li>
 * <li>tracer.autoFlush: true (the default) to flush after each message, else on flush();</li>
 * <li>tracer.NAME.level, tracer.NAME.handlers: the same for the tracer NAME ("default" for the
 * tracer without name).</li>
 * </ul>
 * A tracer handed out before init takes its configuration when init runs.
 */
public class TracerManager {

  /**
   * Configures every tracer, those already handed out included.
   * 
   * @param config the tracer configuration
   * @param appName the application name written in each message
   */
  public static synchronized void init(Config config, String appName) throws ConfigException {
    TracerManager.config = config;
    TracerManager.appName = appName;
    for (Enumeration e = tracers.keys(); e.hasMoreElements();)
      configure((String) e.nextElement());
  }

  public static Tracer getTracer() {
    return getTracer(DEFAULT);
  }

  public static synchronized Tracer getTracer(String name) {
    TracerImpl t = (TracerImpl) tracers.get(name);
    if (t == null) {
      t = new TracerImpl(name);
      tracers.put(name, t);
      try {
        configure(name);
      } catch (ConfigException e) {
        t.logErr("bad configuration of tracer " + name, e);
      }
    }
    return t;
  }

  /**
   * Sets the tracer that getThreadTracer returns in the calling thread.
   */
  public static void setThreadTracer(Tracer tracer) {
    threadTracer.set(tracer);
  }

  /**
   * Returns the tracer set for the calling thread, else the default tracer.
   */
  public static Tracer getThreadTracer() {
    Tracer t = (Tracer) threadTracer.get();
    return (t != null) ? t : getTracer();
  }

  /**
   * Sets the context written in the messages that the calling thread logs.
   */
  public static void setContext(String context) {
    TracerManager.context.set(context);
  }

  public static void removeContext() {
    context.remove();
  }

  static String getContext() {
    return (String) context.get();
  }

  static String getApplicationName() {
    return appName;
  }

  public static synchronized void flush() {
    for (Enumeration e = tracers.elements(); e.hasMoreElements();)
      ((Tracer) e.nextElement()).flush();
  }

  /**
   * Empties the log files of the tracers.
   */
  public static synchronized void clear() {
    for (Enumeration e = tracers.elements(); e.hasMoreElements();)
      ((Tracer) e.nextElement()).clear();
  }

  private static void configure(String name) throws ConfigException {
    if (config == null)
      return;
    TracerImpl t = (TracerImpl) tracers.get(name);
    t.setLevel(config.getInt("tracer." + name + ".level", config.getInt("tracer.level", Level.LOG_INFO)));
    t.setAutoFlush(config.getBoolean("tracer.autoFlush", true));
    String[] outputs = config.getString("tracer." + name + ".handlers", config.getString("tracer.handlers", "stdout")).split(",");
    Handler[] h = new Handler[outputs.length];
    for (int i = 0; i < outputs.length; i++)
      h[i] = getHandler(outputs[i].trim());
    t.setHandlers(h, true);
  }

  private static Handler getHandler(String output) throws ConfigException {
    if (output.equals("stdout"))
      return STDOUT;
    if (output.equals("stderr"))
      return STDERR;
    Handler h = (Handler) handlers.get(output);
    if (h == null) {
      try {
        h = new FileHandler(output, output);
      } catch (IOException e) {
        throw new ConfigException(config.getName(), "tracer.handlers", "cannot open log file " + output, e);
      }
      handlers.put(output, h);
    }
    return h;
  }

  static final Handler STDOUT = new Handler("stdout", System.out);
  static final Handler STDERR = new Handler("stderr", System.err);

  private static final String DEFAULT = "default";
  private static Config config;
  private static String appName = "";
  private static final Hashtable tracers = new Hashtable(); // name -> TracerImpl
  private static final Hashtable handlers = new Hashtable(); // file -> FileHandler
  private static final ThreadLocal threadTracer = new ThreadLocal();
  private static final ThreadLocal context = new ThreadLocal();
}
