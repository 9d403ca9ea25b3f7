package alcatel.tess.hometop.gateways.utils;

/**
 * A reusable buffer of chars (each one byte of ASCII input), turned into trimmed or interned
 * strings.
 */
public class CharBuffer {

  public void append(int c) {
    if (count == chars.length) {
      char[] newChars = new char[chars.length * 2];
      System.arraycopy(chars, 0, newChars, 0, count);
      chars = newChars;
    }
    chars[count++] = (char) c;
  }

  public int size() {
    return count;
  }

  public char charAt(int i) {
    return chars[i];
  }

  public void reset() {
    count = 0;
  }

  public String toString() {
    return new String(chars, 0, count);
  }

  public String toASCIIString(boolean trimLeft, boolean trimRight, boolean intern) {
    return toASCIIString(0, count, trimLeft, trimRight, intern);
  }

  public String toASCIIString(int from, boolean trimLeft, boolean trimRight, boolean intern) {
    return toASCIIString(from, count, trimLeft, trimRight, intern);
  }

  /**
   * Returns the chars from index from to index to (excluded), trimmed of white space on the asked
   * sides, and interned if asked.
   */
  public String toASCIIString(int from, int to, boolean trimLeft, boolean trimRight, boolean intern) {
    if (trimLeft)
      while (from < to && chars[from] <= ' ')
        from++;
    if (trimRight)
      while (to > from && chars[to - 1] <= ' ')
        to--;
    String s = new String(chars, from, to - from);
    return intern ? s.intern() : s;
  }

  private char[] chars = new char[128];
  private int count;
}
