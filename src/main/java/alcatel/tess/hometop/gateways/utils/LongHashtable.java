/*
 * Boxes each long key into a Long before handing it to java.util.Hashtable, so a long key never
 * matches an Integer key of equal value.
 */
package alcatel.tess.hometop.gateways.utils;

/**
 * A synchronized hashtable keyed by long.
 */
public class LongHashtable extends java.util.Hashtable {

  public Object put(long key, Object value) {
    return super.put(Long.valueOf(key), value);
  }

  public Object get(long key) {
    return super.get(Long.valueOf(key));
  }

  public Object remove(long key) {
    return super.remove(Long.valueOf(key));
  }
}
