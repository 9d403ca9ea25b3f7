/*
 * Engine-side form of an SMS delivery report: the container sets its id and context, and the chain
 * tracks its position in the report itself.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.sms;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletChain;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.sms.DeliverReport;

public interface DeliverReportForEngine extends DeliverReport, ProxyletChain.ProxyletStateTracker {
	public void setId(int id);

	public void setProxyletContext(ProxyletContext ctx);
}
