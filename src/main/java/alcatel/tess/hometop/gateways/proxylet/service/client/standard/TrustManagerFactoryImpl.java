package alcatel.tess.hometop.gateways.proxylet.service.client.standard;

import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactorySpi;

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
}
