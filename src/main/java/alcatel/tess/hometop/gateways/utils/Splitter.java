package alcatel.tess.hometop.gateways.utils;

import java.util.Vector;

/**
 * Splits strings on separator chars.
 */
public class Splitter {

  /**
   * Splits the string on any of the separator chars and trims each part; empty parts are left
   * out.
   */
  public String[] splitrim(String s, String separators) {
    Vector parts = new Vector();
    java.util.StringTokenizer tok = new java.util.StringTokenizer(s, separators);
    while (tok.hasMoreTokens()) {
      String part = tok.nextToken().trim();
      if (part.length() > 0)
        parts.add(part);
    }
    return (String[]) parts.toArray(new String[parts.size()]);
  }
}
