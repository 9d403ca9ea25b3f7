/*
 * Holds two key byte arrays for a user session and limits keep-alive requests sent through
 * SysUser.keepAlive, so that repeated calls within the tolerance window send nothing.
 */
package com.caltarex.mgmt.bos;

public class SysUserKey {

  private byte[] ipKey;
  private byte[] clidKey;
  private long lastUserKeepAliveTime;

  public SysUserKey(byte[] ipKey, byte[] clidKey) {
    this.ipKey = ipKey;
    this.clidKey = clidKey;
  }
  
  public void keepAlive(int sessionTimeout) throws Exception {
    // add some tolerance (keep-alive must be around 75% of timeout)
    sessionTimeout = (int)(sessionTimeout*1.75f);
    // don't make several requests...
    int tolerance = (int)(sessionTimeout * 1000 * 0.75f);
    long currentUserKeepAliveTime = System.currentTimeMillis();
    // Example: a timeout of 60 becomes 105, giving a 78750 ms window. The stamp starts at zero, so
    // the first call sends, and it is set before sending, so a failed send is not retried within
    // the window.
    if ((currentUserKeepAliveTime - lastUserKeepAliveTime) > tolerance) {
    	this.lastUserKeepAliveTime = currentUserKeepAliveTime;
        SysUser.keepAlive(this, sessionTimeout);	
    }
  }

  public byte[] getIpKey() {
    return ipKey;
  }
  
  public byte[] getClidKey() {
    return clidKey;
  }
}
