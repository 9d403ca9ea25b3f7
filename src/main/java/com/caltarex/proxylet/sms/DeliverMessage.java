package com.caltarex.proxylet.sms;

/**
 * A message delivered to a client.
 */
public interface DeliverMessage extends ShortMessage {
}
