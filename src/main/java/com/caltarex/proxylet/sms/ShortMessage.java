package com.caltarex.proxylet.sms;

import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.event.ProxyletEventListener;

/**
 * A short message going through the SMS proxylets.
 */
public interface ShortMessage extends ProxyletData {

  /**
   * Returns the alphabet: 0 default, 1 8-bit, 2 UCS2.
   */
  public int getAlphabet();

  /**
   * Returns the message class, 0 to 3.
   */
  public int getMessageClass();

  /**
   * Returns the message type: 0 binary, 1 text.
   */
  public int getType();

  /**
   * Returns the side the message comes from: 1 the stack, 2 a client.
   */
  public int getState();

  public String getDestinationAddress();

  public void registerProxyletEventListener(ProxyletEventListener listener);
}
