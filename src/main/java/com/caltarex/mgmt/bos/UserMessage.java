/*
 * Contract for messages that write and read themselves on binary data streams.
 */
package com.caltarex.mgmt.bos;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface UserMessage {
  public void encode(DataOutputStream out) throws Throwable; 

  public void decode(DataInputStream in) throws Throwable; 
}
