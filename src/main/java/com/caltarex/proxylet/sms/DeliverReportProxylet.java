package com.caltarex.proxylet.sms;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletException;

/**
 * A proxylet of the DeliverReport chain. accept returns 100 (it takes the message), 101 (it takes it, on a
 * thread that may block) or 102 (it lets it pass); doMessage returns x00 (the chain starts
 * again), x01 (the next proxylet runs) or x02 (no other proxylet runs), x being 1 for a submitted
 * message, 2 for a delivered one and 3 for a report, or a code with the bit 31 (the chain
 * restarts) or 30 (the chain ends) for the caller.
 */
public interface DeliverReportProxylet extends Proxylet {

  public int accept(DeliverReport message);

  public int doMessage(DeliverReport message) throws ProxyletException;
}
