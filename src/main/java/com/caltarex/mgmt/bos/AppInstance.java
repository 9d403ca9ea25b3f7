/*
 * Holds one application instance record keyed by host, name and instance, and converts it to and
 * from a FastCache entry. The byte constructor splits a "host/name/instance" key and reads the
 * value. store rebuilds the same key and writes the state, upgrade flag, sudo flag and group name
 * in that order, and remove deletes the entry by that same key. Sorting compares the instance
 * strings only.
 */
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.StringTokenizer;

public class AppInstance implements Comparable {
	
  private String host;
  private String name;
  private String instance;
  private int state;
  private boolean needUpgrade;
  private boolean useSudo = false;
  private String groupName = "";

  /**
   * These are the values kept in state, but setState accepts any int, so nothing enforces them.
   */
  public static final int 
    CREATED   = 0,
    DEPLOYING = 1,
    READY     = 2;

  public AppInstance (
    String host,
    String name,
    String instance,
    boolean useSudo
  ) {
    this.host = host;
    this.name = name;
    this.instance = instance;
    this.useSudo = useSudo;
    state = CREATED;
    needUpgrade = false;
    groupName = "";
  }

  /**
   * A value written by store holds an int, a boolean, a boolean and a UTF string. A shorter value
   * holding only the first two fields (5 bytes) still decodes, and leaves useSudo false and
   * groupName empty. A key with fewer than three slash-separated parts makes nextToken throw.
   */
  public AppInstance (byte[] key, byte[] val) throws Exception {
    StringTokenizer tok = new StringTokenizer(new String(key), "/");
    host = tok.nextToken();
    name = tok.nextToken();
    instance = tok.nextToken();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(val));
    state = in.readInt();
    needUpgrade = in.readBoolean();
    if (in.available() > 0) {
      useSudo = in.readBoolean();
    }
    if (in.available() > 0) {
      groupName = in.readUTF();
    } else {
      groupName = "";
    }
    in.close();
  }

  public void store (FastCache cache) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append(host);
    sb.append('/');
    sb.append(name);
    sb.append('/');
    sb.append(instance);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(baos);
    out.writeInt(state);
    out.writeBoolean(needUpgrade);
    out.writeBoolean(useSudo);
    out.writeUTF(groupName);
    // The key format and field order here must match the byte constructor, which reads the fields
    // back by position.
    cache.update(16, sb.toString().getBytes(), baos.toByteArray(), 0, true);
    out.close();
  }

  public void remove (FastCache cache) throws Exception {
    StringBuffer sb = new StringBuffer();
    sb.append(host);
    sb.append('/');
    sb.append(name);
    sb.append('/');
    sb.append(instance);
    cache.remove(16, sb.toString().getBytes());
  }

  public void setState (int s) {
    state = s;
  }

  public int getState () {
    return state;
  }

  public void setNeedUpgrade (boolean b) {
    needUpgrade = b;
  }

  public boolean needUpgrade () {
    return needUpgrade;
  }

  public boolean useSudo () {
    return useSudo;
  }

	public String getGroupName () {
		return groupName;
	}

	public void setGroupName (String s) {
		groupName = s;
	}

  public String getHost () {
    return host;
  }

  public String getInstance () {
    return instance;
  }
  
  public String getName () {
    return name;
  }
  
  public String toString() {
		return name +" ("+instance+")";
	}

	public int compareTo (Object o) {
		return instance.compareTo(((AppInstance)o).getInstance());
	}

}
