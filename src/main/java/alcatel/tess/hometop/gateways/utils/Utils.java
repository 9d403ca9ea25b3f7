package alcatel.tess.hometop.gateways.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Miscellaneous helpers.
 */
public class Utils {

  /**
   * Instantiates a class by name with its no-argument constructor.
   */
  public static Object create(String className) throws ClassNotFoundException {
    Class c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    try {
      return c.newInstance();
    } catch (Exception e) {
      throw new RuntimeException("could not instantiate " + className + ": " + e);
    }
  }

  /**
   * Returns a dotted IPv4 address as a number ("10.0.0.1" gives 0x0a000001), or 0 when the string
   * is not an IPv4 address.
   */
  public static long getIpAddr(String addr) {
    String[] bytes = addr.trim().split("\\.");
    if (bytes.length != 4)
      return 0;
    long ip = 0;
    try {
      for (int i = 0; i < 4; i++) {
        int b = Integer.parseInt(bytes[i]);
        if (b < 0 || b > 255)
          return 0;
        ip = (ip << 8) | b;
      }
    } catch (NumberFormatException e) {
      return 0;
    }
    return ip;
  }

  public static String capitalizeFirstLetter(String s) {
    if (s.length() == 0)
      return s;
    return Character.toUpperCase(s.charAt(0)) + s.substring(1);
  }

  /**
   * Returns the stack trace of a Throwable as text.
   */
  public static String parse(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  /**
   * Returns the bytes as hex, 16 per line, each line starting with the prefix.
   */
  public static String dumpByteArray(String prefix, byte[] data) {
    if (data == null)
      return prefix + "null";
    StringBuffer sb = new StringBuffer(prefix);
    for (int i = 0; i < data.length; i++) {
      if (i > 0 && i % 16 == 0)
        sb.append(Constants.LINE_SEPARATOR).append(prefix);
      sb.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
      sb.append(' ');
    }
    return sb.toString();
  }
}
