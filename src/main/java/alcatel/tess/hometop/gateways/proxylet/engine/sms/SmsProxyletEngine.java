/*
 * Runs an SMS submit, deliver or report object through its chain one proxylet at a time. Each
 * proxylet's accept and doMessage codes become chain moves until the chain runs out, a proxylet
 * returns a flagged code, or a proxylet that may block meets a caller that cannot block. The
 * container supplies the chain and the context for the license check. The position lives in the
 * object, so a call that returned early can be repeated to resume.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEngineException;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.sms.DeliverMessageProxylet;
import com.caltarex.proxylet.sms.DeliverReportProxylet;
import com.caltarex.proxylet.sms.SubmitMessageProxylet;

public class SmsProxyletEngine extends ProxyletEngine {
	/**
	 * Returned once no matching proxylet is left; MAY_BLOCK is returned when a proxylet may block
	 * and mayBlock is false.
	 */
	public static final int DONE = -1;
	public static final int MAY_BLOCK = -2;
	private SmsProxyletContainer container;

	public SmsProxyletEngine(SmsProxyletContainer container) {
		this.container = container;
	}

	@Override
	public ProxyletContainer getProxyletContainer() {
		return this.container;
	}

	@Override
	public final void checkLicense() throws NoValidLicenseException {
		checkLicenseForContext(this.container.getSmsProxyletContext());
	}

	public int handleSubmitMessage(SubmitMessageForEngine message, boolean mayBlock) throws ProxyletEngineException {
		SmsProxyletChain chain = this.container.getChain(message);
		SubmitMessageProxylet proxylet = null;
		try {
			// nextProxylet returns null when no criteria match from the current position, which
			// ends the loop with DONE.
			while ((proxylet = (SubmitMessageProxylet) chain.nextProxylet(message)) != null) {
				int accept = proxylet.accept(message);
				switch (accept) {
				// The accept codes are the same for all three types: 100 runs doMessage, 101 runs
				// it only if blocking is allowed, 102 skips this proxylet, and any other value
				// throws.
				case 100:
					break;
				case 101:
					// The chain state still flags this proxylet, so calling again with mayBlock
					// true offers it the message again.
					if (!mayBlock)
						return -2;
					break;
				case 102:
					chain.shift(message, 1);
					continue;
				default:
					acceptError(accept, chain, proxylet);
					continue;
				}

				int rc = proxylet.doMessage(message);
				processedProxylet(proxylet);
				// Submit codes 100, 101 and 102 map to reset, shift by one and pad; the loop then
				// asks the chain for the next proxylet.
				switch (rc) {
				case 100:
					chain.reset(message);
					continue;
				case 101:
					chain.shift(message, 1);
					continue;
				case 102:
					chain.pad(message);
					continue;
				default:
					// flagged codes are handed back to the caller
					if ((rc & 0x80000000) == -2147483648) {
						chain.reset(message);
						return rc;
					}
					if ((rc & 0x40000000) == 1073741824) {
						chain.pad(message);
						return rc;
					}
					messageError(rc, chain, proxylet);
					continue;
				}
			}
		} catch (ProxyletEngineException e) {
			throw e;
		} catch (Throwable t) {
			throw new ProxyletEngineException(chain, proxylet, t);
		}
		return -1;
	}

	public int handleDeliverMessage(DeliverMessageForEngine message, boolean mayBlock)
			throws ProxyletEngineException {
		SmsProxyletChain chain = this.container.getChain(message);
		DeliverMessageProxylet proxylet = null;
		try {
			while ((proxylet = (DeliverMessageProxylet) chain.nextProxylet(message)) != null) {
				int accept = proxylet.accept(message);
				switch (accept) {
				case 100:
					break;
				case 101:
					if (!mayBlock)
						return -2;
					break;
				case 102:
					chain.shift(message, 1);
					continue;
				default:
					acceptError(accept, chain, proxylet);
					continue;
				}
				int rc = proxylet.doMessage(message);
				processedProxylet(proxylet);
				// Same flow as handleSubmitMessage, but the deliver codes are 200, 201 and 202.
				switch (rc) {
				case 200:
					chain.reset(message);
					continue;
				case 201:
					chain.shift(message, 1);
					continue;
				case 202:
					chain.pad(message);
					continue;
				default:
					if ((rc & 0x80000000) == -2147483648) {
						chain.reset(message);
						return rc;
					}
					if ((rc & 0x40000000) == 1073741824) {
						chain.pad(message);
						return rc;
					}
					messageError(rc, chain, proxylet);
					continue;
				}
			}
		} catch (ProxyletEngineException e) {
			throw e;
		} catch (Throwable t) {
			throw new ProxyletEngineException(chain, proxylet, t);
		}
		return -1;
	}

	public int handleDeliverReport(DeliverReportForEngine report, boolean mayBlock)
			throws ProxyletEngineException {
		SmsProxyletChain chain = this.container.getChain(report);
		DeliverReportProxylet proxylet = null;
		try {
			while ((proxylet = (DeliverReportProxylet) chain.nextProxylet(report)) != null) {
				int accept = proxylet.accept(report);
				switch (accept) {
				case 100:
					break;
				case 101:
					if (!mayBlock)
						return -2;
					break;
				case 102:
					chain.shift(report, 1);
					continue;
				default:
					acceptError(accept, chain, proxylet);
					continue;
				}
				int rc = proxylet.doMessage(report);
				processedProxylet(proxylet);
				// Report codes are 300, 301 and 302; the flagged-code handling matches the other
				// two handlers.
				switch (rc) {
				case 300:
					chain.reset(report);
					continue;
				case 301:
					chain.shift(report, 1);
					continue;
				case 302:
					chain.pad(report);
					continue;
				default:
					if ((rc & 0x80000000) == -2147483648) {
						chain.reset(report);
						return rc;
					}
					if ((rc & 0x40000000) == 1073741824) {
						chain.pad(report);
						return rc;
					}
					messageError(rc, chain, proxylet);
					continue;
				}
			}
		} catch (ProxyletEngineException e) {
			throw e;
		} catch (Throwable t) {
			throw new ProxyletEngineException(chain, proxylet, t);
		}
		return -1;
	}

	/**
	 * Does nothing; the engine stores no configuration of its own.
	 */
	@Override
	public void init(Config config) {
	}

	/**
	 * Always throws, so the caller never runs the statement after this call.
	 */
	private void acceptError(int rc, SmsProxyletChain chain, Proxylet proxylet) throws ProxyletEngineException {
		String msg = "Invalid value returned from method accept: " + rc;
		throw new ProxyletEngineException(chain, proxylet, msg);
	}

	private void messageError(int rc, SmsProxyletChain chain, Proxylet proxylet) throws ProxyletEngineException {
		String msg = "Invalid return code from message processing: " + rc;
		throw new ProxyletEngineException(chain, proxylet, msg);
	}
}
