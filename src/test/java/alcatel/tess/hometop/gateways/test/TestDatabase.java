package alcatel.tess.hometop.gateways.test;

import com.caltarex.dbase.server.FastCacheServer;

/**
 * Starts one FastCache server for the tests of this JVM, on a free loopback port, and points the
 * clients at it.
 */
public class TestDatabase {

  public static synchronized FastCacheServer start() throws Exception {
    if (server == null) {
      server = new FastCacheServer(0);
      System.setProperty("dbCache.host", "127.0.0.1");
      System.setProperty("dbCache.port", String.valueOf(server.getPort()));
    }
    return server;
  }

  private static FastCacheServer server;
}
