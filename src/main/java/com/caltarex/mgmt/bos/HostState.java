/*
 * Decodes a host record from a key and value. The host name starts at the key's third byte. The
 * value holds the OS version, the CPU type, the start time in seconds and, if present, a separate
 * real host name.
 */
package com.caltarex.mgmt.bos;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

public class HostState implements Comparable {
	
  private String host;
  private String osVersion;
  private String cpuType;
  private long startTime;
	private String realHost;

  public HostState (byte[] key, byte[] val) throws Exception {
    host = new String(key, 2, key.length -2);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(val));
    osVersion= in.readUTF();
    cpuType = in.readUTF();
    startTime = in.readInt();
		// When no real host name follows, the host itself is used, so toString then prints just
		// the host.
		if (in.available() != 0) {
			realHost = in.readUTF();
		} else {
			realHost = host;
		}
    in.close();
  }
  
  public String getHost () {
    return host;
  }
  
  public String getOsVersion () {
    return osVersion;
  }
  
  public String getCpuType () {
    return cpuType;
  }
  
  // return the date in millis;
  public long getStartTime () {
    return startTime * 1000l;
  }
  
	public String getRealHost () {
		return realHost;
	}

  public String getStartTimeString () {
    return new Date(getStartTime()).toString();
  }
  
	public String toString() {
		if (host.equals(realHost)) {
			return host;
		}
		return host + " (" + realHost + ")";
	}

	public int compareTo (Object o) {
		return host.compareTo(((HostState)o).getHost());
	}

}
