package alcatel.tess.hometop.gateways.proxylet.service.client.standard;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * This provider's purpose is to disable server certificate verification.
 */
public class CaltarexProvider extends Provider {

  public CaltarexProvider() {
    super("Caltarex", 1.0d, "Caltarex provider to disable server certificate verification");

    // the manager to disable server certificate check
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        put("TrustManagerFactory.CALTAREX", "alcatel.tess.hometop.gateways.proxylet.service.client.standard.TrustManagerFactoryImpl");
        return null;
      }
    });

  }

}
