package alcatel.tess.hometop.gateways.proxylet.engine;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.TrueCriterion;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.event.ProxyletContextListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A proxylet context: an id, a name, parameters shared by its proxylets, the criterion of the
 * messages it takes, and its chains (set by the subclasses). Its log is the "pxlet" tracer.
 */
public abstract class Context implements ProxyletContext {

  /**
   * Starts the context: its listeners are told. The subclasses then initialize their chains.
   */
  public void init(Config config) throws ConfigException {
    for (int i = 0; i < listeners.size(); i++)
      ((ProxyletContextListener) listeners.get(i)).contextInitialized(this);
  }

  /**
   * Ends the context: its proxylets are destroyed and its listeners told.
   */
  public void destroy() {
    for (int i = 0; chains != null && i < chains.length; i++)
      chains[i].destroy();
    for (int i = 0; i < listeners.size(); i++)
      ((ProxyletContextListener) listeners.get(i)).contextDestroyed(this);
  }

  public ProxyletChain[] getChains() {
    return chains;
  }

  public void registerProxyletContextListener(ProxyletContextListener listener) {
    listeners.add(listener);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setCriterionWrapper(Criterion criterion) {
    this.criterion = criterion;
  }

  /**
   * Returns the criterion of the messages the context takes, the true criterion if it has none.
   */
  public Criterion getCriterion() {
    return (criterion == null) ? TrueCriterion.getInstance() : criterion;
  }

  public void addInitParameter(String name, String value) {
    params.put(name, value);
  }

  public Enumeration getInitParameterNames() {
    return params.keys();
  }

  public String getInitParameter(String name) {
    return (String) params.get(name);
  }

  public boolean isLogEnabled() {
    return Traces.pxlet.isEnabled(6);
  }

  public boolean isDebugEnabled() {
    return Traces.pxlet.isEnabled(7);
  }

  public void log(String msg) {
    Traces.pxlet.logInfo(prefix() + msg);
  }

  public void warn(String msg) {
    Traces.pxlet.logWarn(prefix() + msg);
  }

  public void debug(String msg) {
    Traces.pxlet.logDebug(prefix() + msg);
  }

  public String toString() {
    return "context " + id + ((name == null) ? "" : " (" + name + ")");
  }

  private String prefix() {
    return "[" + toString() + "] ";
  }

  protected ProxyletChain[] chains;

  private String id;
  private String name;
  private String description;
  private Criterion criterion;
  private final Hashtable params = new Hashtable();
  private final Vector listeners = new Vector();
}
