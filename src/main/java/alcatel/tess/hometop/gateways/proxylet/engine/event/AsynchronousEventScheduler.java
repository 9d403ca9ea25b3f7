/*
 * Runs asynchronous events on a pool of background Reader threads that share one static queue.
 * init creates the queue from config and starts the readers. schedule then puts events on the
 * queue, and each reader takes and executes them one at a time, timing each run. stop asks every
 * reader to end and drain the queue, without waiting for the readers to finish.
 */
package alcatel.tess.hometop.gateways.proxylet.engine.event;

import alcatel.tess.hometop.gateways.concurrent.QueueFactory;
import alcatel.tess.hometop.gateways.concurrent.QueueIF;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Traces;

public class AsynchronousEventScheduler {

	private static Reader[]			readers	= null;

	private final static int	TIMEOUT						= 3000;
	private final static String QUEUE_TYPE_DEF 				= "buffer";
	private final static int 	QUEUE_SIZE_DEF				= 1024;
	private final static int	READERS_DEF					= 3;

	private static int delayLimit;
	private static QueueIF				queue	= null;

	private AsynchronousEventScheduler() {
	}

	/**
	 * Only the first call has effect: once the queue exists, later calls return right after the
	 * check and neither rebuild the queue nor restart the readers. The defaults are a "buffer"
	 * queue of 1024 entries and 3 readers.
	 */
	public static void init(Config config) throws ConfigException {
		synchronized (AsynchronousEventScheduler.class) {
			if (queue != null)
				return;
			queue = QueueFactory.create(
					config.getString("pxlet.container.Qtype", QUEUE_TYPE_DEF),
					config.getInt("pxlet.container.Qsize", QUEUE_SIZE_DEF));
		}
		if (readers != null) // stops the old ones
			for (int i = 0; i < readers.length; i++)
				readers[i].die(false);

		// Set before the readers start, so every reader sees the configured limit.
		delayLimit = config.getInt("pxlet.container.Asynclimit", 1000);

		// start the readers again
		readers = new Reader[config.getInt("pxlet.container.Qreaders", READERS_DEF)];
		for (int i = 0; i < readers.length; i++) {
			readers[i] = new Reader(queue);
			readers[i].start();
		}
	}
	
	public static void stop() {
		if (readers == null)
			return ;
		for (int i = 0; i < readers.length; i++)
			readers[i].die(true);            
	}

	/**
	 * A reader thread never puts an event directly; the put runs on a fresh thread, so a reader is
	 * not left waiting on the queue it is meant to empty.
	 */
	public static void schedule(final AsynchronousEvent event) {
		if (Thread.currentThread() instanceof Reader) {
			new Thread(new Runnable() {
				public void run() {
					schedule(event);
				}
			}).start();
		} else {
			try {
				// When put fails, including before init has created the queue, the event is
				// dropped and a warning is logged.
				queue.put(event);
			}
			catch (Exception ex) {
				Traces.pxlet.logWarn("Could not schedule an asynchronous event", ex);
			}
		}
	}

	private static class Reader extends Thread {

		private QueueIF				queue	= null;
		private volatile boolean				alive	= true;
		private volatile boolean				finish	= false;

		private Reader(QueueIF queue) {
			this.queue = queue;
		}

		/**
		 * Clearing alive and interrupting the thread wakes a reader blocked in take, and finish
		 * decides whether it then drains the queue. Both flags are volatile because another thread
		 * writes them.
		 */
		private void die(boolean finishQueue) {
			this.finish = finishQueue;
			alive = false;
			this.interrupt();
		}

		public void run() {
			Object o = null;
			while (alive) {
				AsynchronousEvent event = null;
				try {
					event = (AsynchronousEvent) queue.take();
				}
				catch (InterruptedException ex) {
					break;
				}
				try {
					long start = System.currentTimeMillis();
					event.execute();
					long elapsed = System.currentTimeMillis() - start;
					// With the default limit of 1000, an event that takes 1500 ms is logged as a
					// notice at level 5. One under the limit, or any event when level 5 is off, is
					// logged as debug at level 7.
					if (delayLimit < elapsed && Traces.def.isEnabled(5)) { // Took longer than the configured limit : log it
						Traces.def.logNotice("Spent " + elapsed + " ms at " + event.getClass().getName() + ", type = " + event.getType());
					}
					else if (Traces.def.isEnabled(7)) {
						Traces.def.logDebug("Spent " + elapsed + " ms at " + event.getClass().getName() + ", type = " + event.getType());
					}
				}
				catch (Throwable e) {
					Traces.pxlet.logWarn("Exception while executing an asynchronous event", e);
				}
			}
			if (finish) { // Drain the remaining queued events
				try {
					// Clears the interrupt left by die so that poll waits instead of failing at
					// once; draining ends when a poll gets nothing within TIMEOUT.
					Thread.interrupted();
					AsynchronousEvent event;
					while ((event = (AsynchronousEvent) queue.poll(TIMEOUT)) != null) {
						try {
							event.execute();
						}
						catch (Throwable t) {
							Traces.pxlet.logWarn("Exception while executing an asynchronous event", t);
						}
					}
				}
				catch (InterruptedException ex) {
				}
				catch (Throwable t) {
					Traces.pxlet.logWarn("Exception while polling the asynchronous events queue", t);
				}
			}
		}
	}
}
