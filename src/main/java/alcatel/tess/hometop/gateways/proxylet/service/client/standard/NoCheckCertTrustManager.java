package alcatel.tess.hometop.gateways.proxylet.service.client.standard;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate: the trust manager of the CALTAREX provider, used when
 * system.httpClient.trustUnknCert is set.
 */
public class NoCheckCertTrustManager implements X509TrustManager {

  public void checkClientTrusted(X509Certificate[] chain, String authType) {
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) {
  }

  public X509Certificate[] getAcceptedIssuers() {
    return new X509Certificate[0];
  }
}
