/*
 * Runs IPv6Utils' main in this JVM and checks that it finishes without throwing, that its first
 * five printed lines are the expected booleans, and that two full-form addresses appear in its
 * output.
 */
package alcatel.tess.hometop.gateways.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.MainOutput;

import org.junit.Test;

public class IPv6UtilsTest {

  @Test
  public void mainPrintsItsTrace() throws Exception {
    MainOutput run = MainOutput.run(IPv6Utils.class);
    assertEquals(null, run.thrown);
    assertTrue(run.out.startsWith("false\nfalse\ntrue\ntrue\nfalse\n"));
    assertTrue(run.out.contains("\n0000:0000:0000:0000:0000:ffff:192.168.89.9\n"));
    assertTrue(run.out.contains("\n2001:0db8:85a3:08d3:1319:8a2e:0370:7344\n"));
  }
}
