/*
 * Tests the URL path of an HTTP request, or of the request a response answers, against the pattern
 * handled by RegexpCriterion. Messages that are not HTTP yield MATCH_NA instead of a mismatch.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.criterion.http;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.CriterionException;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.RegexpCriterion;

import com.caltarex.proxylet.ProxyletData;
import com.caltarex.proxylet.http.HttpRequest;

/**
 * Matches the HTTP messages whose request path matches the pattern (x, *x, x* or *x*).
 */
public class PathCriterion extends RegexpCriterion {

  private PathCriterion(String value) throws CriterionException {
    super(value);
  }

  public int match(ProxyletData data) {
    HttpRequest request = HostCriterion.request(data);
    if (request == null)
      return MATCH_NA;
    return match(request.getProlog().getURL().getPath()) ? MATCH_OK : MATCH_KO;
  }

  public String toString() {
    return "[path=" + getRegexp() + "]";
  }

  public static Criterion getInstance(String value) throws CriterionException {
    Criterion c = RegexpCriterion.getInstance(value);
    // Any non-null criterion that RegexpCriterion.getInstance gives for the value is returned as
    // is; only otherwise is a PathCriterion built.
    return (c != null) ? c : new PathCriterion(value);
  }
}
