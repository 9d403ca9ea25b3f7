package alcatel.tess.hometop.gateways.proxylet.engine;

import com.caltarex.proxylet.Proxylet;

/**
 * A failure of a proxylet, or a wrong return code of it, while the engine ran a chain.
 */
public class ProxyletEngineException extends Exception {

  /** The proxylet returned something the engine cannot take. */
  public static final int MESSAGE = 1;
  /** The proxylet threw. */
  public static final int WRAPPED = 2;

  public ProxyletEngineException(ProxyletChain chain, Proxylet proxylet, String msg) {
    super(msg);
    this.chain = chain;
    this.proxylet = proxylet;
    this.type = MESSAGE;
  }

  public ProxyletEngineException(ProxyletChain chain, Proxylet proxylet, Throwable t) {
    super(t.toString(), t);
    this.chain = chain;
    this.proxylet = proxylet;
    this.type = WRAPPED;
  }

  public Context getContext() {
    return chain.getContext();
  }

  public Proxylet getProxylet() {
    return proxylet;
  }

  /**
   * Returns MESSAGE or WRAPPED.
   */
  public int getType() {
    return type;
  }

  public Throwable getThrowable() {
    return getCause();
  }

  private final ProxyletChain chain;
  private final Proxylet proxylet;
  private final int type;
}
