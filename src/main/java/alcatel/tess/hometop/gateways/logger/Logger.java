package alcatel.tess.hometop.gateways.logger;

import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

/**
 * The logger class provides simple methods for logging
 * messages, from an Hop point of view.
 * 
 */

public class Logger {

  /**
   * The instance argument is ignored; the same overloads without it are used.
   */
  public static final void log(Object instance, int level, String s) {
    log(level, s);
  }

  public static final void log(Object instance, int level, Throwable th) {
    // With no message text, the fixed word "exception" is logged with the Throwable.
    log(level, EXCEPTION, th);
  }

  public static final void log(Object instance, int level, String s, Throwable th) {
    log(level, s, th);
  }

  public static final void log(int level, Throwable th) {
    log(level, EXCEPTION, th);
  }

  /** Flushes the tracers. */
  public static void flush() {
    TracerManager.flush();
  }

  /** Clears the tracers. */
  public static void clear() {
    TracerManager.clear();
  }

  /* Log levels */

  /** Internal server error message */
  public final static int LOG_ERR = 0;

  /** Internal server warning message */
  public final static int LOG_WARN = 1;

  /** Internal server informative message */
  public final static int LOG_INFO = 2;

  /** Internal server debug message */
  public final static int LOG_DEBUG = 3;

  /** Incoming connect (tcp/udp) or closure message */
  public final static int LOG_CONNECT = 4;

  /** Incoming client access message */
  public final static int LOG_ACCESS = 5;

  /** HTTP request dump */
  public final static int LOG_HTTP = 6;

  /** Back-end cookies message */
  public final static int LOG_COOKIES = 7;

  /**
   * Inbound SSDU message (or an excerpt of the SSDU contents, depending on the
   * configuration)
   */
  public final static int LOG_INSDU = 8;

  /**
   * Outbound SSDU message (or an excerpt of the SSDU contents, depending on the
   * configuration)
   */
  public final static int LOG_OUTSDU = 9;

  /** Back-end part message */
  public final static int LOG_PXLET = 10;

  /** The "http" tracer */
  private final static String TR_HTTP = "http";

  /** The "pxlet" tracer */
  private final static String TR_PXLET = "pxlet";

  /** The "exception" keyword */
  private final static String EXCEPTION = "exception";

  /**
   * Returns if a message at specified level will be recorded.
   * 
   * @param level
   *          the log message level
   */
  public static final boolean isEnabled(int level) {
    // level indexes both mapping arrays, so it must be one of the LOG_* constants (0 to 10); any
    // other value throws ArrayIndexOutOfBoundsException. Both arrays are filled once, when the
    // class is initialized, so the tracers fetched then are used for the life of the class.
    return tracerMapping[level].isEnabled(levelMapping[level]);
  }

  /**
   * Prints the specified message. Depending on the message level cf shall range
   * from top to bottom.
   * 
   * @param level
   *          the log message level
   * @param s
   *          the message to be printed
   */
  public static final void log(int level, String s) {
    // Example: LOG_CONNECT (4) goes to the "connect" tracer at tracer level 5, and LOG_ERR (0)
    // goes to the default tracer at level 3.
    tracerMapping[level].log(levelMapping[level], s);
  }

  /**
   * Prints the specified message. Depending on the message level cf shall range
   * from top to bottom.
   * 
   * @param level
   *          the log message level
   * @param s
   *          the message to be printed
   * @param th
   *          the exception to be printed
   */
  public static final void log(int level, String s, Throwable th) {
    tracerMapping[level].log(levelMapping[level], s, th);
  }

  /**
   * Prints the specified log access message.
   * 
   * @param level
   *          the log message level
   * @param user
   *          the user name (optional, may be an empty String)
   * @param host
   *          the host (optional, may be an empty String)
   * @param service
   *          the service (optional, may be an empty String)
   * @param method
   *          the method (optional, may be an empty String)
   * @param sent
   *          total bytes sent (optional, may be -1)
   * @param received
   *          total bytes received (optional, may be -1)
   * @param version
   *          the HTTP version (optional, may be an empty String)
   * @param url
   *          the request url (optional, may be an empty String)
   */
  public static final void logAccess(int level, String user, String host,
      String service, String method, int sent, int received, String version,
      String url) {
    // Adding a LOG_* level means adding an entry at the same index in both levelMapping and
    // tracerMapping.
    tracerMapping[level].logAccess(levelMapping[level], user, host, service,
        method, sent, received, version, url);
  }

  // Mapping between "hop level" and "tracer:level".
  private static final int[] levelMapping = { 3, 4, 6, 7, 5, 5, 6, 7, 5, 5, 6 };

  // Mapping between "hop level" and "tracer instance"
  private static final Tracer[] tracerMapping = { TracerManager.getTracer(),
      TracerManager.getTracer(), TracerManager.getTracer(),
      TracerManager.getTracer(), TracerManager.getTracer("connect"),
      TracerManager.getTracer("access"), TracerManager.getTracer("http"),
      TracerManager.getTracer("http"), TracerManager.getTracer(),
      TracerManager.getTracer(), TracerManager.getTracer("pxlet") };

}
