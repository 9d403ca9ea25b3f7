/*
 * Parameter type for MonitorableServer; it adds nothing to the library's reporting handler
 * parameters.
 */
package alcatel.tess.hometop.gateways.mgmt.client;

import com.caltarex.mgmt.reporter.ReportingHandlerParams;

public class MonitorableServerParams
   extends ReportingHandlerParams {

   public MonitorableServerParams() {
      super();
   }
}
