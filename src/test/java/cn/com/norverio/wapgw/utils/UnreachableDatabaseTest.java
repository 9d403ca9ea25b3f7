package cn.com.norverio.wapgw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import alcatel.tess.hometop.gateways.proxylet.engine.ProxyletEnv;

import org.junit.Test;

/**
 * JdbcDriver with its MySQL pool pointed at a port where no database listens (a JVM of its own:
 * the pool is built once).
 */
public class UnreachableDatabaseTest {

  @Test
  public void operationsFailWithoutThrowing() throws Exception {
    ProxyletEnv pc = JdbcDriverTest.config(JdbcDriver.PUSH_PERSISTENCE_MYSQL);
    pc.addParameter(MysqlConnectionPool.MYSQL_JDBC_URL, "jdbc:mariadb://127.0.0.1:1/gateways");
    JdbcDriver driver = new JdbcDriver("JdbcApp", "a");
    driver.init(pc);
    assertFalse(driver.insert(new JdbcDriver.Entry(JdbcDriver.DB_PUSHREQ_ID, "k".getBytes(), "v".getBytes())));
    assertNull(driver.get(JdbcDriver.DB_PUSHREQ_ID, "k".getBytes()));
    assertEquals(0, driver.query(JdbcDriver.DB_PUSHREQ_ID, "k".getBytes()).size());
  }
}
