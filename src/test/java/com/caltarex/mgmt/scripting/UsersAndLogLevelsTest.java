/*
 * Runs SysUsers and LogManager against a database of its own, started on port 0 and closed in
 * finally even when an assert fails. DbaseTest adds two users: a lookup by IP or by CLID must find
 * the one user whose other field matches, and an unknown CLID gets a "no user" reply. The log
 * level set on one instance must then appear in LogManager's listing next to that instance's
 * test.mode.
 */
package com.caltarex.mgmt.scripting;

import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.DbaseTest;
import alcatel.tess.hometop.gateways.test.Program;

import com.caltarex.dbase.server.FastCacheServer;

import org.junit.Test;

public class UsersAndLogLevelsTest {

  @Test
  public void usersByIpAndClidAndLogLevels() throws Exception {
    FastCacheServer db = new FastCacheServer(0);
    try {
      db.load("fastcache-seed.txt");
      int port = db.getPort();
      Program.run(port, null, DbaseTest.class, "1", "0612345678", "10.1.0.254", "2");
      String out = Program.run(port, null, SysUsers.class, "listActiveUsers");
      assertTrue(out.contains("CLID:             0612345679\n    IP Address:       10.1.0.255\n"));
      assertTrue(out.contains("CLID:             0612345680\n    IP Address:       10.1.1.0\n"));
      assertTrue(Program.run(port, null, SysUsers.class, "getByIp", "10.1.1.0").contains("Matching user:\n    CLID:             0612345680"));
      assertTrue(Program.run(port, null, SysUsers.class, "getByClid", "0612345679").contains("IP Address:       10.1.0.255"));
      assertTrue(Program.run(port, null, SysUsers.class, "getByClid", "999").contains("No user with CLID '999' connected at this time"));

      Program.run(port, null, Manage.class, "addKnownHost", "h");
      Program.run(port, null, Manage.class, "deployInstance", "h", "TestServer", "ts", "normal");
      // 7 is the top of the range from 3 to 7 that the listing's label shows.
      Program.run(port, null, Manage.class, "updateInstanceProperty", "ts", "test.logLevel", "7");
      out = Program.run(port, null, LogManager.class, "listLogLevels");
      assertTrue(out, out.contains("ts (TestServer)\n    test.logLevel (Log level (3 errors to 7 debug)) = 7\n    test.mode (Mode) = fast\n"));
    } finally {
      db.close();
    }
  }
}
