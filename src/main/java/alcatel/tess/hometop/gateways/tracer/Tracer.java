package alcatel.tess.hometop.gateways.tracer;

/**
 * A named log whose messages are filtered by level (see Level) and written to its handlers.
 */
public interface Tracer {

  public boolean isEnabled(int level);

  public void log(int level, String msg);

  public void log(int level, String msg, Throwable t);

  public void logAccess(int level, String user, String host, String service, String method,
      int sent, int received, String version, String url);

  public void logDebug(String msg);

  public void logDebug(String msg, Throwable t);

  public void logInfo(String msg);

  public void logInfo(String msg, Throwable t);

  public void logNotice(String msg);

  public void logNotice(String msg, Throwable t);

  public void logWarn(String msg);

  public void logWarn(String msg, Throwable t);

  public void logErr(String msg);

  public void logErr(String msg, Throwable t);

  /**
   * @param replace true to replace the current handlers, false to add to them
   */
  public void setHandlers(Handler[] handlers, boolean replace);

  public void setLevel(int level);

  /**
   * @param autoFlush true to flush the handlers after each message
   */
  public void setAutoFlush(boolean autoFlush);

  public void flush();

  public void clear();
}
