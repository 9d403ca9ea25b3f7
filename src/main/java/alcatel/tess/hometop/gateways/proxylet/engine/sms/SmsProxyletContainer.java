/*
 * Owns the SMS engine and the context built from the XML deployment file, and prepares each
 * submit, deliver or report object before the engine handles it. init(Config, String) must run
 * first: it parses the file, runs the base initialisation, caches the context and checks the
 * license. Each per-object init then attaches the context and its listeners and resets the
 * object's position in the matching chain.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.xml.XMLConfigException;
import alcatel.tess.hometop.gateways.proxylet.engine.xml.sms.SmsContextParser;
import alcatel.tess.hometop.gateways.tracer.Tracer;
import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.proxylet.sms.DeliverMessage;
import com.caltarex.proxylet.sms.DeliverReport;
import com.caltarex.proxylet.sms.SubmitMessage;

public class SmsProxyletContainer extends ProxyletContainer {
	private SmsContextParser parser = new SmsContextParser();
	private SmsProxyletEngine smsEngine;
	private SmsProxyletContext smsContext;

	public SmsProxyletContainer() {
		// The same engine goes into the base-class field, so base code and getSmsProxyletEngine
		// share one instance.
		this.smsEngine = new SmsProxyletEngine(this);
		this.engine = this.smsEngine;
	}

	public SmsProxyletEngine getSmsProxyletEngine() {
		return this.smsEngine;
	}

	public SmsProxyletContext getSmsProxyletContext() {
		return this.smsContext;
	}

	/**
	 * The argument only picks the overload by its type; the chain itself comes from the context.
	 */
	public SmsProxyletChain getChain(SubmitMessage message) {
		return this.smsContext.getSubmitMessageChain();
	}

	public SmsProxyletChain getChain(DeliverMessage message) {
		return this.smsContext.getDeliverMessageChain();
	}

	public SmsProxyletChain getChain(DeliverReport report) {
		return this.smsContext.getDeliverReportChain();
	}

	/**
	 * fileName is a config key, and its string value is what the parser receives.
	 */
	public void init(Config config, String fileName) throws ConfigException {
		try {
			this.parser.parse(this, config.getString(fileName));
		} catch (XMLConfigException e) {
			throw new ConfigException("Problem while loading the XML deployment files", e);
		}
		super.init(config);
		// Must come before the license check, which reads getSmsProxyletContext; the cast throws
		// unless the default context is an SmsProxyletContext.
		this.smsContext = ((SmsProxyletContext) this.defaultContext);
		try {
			Tracer tracer = TracerManager.getTracer();
			tracer.logNotice("Checking license for sms proxylets");
			this.smsEngine.checkLicense();
			tracer.logNotice("Sms proxylets license check ok");
		} catch (NoValidLicenseException e) {
			// The license failure survives only as the cause; the message text is empty.
			throw new ConfigException("", e);
		}
	}

	/**
	 * Sets the context and id first, then registers listeners, then resets the object's state in
	 * its chain before any handle call reads it.
	 */
	public void init(SubmitMessageForEngine message) {
		message.setProxyletContext(this.smsContext);
		message.setId(message.hashCode());
		this.smsContext.init(message);
		getChain(message).reset(message);
	}

	public void init(DeliverMessageForEngine message) {
		message.setProxyletContext(this.smsContext);
		message.setId(message.hashCode());
		this.smsContext.init(message);
		getChain(message).reset(message);
	}

	public void init(DeliverReportForEngine report) {
		report.setProxyletContext(this.smsContext);
		report.setId(report.hashCode());
		this.smsContext.init(report);
		getChain(report).reset(report);
	}

	/**
	 * These throw NullPointerException if called before init(Config, String) has set smsContext.
	 */
	public int submitMessageProxyletsSize() {
		return this.smsContext.getSubmitMessageChain().getSize();
	}

	public int deliverMessageProxyletsSize() {
		return this.smsContext.getDeliverMessageChain().getSize();
	}

	public int deliverReportProxyletsSize() {
		return this.smsContext.getDeliverReportChain().getSize();
	}
}
