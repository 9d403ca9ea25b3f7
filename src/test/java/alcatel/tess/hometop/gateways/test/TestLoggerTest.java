/*
 * Runs TestLogger in this JVM with a logger configuration written to a temporary folder, then
 * reads the two log files it names. The assertions show which levels pass each tracer's threshold:
 * default at 4 and http at 7 to app.log, access at 5 to access.log, and pxlet at 3 writing
 * nothing.
 */
package alcatel.tess.hometop.gateways.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestLoggerTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void messagesLandWhereTheConfigSaysFilteredByLevel() throws Exception {
    File app = new File(dir.getRoot(), "app.log");
    File access = new File(dir.getRoot(), "access.log");
    File conf = dir.newFile("logger.properties");
    FileWriter w = new FileWriter(conf);
    // Tracers with no handlers of their own (http, pxlet) log through the default tracer's
    // app.log, as the asserts below show.
    w.write("tracer.level=4\n" + "tracer.handlers=" + app + "\n" + "tracer.http.level=7\n"
        + "tracer.access.level=5\n" + "tracer.access.handlers=" + access + "\n" + "tracer.pxlet.level=3\n");
    w.close();

    MainOutput run = MainOutput.run(TestLogger.class, conf.getPath());
    // TestLogger ends by throwing; MainOutput keeps that exception so the log files can still be
    // checked.
    assertEquals("this is a test exception", run.thrown.getMessage());

    String log = new String(Files.readAllBytes(app.toPath()));
    // At level 4, ERR and WARN lines of the default tracer are written; at level 7, the http
    // tracer also writes INFO and DEBUG.
    assertTrue(log.contains("ERR test/default [main] LOG ERR99"));
    assertTrue(log.contains("WARN test/default [main] LOG WARN0"));
    assertTrue(log.contains("INFO test/http [main] LOG HTTP5"));
    assertTrue(log.contains("DEBUG test/http [main] LOG COOKIES5"));
    // below the configured levels: info, debug, connect and SDU of the default tracer, pxlet
    assertFalse(log.contains("LOG INFO"));
    assertFalse(log.contains("LOG DEBUG"));
    assertFalse(log.contains("LOG CONNECT"));
    assertFalse(log.contains("SDU"));
    assertFalse(log.contains("LOG PXLET"));
    assertFalse(log.contains("ACCESS"));
    // Splitting on n occurrences gives n + 1 pieces, so exactly 400 entries reached app.log.
    assertEquals(400, log.split("\\[main\\] LOG ").length - 1);

    String acc = new String(Files.readAllBytes(access.toPath()));
    // Access entries go only to access.log (app.log holds no "ACCESS"), 100 lines of them.
    assertEquals(100, acc.split("\n").length);
    assertTrue(acc.contains("NOTICE test/access [main] ACCESS user=clid host=username"));
  }
}
