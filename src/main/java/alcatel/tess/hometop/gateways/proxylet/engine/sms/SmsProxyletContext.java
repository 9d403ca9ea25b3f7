/*
 * Holds the three SMS chains and the event listeners for each object type. init(Config)
 * initialises each chain unless config turns it off. The object-level init methods attach every
 * listener of the matching type to a message or report.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.Context;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletChain;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.SubmitMessage;

import java.util.ArrayList;

public class SmsProxyletContext extends Context {
	private ArrayList submitMessageListeners = new ArrayList();
	private ArrayList deliverMessageListeners = new ArrayList();
	private ArrayList deliverReportListeners = new ArrayList();

	public SmsProxyletContext() {
		// Array index and chain type differ: index 0 is submit (type 3), 1 is deliver message
		// (type 1) and 2 is deliver report (type 2); the getters below rely on this layout.
		this.chains = new ProxyletChain[3];
		this.chains[0] = new SmsProxyletChain(this, 3);
		this.chains[1] = new SmsProxyletChain(this, 1);
		this.chains[2] = new SmsProxyletChain(this, 2);
	}

	@Override
	public void init(Config config) throws ConfigException {
		super.init(config);
		try {
			// The config keys are the type numbers as strings, "3", "1" and "2"; a missing key
			// defaults to true, so a chain is skipped only when its key is false.
			if (config.getBoolean(String.valueOf(3), true)) {
				log("Initializing SubmitMessage Proxylets");
				this.chains[0].init();
			} else {
				log("Skipping SubmitMessage Proxylets Initialization");
			}
			if (config.getBoolean(String.valueOf(1), true)) {
				log("Initializing DeliverMessage Proxylets");
				this.chains[1].init();
			} else {
				log("Skipping DeliverMessage Proxylets Initialization");
			}
			if (config.getBoolean(String.valueOf(2), true)) {
				log("Initializing DeliverReport Proxylets");
				this.chains[2].init();
			} else {
				log("Skipping DeliverReport Proxylets Initialization");
			}
		} catch (ProxyletException e) {
			// Only the exception's text goes into the message; the ProxyletException is not passed
			// on as the cause.
			throw new ConfigException("ProxyletException while initializing context: " + getId() + " : " + e);
		}
		log("Initialization done");
	}

	public SmsProxyletChain getSubmitMessageChain() {
		return ((SmsProxyletChain) this.chains[0]);
	}

	public SmsProxyletChain getDeliverMessageChain() {
		return ((SmsProxyletChain) this.chains[1]);
	}

	public SmsProxyletChain getDeliverReportChain() {
		return ((SmsProxyletChain) this.chains[2]);
	}

	public void addSubmitMessageListener(ProxyletEventListener listener) {
		// indexOf compares with equals, so an equal listener already present is not added twice;
		// the list keeps insertion order.
		if (this.submitMessageListeners.indexOf(listener) == -1)
			this.submitMessageListeners.add(listener);
	}

	public void addDeliverMessageListener(ProxyletEventListener listener) {
		if (this.deliverMessageListeners.indexOf(listener) == -1)
			this.deliverMessageListeners.add(listener);
	}

	public void addDeliverReportListener(ProxyletEventListener listener) {
		if (this.deliverReportListeners.indexOf(listener) == -1)
			this.deliverReportListeners.add(listener);
	}

	/**
	 * Registers the listeners in the order they were added; with none registered the method
	 * returns at once.
	 */
	public void init(SubmitMessage message) {
		int size = this.submitMessageListeners.size();
		if (size == 0)
			return;
		for (int i = 0; i < size; i++)
			message.registerProxyletEventListener((ProxyletEventListener) this.submitMessageListeners.get(i));
	}

	public void init(DeliverMessage message) {
		int size = this.deliverMessageListeners.size();
		if (size == 0)
			return;
		for (int i = 0; i < size; i++)
			message.registerProxyletEventListener((ProxyletEventListener) this.deliverMessageListeners.get(i));
	}

	public void init(DeliverReport report) {
		int size = this.deliverReportListeners.size();
		if (size == 0)
			return;
		for (int i = 0; i < size; i++)
			report.registerProxyletEventListener((ProxyletEventListener) this.deliverReportListeners.get(i));
	}
}
