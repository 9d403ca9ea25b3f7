/*
 * Matches HTTP requests, and responses through their request, on the client's remote address,
 * using the pattern test inherited from RegexpCriterion. Other kinds of message get MATCH_NA, so
 * the criterion does not count for them.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.criterion.http;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionException;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.RegexpCriterion;

import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.http.HttpRequest;

/**
 * Matches the HTTP messages whose client IP address matches the pattern (x, *x, x* or *x*).
 */
public class ClientIPCriterion extends RegexpCriterion {

  private ClientIPCriterion(String value) throws CriterionException {
    super(value);
  }

  public int match(ProxyletData data) {
    HttpRequest request = HostCriterion.request(data);
    if (request == null)
      return MATCH_NA;
    return match(request.getRemoteAddr()) ? MATCH_OK : MATCH_KO;
  }

  public String toString() {
    return "[clientip=" + getRegexp() + "]";
  }

  public static Criterion getInstance(String value) throws CriterionException {
    Criterion c = RegexpCriterion.getInstance(value);
    // A criterion returned by RegexpCriterion.getInstance for this value takes the place of a new
    // ClientIPCriterion.
    return (c != null) ? c : new ClientIPCriterion(value);
  }
}
