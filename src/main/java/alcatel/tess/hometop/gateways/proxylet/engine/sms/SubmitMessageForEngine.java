/*
 * Engine-side form of a submitted SMS message: the container sets its id and context, and the
 * chain tracks its position in the message itself.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletChain;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.sms.SubmitMessage;

public interface SubmitMessageForEngine extends SubmitMessage, ProxyletChain.ProxyletStateTracker {
	public void setId(int id);

	public void setProxyletContext(ProxyletContext ctx);
}
