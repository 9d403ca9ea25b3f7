/*
 * Wraps every key in a Key whose equality and hash ignore case, so put("Host", v) then get("HOST")
 * returns v. keys() unwraps each entry back to its name.
 */
package alcatel.tess.hometop.gateways.utils;

import java.util.Enumeration;

/**
 * A hashtable whose String keys are compared without case. A key keeps the spelling it was first
 * put with, which keys() returns.
 */
public class StringCaseHashtable extends java.util.Hashtable {

  public synchronized Object put(Object key, Object value) {
    return super.put(new Key(key), value);
  }

  public synchronized Object get(Object key) {
    return super.get(new Key(key));
  }

  public synchronized Object remove(Object key) {
    return super.remove(new Key(key));
  }

  public synchronized boolean containsKey(Object key) {
    return super.containsKey(new Key(key));
  }

  public synchronized Enumeration keys() {
    final Enumeration e = super.keys();
    return new Enumeration() {
      public boolean hasMoreElements() {
        return e.hasMoreElements();
      }

      public Object nextElement() {
        return ((Key) e.nextElement()).name;
      }
    };
  }

  private static class Key {
    Key(Object key) {
      // A Key passed in is unwrapped, so wrapping twice gives the same name. Any other non-String
      // key fails here with a ClassCastException, and a null key fails later in hashCode.
      this.name = (key instanceof Key) ? ((Key) key).name : (String) key;
    }

    public int hashCode() {
      // Hashing the lowercased name makes "Host" and "HOST" hash alike, which equals needs in
      // order to ever see them as one key.
      return name.toLowerCase().hashCode();
    }

    public boolean equals(Object o) {
      return (o instanceof Key) && ((Key) o).name.equalsIgnoreCase(name);
    }

    final String name;
  }
}
