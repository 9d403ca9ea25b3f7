package alcatel.tess.hometop.gateways.proxylet.engine;

import alcatel.tess.hometop.gateways.proxylet.engine.criterion.Criterion;

import com.caltarex.proxylet.Proxylet;
import com.caltarex.proxylet.ProxyletException;

import java.util.ArrayList;

/**
 * The proxylets a message goes through, each with its criterion. Where a message stands in the
 * chain is kept by the message itself (ProxyletStateTracker): the position of the next proxylet
 * in the low bits, with the flag 0x40000000 while the proxylet at that position is running.
 */
public abstract class ProxyletChain {

  /**
   * A message, which keeps its position in a chain.
   */
  public interface ProxyletStateTracker {
    public int getProxyletState();

    public void setProxyletState(int state);
  }

  public ProxyletChain(Context context, int type) {
    this.context = context;
    this.type = type;
  }

  /**
   * Returns the proxylet the message goes to next, or null at the end of the chain.
   */
  public abstract Proxylet nextProxylet(ProxyletStateTracker tracker);

  /**
   * Puts the message back at the start of the chain.
   */
  public void reset(ProxyletStateTracker tracker) {
    tracker.setProxyletState(0);
  }

  /**
   * Moves the message n proxylets further.
   */
  public void shift(ProxyletStateTracker tracker, int n) {
    tracker.setProxyletState((tracker.getProxyletState() & ~RUNNING) + n);
  }

  /**
   * Moves the message past the end of the chain.
   */
  public void pad(ProxyletStateTracker tracker) {
    tracker.setProxyletState(proxylets.length);
  }

  /**
   * Sets the proxylets of the chain, from their environments (ProxyletEnv).
   */
  public void setValue(ArrayList envs) {
    this.envs = (ProxyletEnv[]) envs.toArray(new ProxyletEnv[envs.size()]);
    proxylets = new Proxylet[this.envs.length];
    criteria = new Criterion[this.envs.length];
    for (int i = 0; i < this.envs.length; i++) {
      proxylets[i] = this.envs[i].getProxylet();
      criteria[i] = this.envs[i].getCriterion();
    }
  }

  public int getSize() {
    return proxylets.length;
  }

  public Proxylet[] getProxylets() {
    return proxylets;
  }

  public Context getContext() {
    return context;
  }

  public int getType() {
    return type;
  }

  /**
   * Initializes each proxylet with its environment.
   */
  public void init() throws ProxyletException {
    for (int i = 0; i < proxylets.length; i++)
      proxylets[i].init(envs[i]);
  }

  /**
   * Gives the parameter to each proxylet of the chain that does not have it.
   */
  public void addParameter(String name, String value) {
    for (int i = 0; i < envs.length; i++)
      if (envs[i].getStringParameter(name, null) == null)
        envs[i].addParameter(name, value);
  }

  public void destroy() {
    for (int i = 0; i < proxylets.length; i++) {
      try {
        proxylets[i].destroy();
      } catch (Throwable t) {
        context.warn("Exception while destroying proxylet " + proxylets[i].getProxyletInfo() + ": " + t);
      }
    }
  }

  /** The flag of the state while the proxylet at its position runs. */
  protected static final int RUNNING = 0x40000000;

  protected final Context context;
  protected final int type;
  protected Proxylet[] proxylets = new Proxylet[0];
  protected Criterion[] criteria = new Criterion[0];
  private ProxyletEnv[] envs = new ProxyletEnv[0];
}
