/*
 * Checks TracerManager: a tracer handed out before init picks up its handlers and level from the
 * later config, a context set on the thread is shown in its lines, and clear() starts the log file
 * over. A tracer set for one thread is not seen from another thread.
 */
package alcatel.tess.hometop.gateways.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.utils.Config;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TracerManagerTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void tracerHandedOutBeforeInitTakesItsConfiguration() throws Exception {
    // Taken before init, so the test shows that init reconfigures tracers already handed out.
    Tracer early = TracerManager.getTracer("early");
    File log = new File(dir.getRoot(), "early.log");
    Config c = new Config();
    c.setProperty("tracer.early.handlers", log.getPath());
    c.setProperty("tracer.early.level", "7");
    // "app" becomes the prefix of the tracer name in each line, as in "app/early".
    TracerManager.init(c, "app");

    TracerManager.setContext("session 12");
    // The context is printed in parentheses after the thread name.
    early.logDebug("with context");
    TracerManager.removeContext();
    // Logged after removeContext, so the line has no context, and the cause's stack trace follows
    // it.
    early.logErr("failed", new IllegalStateException("cause"));
    String text = new String(Files.readAllBytes(log.toPath()));
    assertTrue(text, text.contains(" DEBUG app/early [main] (session 12) with context\n"));
    assertTrue(text.contains(" ERR app/early [main] failed\njava.lang.IllegalStateException: cause\n"));

    TracerManager.clear();
    // The tracer keeps writing to the same file after clear().
    early.logInfo("after clear");
    text = new String(Files.readAllBytes(log.toPath()));
    // Skips the first 24 characters, which come before the level word, and expects the line to
    // continue with "INFO app/early [main] after clear".
    assertTrue(text.startsWith(text.substring(0, 24) + "INFO app/early [main] after clear"));
    // A single line means the earlier entries are gone from the file.
    assertEquals(1, text.split("\n").length);
  }

  @Test
  public void threadTracerIsPerThread() throws Exception {
    final Tracer mine = new TracerImpl("mine");
    TracerManager.setThreadTracer(mine);
    assertSame(mine, TracerManager.getThreadTracer());
    final Tracer[] other = new Tracer[1];
    Thread t = new Thread() {
      public void run() {
        other[0] = TracerManager.getThreadTracer();
      }
    };
    t.start();
    t.join();
    // The other thread has nothing set, so it gets the default tracer.
    assertSame(TracerManager.getTracer(), other[0]);
    // Unsets this thread's tracer so later tests on the same thread get the default again.
    TracerManager.setThreadTracer(null);
  }
}
