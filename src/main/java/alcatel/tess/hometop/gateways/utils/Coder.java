package alcatel.tess.hometop.gateways.utils;

/**
 * Encodings used in HTTP headers.
 */
public class Coder {

  /**
   * Returns the Base64 form of the string, as used by the HTTP Basic authentication.
   */
  public static String uuencode(String s) {
    return java.util.Base64.getEncoder().encodeToString(Charset.makeBytes(s));
  }
}
