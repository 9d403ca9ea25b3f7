package alcatel.tess.hometop.gateways.utils;

/**
 * An object that an ObjectPool can hand out again.
 */
public interface Recyclable {

  /**
   * Called when the object goes back to its pool: it must drop its state.
   */
  public void recycled();

  /**
   * Tells if the pooled object may still be handed out; an invalid one is dropped.
   */
  public boolean isValid();
}
