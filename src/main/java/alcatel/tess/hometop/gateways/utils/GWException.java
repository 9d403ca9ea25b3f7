package alcatel.tess.hometop.gateways.utils;

/**
 * A gateway exception which may carry the HTTP error status to answer with.
 */
public class GWException extends Exception {

  public GWException(String msg) {
    this(msg, null, -1);
  }

  public GWException(String msg, Throwable cause) {
    this(msg, cause, -1);
  }

  public GWException(String msg, int httpError) {
    this(msg, null, httpError);
  }

  public GWException(String msg, Throwable cause, int httpError) {
    super(msg, cause);
    this.httpError = httpError;
  }

  /**
   * Returns the HTTP status line part, such as "503 Service Unavailable", or null when no HTTP
   * error was given.
   */
  public String getHttpErrorString() {
    if (httpError == -1)
      return null;
    String reason = HTTP_REASONS.getProperty(String.valueOf(httpError));
    return (reason == null) ? String.valueOf(httpError) : httpError + " " + reason;
  }

  private final int httpError;

  private static final java.util.Properties HTTP_REASONS = new java.util.Properties();
  static {
    String[] r = { "400", "Bad Request", "401", "Unauthorized", "403", "Forbidden", "404", "Not Found",
        "405", "Method Not Allowed", "408", "Request Timeout", "413", "Request Entity Too Large",
        "500", "Internal Server Error", "501", "Not Implemented", "502", "Bad Gateway",
        "503", "Service Unavailable", "504", "Gateway Timeout" };
    for (int i = 0; i < r.length; i += 2)
      HTTP_REASONS.setProperty(r[i], r[i + 1]);
  }
}
