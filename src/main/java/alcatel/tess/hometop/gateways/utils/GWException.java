package alcatel.tess.hometop.gateways.utils;

import com.caltarex.proxylet.http.HttpUtils;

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
    String reason = HttpUtils.getHttpReason(httpError);
    return "Unknown".equals(reason) ? String.valueOf(httpError) : httpError + " " + reason;
  }

  private final int httpError;
}
