/*
 * Checks GWExceptionCatalog, which builds exception messages from keyed patterns. Two mains run in
 * this JVM, and their printed stack trace and HTTP error string are checked. A direct test covers
 * the raw pattern returned without arguments, the optional HTTP code, and an unknown key.
 */
package alcatel.tess.hometop.gateways.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.utils.GWExceptionCatalog;

import java.util.MissingResourceException;

import org.junit.Test;

public class TestExceptionCatalogTest {

  @Test
  public void catalogMessageWithArgumentsAndHttpError() throws Exception {
    MainOutput run = MainOutput.run(TestExceptionCatalog.class);
    // The stack trace goes to standard error; its first line carries the pattern filled with host
    // and port.
    assertTrue(run.err, run.err.startsWith("alcatel.tess.hometop.gateways.utils.GWExceptionCatalog: Could not connect to server.example:8080 at "));
    assertTrue(run.err.contains("Caused by: java.io.IOException: socket error"));
    // Standard output holds only the HTTP error line, wrapped in newlines.
    assertEquals("\nhttp error = 503 Service Unavailable\n", run.out);

    run = MainOutput.run(GWExceptionCatalog.class);
    assertTrue(run.err.contains("Could not connect to host1.example:8080"));
    assertTrue(run.out.contains("http error = 503 Service Unavailable"));
  }

  @Test
  public void patternWithoutArgumentsAndErrorPaths() {
    GWExceptionCatalog e = new GWExceptionCatalog("http.connectErrorException");
    // Without arguments the pattern comes back unformatted, placeholders included.
    assertEquals("Could not connect to {1}:{2} at {0,time,HH:mm:ss} on {0,date,yyyy-MM-dd}", e.getMessage());
    // No HTTP error string unless a code is given.
    assertNull(e.getHttpErrorString());
    assertEquals("599", new GWExceptionCatalog("http.connectErrorException", 599).getHttpErrorString());
    try {
      new GWExceptionCatalog("no.such.key");
    } catch (MissingResourceException expected) {
      return;
    }
    // Reached only if the unknown key did not throw.
    throw new AssertionError("an unknown key must throw");
  }
}
