/*
 * Wraps each int key in an Integer before handing it to java.util.Hashtable, so get(5) finds what
 * put(5, v) stored.
 */
package alcatel.tess.hometop.gateways.utils;

/**
 * A synchronized hashtable keyed by int.
 */
public class IntHashtable extends java.util.Hashtable {

  public Object put(int key, Object value) {
    return super.put(Integer.valueOf(key), value);
  }

  public Object get(int key) {
    return super.get(Integer.valueOf(key));
  }

  public Object remove(int key) {
    return super.remove(Integer.valueOf(key));
  }
}
