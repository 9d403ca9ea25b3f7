package com.caltarex.proxylet.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters of a query string ("a=1&b=2&a=3"), decoded as UTF-8 form data.
 */
public class URLParametersParser {

  /**
   * Tells if the body of the request holds form parameters (a POST of
   * application/x-www-form-urlencoded).
   */
  public static boolean hasPostParameters(HttpRequest request) {
    String type = request.getHeaders().getContentType();
    return "POST".equalsIgnoreCase(request.getProlog().getMethod()) && type != null
        && type.toLowerCase().startsWith("application/x-www-form-urlencoded");
  }

  public URLParametersParser(String query) {
    parse(query);
  }

  protected URLParametersParser() {
  }

  protected void parse(String query) {
    params.clear();
    if (query == null)
      return;
    String[] pairs = query.split("&");
    for (int i = 0; i < pairs.length; i++) {
      if (pairs[i].length() == 0)
        continue;
      int eq = pairs[i].indexOf('=');
      String name = decode((eq == -1) ? pairs[i] : pairs[i].substring(0, eq));
      String value = (eq == -1) ? "" : decode(pairs[i].substring(eq + 1));
      ArrayList values = (ArrayList) params.get(name);
      if (values == null)
        params.put(name, values = new ArrayList());
      values.add(value);
    }
  }

  public Enumeration getParameterNames() {
    return Collections.enumeration(params.keySet());
  }

  public int getParameterSize(String name) {
    ArrayList values = (ArrayList) params.get(name);
    return (values == null) ? 0 : values.size();
  }

  /**
   * Returns the values of the parameter, or null.
   */
  public ArrayList getParameterValues(String name) {
    return (ArrayList) params.get(name);
  }

  /**
   * Returns the first value of the parameter, or null.
   * 
   * @param last true for the last value instead
   */
  public String getParameterValue(String name, boolean last) {
    ArrayList values = (ArrayList) params.get(name);
    if (values == null)
      return null;
    return (String) values.get(last ? values.size() - 1 : 0);
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return s;
    } catch (IllegalArgumentException e) {
      return s;
    }
  }

  private final Map params = new LinkedHashMap();
}
