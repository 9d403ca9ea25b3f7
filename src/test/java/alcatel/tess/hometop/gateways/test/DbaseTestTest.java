/*
 * Checks the command-line FastCache tool DbaseTest against the shared test server, running it in
 * this JVM through MainOutput and reading its printed output. Each run's effect is then checked
 * with a FastCache client: the user entry it creates, a paged listing of the 27 list, overwriting
 * a value under 17, and emptying 27.
 */
package alcatel.tess.hometop.gateways.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.SysUser;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class DbaseTestTest {

  @BeforeClass
  public static void database() throws Exception {
    // DbaseTest runs in this JVM, so it reaches the server through the dbCache.host and
    // dbCache.port system properties that start() sets on its first call.
    TestDatabase.start();
  }

  @Test
  public void createListUpdateAndFlush() throws Exception {
    FastCache fc = new FastCache();
    // Empties 27 first, so that the single entry found by the listing below can only come from
    // this run.
    fc.flush(27);
    MainOutput run = MainOutput.run(DbaseTest.class, "1", "0612345678", "10.1.0.254", "3");
    assertTrue(run.out.contains("Online Users CLID=0612345681, IP=10.1.1.1"));
    fc.listSetup(27, "10.1.1.1/".getBytes(), true);
    Vector users = fc.listEntries(0);
    assertEquals(1, users.size());
    FastCache.Entry e = (FastCache.Entry) users.get(0);
    SysUser user = new SysUser(e.getKey(), e.getValue());
    assertEquals("0612345681", user.getClid());
    assertEquals(DummyUserInterface.class, user.getUserInterface().getClass());
    // The entry's timer is expected to run for more than 99990000 × 1000 = 99,990,000,000.
    assertTrue(e.getTimer().getTimeToExpiration() > 99990000L * 1000);

    // Lists 27 in pages of 2; three entries give a first page of 2 with 1 left, then a page of 1
    // with 0 left.
    run = MainOutput.run(DbaseTest.class, "0", "27", "2");
    assertTrue(run.out.contains("List Setup Complete: 3@"));
    assertTrue(run.out.contains("List Entries Complete: 2, entries left: 1@"));
    assertTrue(run.out.contains("List Entries Complete: 1, entries left: 0@"));

    MainOutput.run(DbaseTest.class, "3", "17", "/app", "v1");
    MainOutput.run(DbaseTest.class, "3", "17", "/app", "v2");
    // The second write under the same key replaces the first, so the value read back is "v2".
    assertEquals("v2", new String(fc.get(17, "/app".getBytes())));

    MainOutput.run(DbaseTest.class, "2", "27");
    // After the run with mode "2" on 27, setting up a list on 27 with no filter counts 0 entries.
    assertEquals(0, fc.listSetup(27, null, true));
  }
}
