package alcatel.tess.hometop.gateways.proxylet.engine.criterion.http;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionException;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.RegexpCriterion;

import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.http.HttpRequest;

/**
 * Matches the HTTP messages whose request host matches the pattern (x, *x, x* or *x*).
 */
public class HostCriterion extends RegexpCriterion {

  private HostCriterion(String value) throws CriterionException {
    super(value);
  }

  public int match(ProxyletData data) {
    HttpRequest request = HostCriterion.request(data);
    if (request == null)
      return MATCH_NA;
    return match(request.getProlog().getURL().getHost()) ? MATCH_OK : MATCH_KO;
  }

  public String toString() {
    return "[host=" + getRegexp() + "]";
  }

  public static Criterion getInstance(String value) throws CriterionException {
    Criterion c = RegexpCriterion.getInstance(value);
    return (c != null) ? c : new HostCriterion(value);
  }

  /**
   * Returns the request of an HTTP message, or null for another kind of message.
   */
  static HttpRequest request(ProxyletData data) {
    if (data instanceof HttpRequest)
      return (HttpRequest) data;
    if (data instanceof com.caltarex.proxylet.http.HttpResponse)
      return ((com.caltarex.proxylet.http.HttpResponse) data).getRequest();
    return null;
  }
}
