/*
 * Converts between cookie header text and HttpCookie objects. parse splits a header on ';' into
 * name=value pairs; toString writes one cookie back in Set-Cookie form.
 */
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpCookie;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Reads and writes the cookies of the Cookie and Set-Cookie headers.
 */
public class CookieParser {

  /**
   * Adds the cookies of a header value: "a=1; b=2" (Cookie), or one cookie with its attributes
   * (Set-Cookie).
   */
  static void parse(String header, boolean request, Vector cookies) {
    // StringTokenizer skips empty tokens, so ";;" adds nothing.
    StringTokenizer tok = new StringTokenizer(header, ";");
    HttpCookie cookie = null;
    while (tok.hasMoreTokens()) {
      String pair = tok.nextToken().trim();
      int eq = pair.indexOf('=');
      // A pair without '=' is a name with an empty value, as for "Secure".
      String name = (eq == -1) ? pair : pair.substring(0, eq).trim();
      String value = (eq == -1) ? "" : unquote(pair.substring(eq + 1).trim());
      if (name.length() == 0)
        continue;
      // For a request, every pair is a cookie. For a response, only the first pair is; later pairs
      // are its attributes, and unknown ones are dropped. "id=7; Path=/; Max-Age=60" gives cookie
      // id=7 with path "/" and max age 60.
      if (request || cookie == null) {
        // Request attributes such as "$Version" or "$Path" are skipped, not taken as cookies.
        if (request && name.startsWith("$"))
          continue;
        cookies.add(cookie = new HttpCookie(name, value));
      } else if (name.equalsIgnoreCase("Domain"))
        cookie.setDomain(value);
      else if (name.equalsIgnoreCase("Path"))
        cookie.setPath(value);
      else if (name.equalsIgnoreCase("Secure"))
        cookie.setSecure(true);
      else if (name.equalsIgnoreCase("Max-Age")) {
        // A non-numeric Max-Age is ignored and leaves the cookie's max age as it was.
        try {
          cookie.setMaxAge(Integer.parseInt(value));
        } catch (NumberFormatException e) {
        }
      } else if (name.equalsIgnoreCase("Version")) {
        try {
          cookie.setVersion(Integer.parseInt(value));
        } catch (NumberFormatException e) {
        }
      } else if (name.equalsIgnoreCase("Comment"))
        cookie.setComment(value);
    }
  }

  /**
   * Returns the cookie as a Set-Cookie header value.
   */
  public static String toString(HttpCookie cookie) {
    StringBuffer sb = new StringBuffer(cookie.getName()).append('=').append(cookie.getValue());
    if (cookie.getDomain() != null)
      sb.append("; Domain=").append(cookie.getDomain());
    if (cookie.getPath() != null)
      sb.append("; Path=").append(cookie.getPath());
    // A negative max age is left out of the header.
    if (cookie.getMaxAge() >= 0)
      sb.append("; Max-Age=").append(cookie.getMaxAge());
    // Version 0 is left out.
    if (cookie.getVersion() > 0)
      sb.append("; Version=").append(cookie.getVersion());
    if (cookie.getComment() != null)
      sb.append("; Comment=").append(cookie.getComment());
    if (cookie.getSecure())
      sb.append("; Secure");
    return sb.toString();
  }

  private static String unquote(String s) {
    // Strips quotes only when they surround the value: "\"a b\"" gives "a b", while a lone quote
    // character stays. toString does not add them back.
    return (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) ? s.substring(1, s.length() - 1) : s;
  }
}
