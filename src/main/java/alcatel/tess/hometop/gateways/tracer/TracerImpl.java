/*
 * Turns each message that passes the level check into one line and publishes it to every handler
 * in the current array. The level, the handler array and the auto-flush flag are volatile and are
 * replaced whole, so logging threads read a snapshot without locking. Only setHandlers
 * synchronizes, so that concurrent merges of arrays do not lose handlers. TracerManager supplies
 * the application name and the calling thread's context for each line.
 */
package alcatel.tess.hometop.gateways.tracer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A tracer writing one line per message: the time, the level, the application and tracer names,
 * the thread, its context (see TracerManager.setContext) and the message, then the stack trace of
 * the Throwable if any. Until it is configured it records the LOG_INFO level and above on the
 * standard output.
 */
public class TracerImpl implements Tracer, Level {

  public TracerImpl(String name) {
    this.name = name;
  }

  public boolean isEnabled(int level) {
    // Lower numbers are more severe, so with the level at LOG_INFO (6) a LOG_WARN (4) message
    // passes and a LOG_DEBUG (7) message does not.
    return level <= this.level;
  }

  public void log(int level, String msg) {
    log(level, msg, null);
  }

  public void log(int level, String msg, Throwable t) {
    if (!isEnabled(level))
      return;
    StringBuffer sb = new StringBuffer();
    // SimpleDateFormat is not thread-safe, so the shared instance is locked while it formats.
    synchronized (DATE_FORMAT) {
      sb.append(DATE_FORMAT.format(new Date()));
    }
    // Levels 3 to 7 map to LEVELS by their offset from LOG_ERR; for example, LOG_NOTICE (5) gives
    // index 2, which is NOTICE. Any other number is written as digits.
    sb.append(' ').append((level >= LOG_ERR && level <= LOG_DEBUG) ? LEVELS[level - LOG_ERR] : String.valueOf(level));
    sb.append(' ').append(TracerManager.getApplicationName()).append('/').append(name);
    sb.append(" [").append(Thread.currentThread().getName()).append(']');
    String context = TracerManager.getContext();
    if (context != null)
      sb.append(" (").append(context).append(')');
    sb.append(' ').append(msg);
    if (t != null) {
      StringWriter sw = new StringWriter();
      t.printStackTrace(new PrintWriter(sw));
      sb.append(System.getProperty("line.separator")).append(sw.toString().trim());
    }
    // The array is read once into a local, so a concurrent setHandlers cannot swap it in the
    // middle of the loop.
    Handler[] h = handlers;
    for (int i = 0; i < h.length; i++)
      h[i].publish(sb.toString(), autoFlush);
  }

  public void logAccess(int level, String user, String host, String service, String method,
      int sent, int received, String version, String url) {
    // The level is checked first so that the long access line is not built when the level is off.
    if (isEnabled(level))
      log(level, "ACCESS user=" + user + " host=" + host + " service=" + service + " method=" + method
          + " sent=" + sent + " received=" + received + " version=" + version + " url=" + url);
  }

  public void logDebug(String msg) {
    log(LOG_DEBUG, msg, null);
  }

  public void logDebug(String msg, Throwable t) {
    log(LOG_DEBUG, msg, t);
  }

  public void logInfo(String msg) {
    log(LOG_INFO, msg, null);
  }

  public void logInfo(String msg, Throwable t) {
    log(LOG_INFO, msg, t);
  }

  public void logNotice(String msg) {
    log(LOG_NOTICE, msg, null);
  }

  public void logNotice(String msg, Throwable t) {
    log(LOG_NOTICE, msg, t);
  }

  public void logWarn(String msg) {
    log(LOG_WARN, msg, null);
  }

  public void logWarn(String msg, Throwable t) {
    log(LOG_WARN, msg, t);
  }

  public void logErr(String msg) {
    log(LOG_ERR, msg, null);
  }

  public void logErr(String msg, Throwable t) {
    log(LOG_ERR, msg, t);
  }

  public synchronized void setHandlers(Handler[] handlers, boolean replace) {
    if (replace) {
      this.handlers = handlers;
    } else {
      // The new handlers go after the current ones. A handler given twice is kept twice, and then
      // it publishes each record twice.
      Handler[] all = new Handler[this.handlers.length + handlers.length];
      System.arraycopy(this.handlers, 0, all, 0, this.handlers.length);
      System.arraycopy(handlers, 0, all, this.handlers.length, handlers.length);
      this.handlers = all;
    }
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public void setAutoFlush(boolean autoFlush) {
    this.autoFlush = autoFlush;
  }

  public void flush() {
    Handler[] h = handlers;
    for (int i = 0; i < h.length; i++)
      h[i].flush();
  }

  public void clear() {
    Handler[] h = handlers;
    for (int i = 0; i < h.length; i++)
      h[i].clear();
  }

  public String toString() {
    return "Tracer " + name + " (level " + level + ")";
  }

  private final String name;
  private volatile int level = LOG_INFO;
  /**
   * The tracer writes to the shared standard output handler until TracerManager configures it.
   */
  private volatile Handler[] handlers = { TracerManager.STDOUT };
  private volatile boolean autoFlush = true;

  /**
   * The entries are ordered to match the levels LOG_ERR through LOG_DEBUG.
   */
  private final static String[] LEVELS = { "ERR", "WARN", "NOTICE", "INFO", "DEBUG" };
  private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
}
