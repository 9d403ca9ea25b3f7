/*
 * A trust manager factory provider that hands out the one trust manager built in its constructor;
 * both init variants ignore their key store and parameters.
 */
package alcatel.tess.hometop.gateways.proxylet.service.client.standard;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

import java.security.KeyStore;

public class TrustManagerFactoryImpl extends TrustManagerFactorySpi {

  private NoCheckCertTrustManager tm;

  public TrustManagerFactoryImpl() {
    tm = new NoCheckCertTrustManager();
  }

  protected TrustManager[] engineGetTrustManagers() {
    return new TrustManager[] { tm };
  }
  
  protected void engineInit(KeyStore keyStore) {
  }

  protected void engineInit(ManagerFactoryParameters spec) {
  }
}
