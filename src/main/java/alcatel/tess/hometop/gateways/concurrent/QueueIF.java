package alcatel.tess.hometop.gateways.concurrent;

/**
 * A FIFO queue shared by threads.
 */
public interface QueueIF {

  /**
   * Adds an object, waiting while the queue is full.
   */
  public void put(Object o) throws InterruptedException;

  /**
   * Removes the first object, waiting while the queue is empty.
   */
  public Object take() throws InterruptedException;

  /**
   * Removes as many objects as the array holds and there are in the queue, at least one, waiting
   * while the queue is empty.
   * 
   * @return the number of objects stored in the array
   */
  public int take(Object[] objects) throws InterruptedException;

  /**
   * Removes the first object, waiting up to the given milliseconds; returns null if none came.
   */
  public Object poll(long timeout) throws InterruptedException;

  public int size();
}
