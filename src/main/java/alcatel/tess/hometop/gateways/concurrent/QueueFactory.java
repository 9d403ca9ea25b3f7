/*
 * Creates the thread-shared queues behind QueueIF. Only the type "buffer" exists: a FIFO bounded
 * by ArrayBlockingQueue, so put blocks while the queue is full and take blocks while it is empty.
 */
package alcatel.tess.hometop.gateways.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Makes the queues: type "buffer" is a queue holding at most size objects.
 */
public class QueueFactory {

  public static QueueIF create(String type, int size) {
    // The type must not be null, since equals is called on it; any name other than "buffer" is
    // refused.
    if (!type.equals("buffer"))
      throw new IllegalArgumentException("unknown queue type: " + type);
    return new BufferQueue(size);
  }

  private static class BufferQueue implements QueueIF {
    BufferQueue(int size) {
      // ArrayBlockingQueue rejects a size below 1 with IllegalArgumentException.
      queue = new ArrayBlockingQueue(size);
    }

    public void put(Object o) throws InterruptedException {
      queue.put(o);
    }

    public Object take() throws InterruptedException {
      return queue.take();
    }

    public int take(Object[] objects) throws InterruptedException {
      // Only the first object is waited for, so the array needs at least one slot. The rest are
      // drained without waiting: with an array of 4 and 2 objects queued, the call returns 2.
      objects[0] = queue.take();
      int n = 1;
      Object o;
      while (n < objects.length && (o = queue.poll()) != null)
        objects[n++] = o;
      return n;
    }

    public Object poll(long timeout) throws InterruptedException {
      return queue.poll(timeout, TimeUnit.MILLISECONDS);
    }

    public int size() {
      return queue.size();
    }

    private final BlockingQueue queue;
  }
}
