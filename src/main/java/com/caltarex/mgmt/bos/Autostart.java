/*
 * Keeps, for each host, the list of instance names entered for autostart, and stores it as one
 * FastCache entry. The key is the host followed by '/', and the value is a count followed by that
 * many UTF names in list order.
 */
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Autostart implements Comparable {
	
  private String host;
  private Vector list;

  public Autostart (byte[] key, byte[] val) throws Exception {
    // Dropping the last byte strips the trailing '/' that store appends to the host.
    host = new String(key, 0, key.length -1);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(val));
    list = new Vector();
    int n = in.readInt();
    for (int i=0; i<n; i++) {
      String s = in.readUTF();
      list.add(new AutoInstance(s));
    }
    in.close();
  }
  
  public Autostart (String host) {
    this.host = host;
    list = new Vector();
  }
  
  public void store (FastCache cache) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(baos);
    out.writeInt(list.size());
    for (int i=0; i<list.size(); i++) {
      out.writeUTF(((AutoInstance)list.elementAt(i)).getInstName());
    }
    cache.update(13, (host +"/").getBytes(), baos.toByteArray(), 0, true);
    out.close();
  }

  public String getHost () {
    return host;
  }
  
  public Vector getInstances () {
    return list;
  }
  
  /**
   * This adds the name even when it is already present, so callers can test hasInstance first.
   */
  public void addInstance(String s) {
		list.add(new AutoInstance(s));
	}
  
  /**
   * Only the first matching entry is removed, and a name that is not found leaves the list
   * unchanged.
   */
  public void delInstance(String s) {
    for (int i=0; i<list.size(); i++) {
      if (((AutoInstance)list.elementAt(i)).getInstName().equals(s)) {
        list.remove(i);
        return;
      }
    }
	}
  
  public void flushAllInstances() {
		list.clear();
	}
  
  public boolean hasInstance(String s) {
    for (int i=0; i<list.size(); i++) {
      if (((AutoInstance)list.elementAt(i)).getInstName().equals(s)) {
        return true;
      }
    }
		return false;
	}
  
  public class AutoInstance {
    private String instName;
    public AutoInstance (String instName) {
      this.instName = instName;
    }
    public String getInstName() {
      return instName;
    }
  }
  
	/**
	 * Ordering uses the host name only and ignores the instance list.
	 */
	public int compareTo (Object o) {
		return host.compareTo(((Autostart)o).getHost());
	}

}
