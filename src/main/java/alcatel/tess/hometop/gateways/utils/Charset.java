package alcatel.tess.hometop.gateways.utils;

import java.io.UnsupportedEncodingException;

/**
 * Converts between strings and the bytes the gateways exchange (database keys, protocol data),
 * one byte per char (ISO-8859-1) whatever the platform charset, so any byte sequence comes back
 * unchanged.
 */
public class Charset {

  public static byte[] makeBytes(String s) {
    try {
      return s.getBytes(ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }

  public static String makeString(byte[] b, int off, int len) {
    try {
      return new String(b, off, len, ENCODING);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }

  private static final String ENCODING = "ISO-8859-1";
}
