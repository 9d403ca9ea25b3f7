package alcatel.tess.hometop.gateways.proxylet.engine;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.licensemgr.interfaces.LicenseMgr;
import com.caltarex.licensemgr.interfaces.LicenseMgrFactory;
import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.proxylet.Proxylet;

/**
 * Runs the messages through the chains of the proxylets of a container.
 */
public abstract class ProxyletEngine {

  public abstract ProxyletContainer getProxyletContainer();

  /**
   * Checks that the licences of the deployed proxylets are granted.
   */
  public abstract void checkLicense() throws NoValidLicenseException;

  public abstract void init(Config config);

  /**
   * Checks that each proxylet of the context that is under licence control gets its licence.
   */
  public void checkLicenseForContext(Context context) throws NoValidLicenseException {
    LicenseMgr lm = LicenseMgrFactory.getLicenseManager();
    ProxyletChain[] chains = context.getChains();
    for (int i = 0; chains != null && i < chains.length; i++) {
      Proxylet[] proxylets = chains[i].getProxylets();
      for (int j = 0; j < proxylets.length; j++) {
        String name = proxylets[j].getClass().getName();
        if (lm.isLicensed(name, null) && lm.haveLicenseFor(name, null, null) == null)
          throw new NoValidLicenseException("No valid license for proxylet " + name + " of " + context);
      }
    }
  }

  /**
   * Called each time a proxylet processed a message.
   */
  protected void processedProxylet(Proxylet proxylet) {
    if (Traces.pxlet.isEnabled(7))
      Traces.pxlet.logDebug("processed by " + proxylet.getProxyletInfo());
  }
}
