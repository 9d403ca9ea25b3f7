/*
 * Checks DbaseSerializer against the shared FastCache test server: its main reading a key's old
 * value and storing a new one, objects stored, read back and kept past their lifetime by
 * keepAlive, and ListFcdbData writing one host's mapping to a file.
 */
package alcatel.tess.hometop.gateways.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.MainOutput;
import alcatel.tess.hometop.gateways.test.TestDatabase;

import com.caltarex.dbase.api.FastCache;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

public class DbaseSerializerTest {

  @BeforeClass
  public static void database() throws Exception {
    // DbaseSerializer, ListFcdbData and the FastCache client run in this JVM and find the server
    // through the system properties set here.
    TestDatabase.start();
  }

  @Test
  public void mainPrintsTheOldValueAndStoresTheNewOne() throws Exception {
    // The first run finds nothing under "k" and stores "one"; the second prints "one" before
    // storing "two".
    assertEquals("deserializing ... null\nserializing ...\ndone\n", MainOutput.run(DbaseSerializer.class, "h", "1", "51", "60", "k", "one").out);
    assertEquals("deserializing ... one\nserializing ...\ndone\n", MainOutput.run(DbaseSerializer.class, "h", "1", "51", "60", "k", "two").out);
  }

  @Test
  public void objectsStoredAndKeptAlive() throws Exception {
    // Objects stored here live for 2 seconds unless kept alive.
    DbaseSerializer ds = new DbaseSerializer("h", 1, 52, 2, true);
    Hashtable session = new Hashtable();
    session.put("attr", "value");
    ds.serialize("s1", session);
    assertEquals(session, ds.deserialize("s1"));
    assertNull(ds.deserialize("s2"));
    assertFalse(ds.keepAlive("s2")); // nothing to keep alive
    Thread.sleep(1500);
    // At about 1.5 s the entry still exists, so keepAlive succeeds.
    assertTrue(ds.keepAlive("s1"));
    Thread.sleep(1000);
    // At about 2.5 s the entry is read back, past the first 2 seconds it was stored for.
    assertEquals(session, ds.deserialize("s1")); // kept alive past its first 2 s
    // Storing null removes the entry.
    ds.serialize("s1", null);
    assertNull(ds.deserialize("s1"));
  }

  @Test
  public void listFcdbDataWritesTheMappingOfAHost() throws Exception {
    FastCache fc = new FastCache();
    // Three entries under 16 with "host/kind/name" keys, two for hostA and one for hostB.
    fc.update(16, "hostA/Http Agent/ha1".getBytes(), null, 0, true);
    fc.update(16, "hostA/Sms Stack/ss1".getBytes(), null, 0, true);
    fc.update(16, "hostB/Wap Stack/ws1".getBytes(), null, 0, true);
    // ListFcdbData writes to this fixed folder, so it must exist first.
    new File("/home/nxuser/tmp").mkdirs();
    MainOutput run = MainOutput.run(ListFcdbData.class, "hostA");
    // The listing counts all 3 entries of both hosts.
    assertTrue(run.out.contains("ListEntries,size:3"));
    // The file holds a line for hostA only.
    assertEquals("hostA=258,262,\n", new String(Files.readAllBytes(new File("/home/nxuser/tmp/mapping.txt").toPath())));
  }
}
