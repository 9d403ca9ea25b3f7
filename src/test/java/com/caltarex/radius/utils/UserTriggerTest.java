/*
 * Starts the test database and runs UserTrigger on a daemon thread for one CLID and a shell
 * script. It then writes two entries to FastCache and checks that the script ran only for that
 * CLID's entry and ended once the entry expired. The script records its pid and arguments in
 * files, then execs sleep, so the recorded pid stays that of the running process.
 */
package com.caltarex.radius.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.TestDatabase;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserTriggerTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Encodes the entry value as four writeUTF strings: the CLID, then fixed values for the other
   * fields.
   */
  private static byte[] user(String clid) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeUTF(clid);
    out.writeUTF("cmnet");
    out.writeUTF("nas1");
    out.writeUTF("10.9.9.9");
    return bytes.toByteArray();
  }

  /**
   * Polls up to 100 times, 50 ms apart, until the file has content, then returns it trimmed.
   */
  private static String waitFor(File f) throws Exception {
    for (int i = 0; i < 100 && !(f.exists() && f.length() > 0); i++)
      Thread.sleep(50);
    return new String(Files.readAllBytes(f.toPath())).trim();
  }

  @Test
  public void scriptRunsWhileTheUserIsOnline() throws Exception {
    TestDatabase.start();
    File args = new File(dir.getRoot(), "args");
    File pid = new File(dir.getRoot(), "pid");
    File script = dir.newFile("trigger.sh");
    FileWriter w = new FileWriter(script);
    w.write("#!/bin/sh\necho $$ > " + pid + "\necho \"$@\" > " + args + "\nexec sleep 60\n");
    w.close();
    script.setExecutable(true);

    Thread trigger = new Thread() {
      public void run() {
        new UserTrigger("+8613900001111", script.getPath()).run();
      }
    };
    trigger.setDaemon(true);
    trigger.start();
    Thread.sleep(500); // listening

    FastCache fc = new FastCache();
    fc.update(40, "10.3.0.1".getBytes(), user("+8613900009999"), 0, true); // another user
    fc.update(40, "10.3.0.2".getBytes(), user("+8613900001111"), 1, true);
    // The script gets the CLID without its "+", then the entry's key, then the other three values.
    assertEquals("8613900001111 10.3.0.2 cmnet nas1 10.9.9.9", waitFor(args));
    // The pid is looked up under /proc, which needs Linux.
    File proc = new File("/proc/" + waitFor(pid));
    assertTrue(proc.exists());
    // the entry expires: the user is offline
    for (int i = 0; i < 100 && proc.exists(); i++)
      Thread.sleep(50);
    assertFalse(proc.exists());
  }
}
