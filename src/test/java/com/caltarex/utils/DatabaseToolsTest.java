/*
 * Runs the command-line utilities against a started TestDatabase and checks what they store in
 * FastCache or print, read through MainOutput. Stored values are modified-UTF strings decoded by
 * utf. The tests share one FastCache client opened before them.
 */
package com.caltarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.MainOutput;
import alcatel.tess.hometop.gateways.test.TestDatabase;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseToolsTest {

  private static FastCache fc;

  @BeforeClass
  public static void database() throws Exception {
    TestDatabase.start();
    fc = new FastCache();
  }

  /**
   * Reads one writeUTF string; a value holding more than one is read only up to the end of its
   * first.
   */
  private static String utf(byte[] value) throws Exception {
    return new DataInputStream(new ByteArrayInputStream(value)).readUTF();
  }

  @Test
  public void userAddUtilStoresTheUserAndTheManagerRole() throws Exception {
    MainOutput.run(UserAddUtil.class, "alice");
    // The stored value is "1/manager/<hash>", split on slashes.
    String[] user = utf(fc.get(234, "alice".getBytes())).split("/");
    assertEquals("1", user[0]);
    assertEquals("manager", user[1]);
    assertEquals("6384e2b2184bcbf58eccf10ca7a6563c", user[2]); // MD5 of "alice"
    // The manager role is stored too, as digits, a slash and more text.
    assertTrue(utf(fc.get(235, "manager".getBytes())).matches("\\d+/.+"));
  }

  @Test
  public void radiusDataFilterChecksTheKey() throws Exception {
    fc.update(40, "10.2.0.1".getBytes(), new byte[0], 0, true);
    assertEquals("success check 10.2.0.1\n", MainOutput.run(RadiusDataFilter.class, "10.2.0.1").out);
    assertEquals("", MainOutput.run(RadiusDataFilter.class, "10.2.0.2").out);
  }

  @Test
  public void userPasswordConverterSavesLoadsAndFlushes() throws Exception {
    // Emptying the table first leaves only bob, so save reports size 1.
    fc.flush(234);
    MainOutput.run(UserAddUtil.class, "bob");
    String stored = utf(fc.get(234, "bob".getBytes()));
    try {
      assertTrue(MainOutput.run(UserPasswordConverter.class, "save", "234").out.contains("ListEntries,size:1"));
      // save writes the entries to 234.redis.0 in the working directory; the finally block deletes
      // it.
      assertTrue(new File("234.redis.0").exists());
      MainOutput.run(UserPasswordConverter.class, "flush", "234");
      // After flush, listSetup finds no entry.
      assertEquals(0, fc.listSetup(234, null, true));
      MainOutput.run(UserPasswordConverter.class, "load", "234");
      String[] loaded = utf(fc.get(234, "bob".getBytes())).split("/");
      // the stored hash is hashed again
      assertEquals(CipherUtil.generatePassword(stored.split("/")[2]), loaded[2]);
      assertEquals("manager", loaded[1]);
    } finally {
      new File("234.redis.0").delete();
    }
  }

  @Test
  public void licenceLimitIsFalseWithoutAStoredLimit() throws Exception {
    // A key with a null value stands for no stored limit; LicenseUtil then prints false.
    fc.update(10, "//host1".getBytes(), null, 0, true);
    assertEquals("false\n", MainOutput.run(LicenseUtil.class).out);
  }

  @Test
  public void vasInfoSavedThenLoaded() throws Exception {
    String sp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SPList>\n"
        + "\t<VAS><spCode>9000</spCode><vasId>100</vasId></VAS>\n"
        + "\t<VAS><spCode>9001</spCode><vasId>101</vasId></VAS>\n</SPList>";
    MMSVASInfo.saveAllSpInfo(fc, sp);
    // Whitespace between tags is removed on both sides before comparing, since the loaded text may
    // be laid out differently.
    assertEquals(sp.replaceAll(">\\s+<", "><"), MMSVASInfo.loadAllSpInfo(fc).replaceAll(">\\s+<", "><"));
    MMSVASInfo.saveAllSpInfo(fc, "<VAS><spCode>9002</spCode><vasId>102</vasId></VAS>"); // no list tags: the stored list stays
    assertEquals(sp.replaceAll(">\\s+<", "><"), MMSVASInfo.loadAllSpInfo(fc).replaceAll(">\\s+<", "><"));
    String services = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MMSServiceInfoList>\n"
        + "\t<MmsServiceInfo><serviceId>s1</serviceId></MmsServiceInfo>\n</MMSServiceInfoList>";
    MMSVASInfo.saveAllServiceInfo(fc, services);
    assertEquals(services.replaceAll(">\\s+<", "><"), MMSVASInfo.loadAllServiceInfo(fc).replaceAll(">\\s+<", "><"));
    MMSVASInfo.saveAllServiceInfo(fc, services.replace("s1", "s2"));
    // Saving a second service list leaves one entry in the table, not two.
    assertEquals(1, fc.listSetup(239, null, true));
  }
}
