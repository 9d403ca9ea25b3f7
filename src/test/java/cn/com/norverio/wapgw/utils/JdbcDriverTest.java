/*
 * Checks JdbcDriver against a MariaDB server: the schema script is loaded, two instances of
 * JdbcApp are registered in the FastCache test server, and a JdbcTable subclass drives insert,
 * get, update, query and delete. It then waits for the driver's background scan to hand expired
 * and updated rows to the callbacks. The scan gives each instance its own expired rows, and gives
 * the master, the greatest running instance, the rows of instances that are not running. A
 * configuration without a persistence class must be refused by init.
 */
package cn.com.norverio.wapgw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEnv;
import alcatel.tess.hometop.gateways.test.TestDatabase;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.proxylet.ProxyletException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Vector;

import org.junit.Test;

/**
 * JdbcDriver on the MariaDB server that .ci/mariadb starts, with the tables of the shipped schema;
 * the tables of a caller (the push persistence of a gateway) are played by Table.
 */
public class JdbcDriverTest {

  /**
   * Records the keys of the rows the driver hands back, as expired or as updated; both flags are
   * passed as the one checking value.
   */
  static class Table extends JdbcTable {
    /**
     * Filled from the driver's callbacks and read by the polling loop of the test.
     */
    final Vector expired = new Vector(), updated = new Vector();

    Table(JdbcDriver driver, boolean checking) {
      super(driver, JdbcDriver.DB_PUSHREQ_ID, checking, checking);
    }

    public void handleExpired(byte[] key, byte[] value, long time) {
      expired.add(new String(key));
    }

    public void handleUpdated(byte[] key, byte[] value, long time) {
      updated.add(new String(key));
    }
  }

  /**
   * With null the persistence key is left out, which the last test uses. The 1-valued interval and
   * timeout keep the scans frequent enough for the polling loop.
   */
  static ProxyletEnv config(String persistence) {
    ProxyletEnv pc = new ProxyletEnv();
    if (persistence != null)
      pc.addParameter("Push.persistenceClass", persistence);
    pc.addParameter(MysqlConnectionPool.MYSQL_JDBC_DRIVER, "org.mariadb.jdbc.Driver");
    pc.addParameter(MysqlConnectionPool.MYSQL_JDBC_URL, "jdbc:mariadb://127.0.0.1:3306/gateways");
    pc.addParameter(MysqlConnectionPool.MYSQL_JDBC_UID, "gateways");
    pc.addParameter(MysqlConnectionPool.MYSQL_JDBC_PWD, "gateways");
    pc.addParameter(JdbcDriver.LISTENER_INTERVAL_KEY, "1");
    pc.addParameter(JdbcDriver.LISTENER_TIMEOUT_KEY, "1");
    return pc;
  }

  static JdbcDriver driver(String instance) throws Exception {
    // Each instance name gets its own driver, so rows can be written as if by different instances.
    JdbcDriver driver = new JdbcDriver("JdbcApp", instance);
    driver.init(config(JdbcDriver.PUSH_PERSISTENCE_MYSQL));
    return driver;
  }

  @Test
  public void keyValueStoreAndItsScans() throws Exception {
    Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/gateways", "gateways", "gateways");
    Statement s = c.createStatement();
    // Strips "--" comments up to the end of the line, splits the script on ";" and runs each
    // non-blank statement.
    for (String sql : new String(Files.readAllBytes(Paths.get("src/main/resources/jdbc/fcdb-tables.sql"))).replaceAll("--[^\n]*\n", "").split(";"))
      if (sql.trim().length() > 0)
        s.execute(sql);
    // Empties FCDB_TABLE_22 so that rows from earlier runs do not remain.
    s.execute("delete from FCDB_TABLE_22");
    // two running instances of the application: b, the greatest, is the master
    TestDatabase.start();
    FastCache fc = new FastCache();
    for (int i = 0; i < 2; i++) {
      // Registers instances "a" then "b" (substring gives one letter each) with numbers 1 and 2.
      AppState state = new AppState("h", "JdbcApp", "ab".substring(i, i + 1), "", false, i + 1, 1);
      state.setCounters(new int[0]);
      state.store(fc);
    }

    Table a = new Table(driver("a"), false);
    assertTrue(a.insert("k".getBytes(), "v1".getBytes()));
    assertEquals("v1", new String(a.get("k".getBytes())));
    assertTrue(a.update("k".getBytes(), "v2".getBytes()));
    assertEquals("v2", new String(a.get("k".getBytes())));
    a.insert("k".getBytes(), "v3".getBytes());
    // A second insert under the same key adds a row rather than replacing one, so the query
    // returns 2.
    assertEquals(2, a.query("k".getBytes()).size());
    assertTrue(a.delete("k".getBytes()));
    // After delete, get finds nothing, though two rows shared the key.
    assertNull(a.get("k".getBytes()));

    long now = System.currentTimeMillis();
    // Tables with checking on, for instances a and b, whose callbacks the scan calls.
    Table scanA = new Table(driver("a"), true), scanB = new Table(driver("b"), true);
    a.insert("own".getBytes(), "v".getBytes(), now - 100); // a's, expired
    // "c" was never registered as running, so its row counts as belonging to a gone instance.
    new Table(driver("c"), false).insert("orphan".getBytes(), "v".getBytes(), now - 5000); // of a gone instance
    // Expires 600000 ms, ten minutes, from now so it is not taken as expired; then its update time
    // is set in the past.
    scanA.insert("changed".getBytes(), "v".getBytes(), now + 600000);
    scanA.setUpdated("changed".getBytes(), now - 100);
    // Polls every 250 ms, up to 40 times (10 s), until the three expected callbacks have arrived.
    for (int i = 0; i < 40 && scanA.expired.size() + scanB.expired.size() + scanA.updated.size() < 3; i++)
      Thread.sleep(250);
    assertTrue(scanA.expired.contains("own"));
    assertTrue(scanB.expired.contains("orphan")); // only the master takes the rows of others
    assertFalse(scanA.expired.contains("orphan"));
    assertTrue(scanA.updated.contains("changed"));
    assertNull(a.get("own".getBytes())); // the rows handed on are deleted
  }

  @Test
  public void aMissingPersistenceClassIsRefused() throws Exception {
    try {
      new JdbcDriver("JdbcApp", "x").init(config(null));
      fail();
    } catch (ProxyletException e) {
      // The refusal names the missing parameter.
      assertTrue(e.getMessage().contains("Push.persistenceClass"));
    }
  }
}
