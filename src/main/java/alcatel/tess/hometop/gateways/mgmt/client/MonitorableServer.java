/*
 * Adapts the management library's reporting handler to this package's parameter type, so
 * subclasses read their settings as MonitorableServerParams.
 */
package alcatel.tess.hometop.gateways.mgmt.client;

import com.caltarex.mgmt.reporter.ReportingHandler;

public abstract class MonitorableServer
   extends ReportingHandler {

   public MonitorableServer(MonitorableServerParams params)
      throws Exception {
      super(params);
   }

   public MonitorableServerParams getMonParams() {
      return (MonitorableServerParams) super.getParams();
   }
}
