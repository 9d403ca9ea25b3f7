package alcatel.tess.hometop.gateways.proxylet.engine;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

/**
 * Holds the proxylet contexts and the engine that runs their chains.
 */
public abstract class ProxyletContainer {

  public void setDefaultContext(Context context) {
    this.defaultContext = context;
  }

  public Context getDefaultContext() {
    return defaultContext;
  }

  public ProxyletEngine getProxyletEngine() {
    return engine;
  }

  /**
   * Starts the engine and the default context.
   */
  public void init(Config config) throws ConfigException {
    engine.init(config);
    if (defaultContext != null)
      defaultContext.init(config);
  }

  protected ProxyletEngine engine;
  protected Context defaultContext;
}
