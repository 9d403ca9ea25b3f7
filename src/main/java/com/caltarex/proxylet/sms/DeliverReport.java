package com.caltarex.proxylet.sms;

/**
 * The delivery report of a message.
 */
public interface DeliverReport extends ShortMessage {
}
