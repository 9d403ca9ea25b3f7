/*
 * The first test fills a four-slot buffer queue and drains it in batch and single takes. The
 * second shows that a third task waits while two pool threads are busy.
 */
package alcatel.tess.hometop.gateways.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import alcatel.tess.hometop.gateways.utils.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class QueueAndPoolTest {

  @Test
  public void bufferQueueTakesInOrderAndPollTimesOut() throws Exception {
    QueueIF q = QueueFactory.create("buffer", 4);
    q.put("a");
    q.put("b");
    q.put("c");
    Object[] bufs = new Object[2];
    // take(bufs) is expected to fill the array with 2 of the 3 items, in put order, and return the
    // count.
    assertEquals(2, q.take(bufs));
    assertEquals("a", bufs[0]);
    assertEquals("b", bufs[1]);
    assertEquals("c", q.take());
    assertNull(q.poll(10));
    assertEquals(0, q.size());
  }

  @Test
  public void poolRunsAtMostMaxThreadsAtOnce() throws Exception {
    Config c = new Config();
    c.setProperty("system.threadPool.maxThreads", "2");
    ThreadPool pool = new ThreadPool(c);
    final CountDownLatch release = new CountDownLatch(1);
    final AtomicInteger running = new AtomicInteger();
    final CountDownLatch done = new CountDownLatch(3);
    Runnable task = new Runnable() {
      public void run() {
        running.incrementAndGet();
        try {
          release.await();
        } catch (InterruptedException e) {
        }
        done.countDown();
      }
    };
    pool.start(task);
    pool.start(task);
    // The third start runs on its own thread because it should block while both pool threads sit
    // in release.await().
    Thread third = new Thread() {
      public void run() {
        try {
          pool.start(task);
        } catch (InterruptedException e) {
        }
      }
    };
    third.start();
    // If start had returned within 200 ms, the thread would be dead and the next assertion would
    // fail.
    third.join(200);
    assertEquals(true, third.isAlive()); // waits for a free thread
    release.countDown();
    assertEquals(true, done.await(5, TimeUnit.SECONDS));
    assertEquals(3, running.get());
  }
}
