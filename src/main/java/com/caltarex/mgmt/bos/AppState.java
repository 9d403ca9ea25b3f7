/*
 * Records one running process of an application instance: its parent, sudo flag, pid, packed
 * version, start time in seconds, a pid list and counters. One constructor captures a new process
 * with the current time and its own pid as the only list entry. The other decodes an entry read
 * back from FastCache, and store writes it under the key host/name/instance. The field order in
 * store and in the byte constructor must match exactly.
 */
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.StringTokenizer;

public class AppState implements Comparable {

  private String host;
  private String name;
  private String instance;
  private String parent;
  private boolean useSudo;
  private int pid;
  private int version;
  /**
   * Holds seconds since the epoch and is truncated to int when stored. getStartTime scales it back
   * to milliseconds, so 1700000000 becomes 1700000000000.
   */
  private long startTime;
  private int[] counters;
	private int[] pidList;

  public AppState (String host, String name, String instance, String parent, boolean useSudo, int pid, int v) {
    this.host = host;
    this.name = name;
    this.instance = instance;
    this.parent = parent;
		if (parent == null) {
			this.parent = "";
		}
    this.useSudo = useSudo;
    this.pid = pid;
    this.version = v;
    // store the date in seconds instead of millis
    startTime = (int) (new Date().getTime() / 1000l);
		pidList = new int[1];
		pidList[0] = pid;
  }

  /**
   * The counters are always rebuilt here, as an empty array when the stored count is zero.
   */
  public AppState (byte[] key, byte[] val) throws Exception {
    // StringTokenizer skips empty tokens, so the leading slash that store adds for an empty parent
    // does not shift the fields: "/h/n/i" parses like "h/n/i".
    StringTokenizer tok = new StringTokenizer(new String(key), "/");
    host = tok.nextToken();
    name = tok.nextToken();
    instance = tok.nextToken();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(val));
    parent = in.readUTF();
    useSudo = in.readBoolean();
    pid = in.readInt();
    version = in.readInt();
    startTime = in.readInt();
		int pidListSize = in.readInt();
		pidList = new int[pidListSize];
		for (int i = 0; i < pidListSize; i++) {
			pidList[i] = in.readInt();
		}
    int size = in.readInt();
    counters = new int[size];
    for (int i=0; i<size; i++) {
      counters[i] = in.readInt();
    }
    in.close();
  }

  public void store (FastCache cache) throws Exception {
    StringBuffer sb = new StringBuffer();
		// A process with no parent gets a key that starts with '/', so its key differs from that
		// of a process with the same host, name and instance that has a parent.
		if (parent.equals("")) {
			sb.append('/');
		}
    sb.append(host);
    sb.append('/');
    sb.append(name);
    sb.append('/');
    sb.append(instance);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(baos);
    out.writeUTF(parent);
    out.writeBoolean(useSudo);
    out.writeInt(pid);
    out.writeInt(version);
    out.writeInt((int) startTime);
		out.writeInt(pidList.length);
		for (int i=0; i< pidList.length; i++) {
      out.writeInt(pidList[i]);
    }
    // The counters are null when the object came from the first constructor, and are then written
    // as a zero count.
    int[] c = (counters == null) ? new int[0] : counters;
    out.writeInt(c.length);
    for (int i=0; i< c.length; i++) {
      out.writeInt(c[i]);
    }
    cache.update(10, sb.toString().getBytes(), baos.toByteArray(), 0, true);
    out.close();
  }

  public String getHost () {
    return host;
  }
  
  public String getName () {
    return name;
  }
  
  public String getInstance () {
    return instance;
  }
  
  public String getParent () {
    return parent;
  }
  
  public boolean useSudo () {
    return useSudo;
  }
  
  public int getPid () {
    return pid;
  }
  
  public int getVersion() {
    return version;
  }

	/**
	 * The high 16 bits form the major part and the low 16 bits the minor part; for example, 131077
	 * (0x20005) gives "2.5".
	 */
	public String getVersionString() {
		return ""+ (version>>16) + "." + (version & 0xFFFF);
	}
  
  // return the date in millis;
  public long getStartTime () {
    return startTime * 1000l;
  }
  
  public String getStartTimeString () {
    return new Date(getStartTime()).toString();
  }
  
  public int [] getCounters () {
    return counters;
  }
  
  public void setCounters (int [] newCounters) {
    counters = newCounters;
  }
  
  public int [] getPidList () {
    return pidList;
  }
  
  public void setPidList (int [] val) {
    pidList = val;
  }
  
  public String toString() {
		return name +" ("+instance+")";
	}

	public int compareTo (Object o) {
		return instance.compareTo(((AppState)o).getInstance());
	}

}
