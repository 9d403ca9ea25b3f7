package com.caltarex.proxylet.sms;

import java.util.Enumeration;

/**
 * A message a client submits, possibly to several destinations.
 */
public interface SubmitMessage extends ShortMessage {

  /**
   * Returns every destination address (String).
   */
  public Enumeration getDestinationAddresses();
}
