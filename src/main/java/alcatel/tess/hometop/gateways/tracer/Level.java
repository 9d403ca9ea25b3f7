package alcatel.tess.hometop.gateways.tracer;

/**
 * The tracer levels, from the most to the least severe. A tracer at a level records the messages
 * of that level and of the levels above it.
 */
public interface Level {

  public final static int LOG_ERR = 3;
  public final static int LOG_WARN = 4;
  public final static int LOG_NOTICE = 5;
  public final static int LOG_INFO = 6;
  public final static int LOG_DEBUG = 7;
}
