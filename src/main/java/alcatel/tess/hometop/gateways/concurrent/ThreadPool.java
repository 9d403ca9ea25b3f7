package alcatel.tess.hometop.gateways.concurrent;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/**
 * Runs tasks on pooled threads, at most system.threadPool.maxThreads (default 256) at a time:
 * start() waits for a thread when they are all busy.
 */
public class ThreadPool {

  public ThreadPool(Config config) throws ConfigException {
    this.permits = new Semaphore(config.getInt("system.threadPool.maxThreads", 256));
  }

  public void start(final Runnable task) throws InterruptedException {
    permits.acquire();
    executor.execute(new Runnable() {
      public void run() {
        try {
          task.run();
        } finally {
          permits.release();
        }
      }
    });
  }

  private final Semaphore permits;
  private final ExecutorService executor = Executors.newCachedThreadPool();
}
