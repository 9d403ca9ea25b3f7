/*
 * Holds the settings of one deployed proxylet and serves them through ProxyletConfig: the
 * proxylet, its context, id, name, criterion and string parameters. Parameter values are kept in a
 * Hashtable for lookup. Their names are kept in a Vector, so getParameterNames lists each name
 * once, in the order it was first added. The typed getters parse the stored strings, and the
 * variants that take a default fall back to it instead of throwing.
 */
package alcatel.tess.hometop.gateways.proxylet.engine;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;
import alcatel.tess.hometop.gateways.proxylet.engine.criterion.TrueCriterion;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A proxylet as deployed in a chain: the proxylet, its name, its criterion, and its configuration
 * (the parameters of its context, then its own).
 */
public class ProxyletEnv implements ProxyletConfig {

  public void setContext(Context context) {
    this.context = context;
  }

  public ProxyletContext getProxyletContext() {
    return context;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public void setProxyletName(String name) {
    this.name = name;
  }

  public String getProxyletName() {
    return name;
  }

  public void setProxyletDescription(String description) {
    this.description = description;
  }

  public void setProxylet(Proxylet proxylet) {
    this.proxylet = proxylet;
  }

  public Proxylet getProxylet() {
    return proxylet;
  }

  public void setCriterionWrapper(Criterion criterion) {
    this.criterion = criterion;
  }

  /**
   * Returns the criterion of the proxylet, the true criterion if it has none.
   */
  public Criterion getCriterion() {
    return (criterion == null) ? TrueCriterion.getInstance() : criterion;
  }

  public void addParameter(String name, String value) {
    // A name is appended only when it is first added, so adding it again replaces the value but
    // keeps the name in its original place. A null name or value makes the Hashtable throw
    // NullPointerException.
    if (!params.containsKey(name))
      names.add(name);
    params.put(name, value);
  }

  public Enumeration getParameterNames() {
    return names.elements();
  }

  public String getStringParameter(String name) throws ProxyletException {
    String value = (String) params.get(name);
    // Null means the key is absent, since a Hashtable cannot hold null values.
    if (value == null)
      throw new ProxyletException("Missing parameter " + name + " for proxylet " + this.name);
    return value;
  }

  public String getStringParameter(String name, String def) {
    String value = (String) params.get(name);
    return (value == null) ? def : value;
  }

  public int getIntParameter(String name) throws ProxyletException {
    String value = getStringParameter(name);
    try {
      // The value is trimmed first, so " 42 " parses as 42, while "4x" raises the
      // ProxyletException below.
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      throw new ProxyletException("Parameter " + name + " of proxylet " + this.name + " is not a number: " + value);
    }
  }

  public int getIntParameter(String name, int def) {
    try {
      // Both a missing parameter and a value that is not a number fall back to def: "abc" with a
      // def of 5 gives 5.
      return getIntParameter(name);
    } catch (ProxyletException e) {
      return def;
    }
  }

  public boolean getBooleanParameter(String name, boolean def) {
    String value = (String) params.get(name);
    // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" give false, not
    // def. The default applies only when the parameter is absent.
    return (value == null) ? def : Boolean.valueOf(value.trim()).booleanValue();
  }

  public void registerProxyletConfigListener(ProxyletConfigListener listener) {
    listeners.add(listener);
  }

  public String toString() {
    return "proxylet " + name + " (" + ((proxylet == null) ? null : proxylet.getClass().getName()) + ")";
  }

  private Context context;
  private int id;
  private String name;
  private String description;
  private Proxylet proxylet;
  private Criterion criterion;
  private final Hashtable params = new Hashtable();
  private final Vector names = new Vector();
  private final Vector listeners = new Vector();
}
