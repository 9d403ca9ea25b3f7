/*
 * Exercises the DbaseLib client against a test database server. It does insert, duplicate insert,
 * update, get, remove and check on table 53. Then a second connection listens for change events,
 * and the test checks an event timeout, a key listing and disconnection.
 */
package alcatel.tess.hometop.gateways.dbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import alcatel.tess.hometop.gateways.test.TestDatabase;

import org.junit.Test;

public class DbaseLibTest {

  @Test
  public void legacyApiOverTheSameServer() throws Exception {
    int port = TestDatabase.start().getPort();
    DbaseLib db = new DbaseLib(53);
    db.connect("127.0.0.1", port);
    db.flush();
    db.put("k".getBytes(), "v".getBytes(), 0);
    try {
      db.put("k".getBytes(), "v".getBytes(), 0);
      fail();
    } catch (DbaseException e) {
      assertEquals(DbaseException.DB_EXISTS, e.getStatus());
    }
    db.update("k".getBytes(), "w".getBytes());
    assertEquals("w", new String(db.get("k".getBytes())));
    db.remove("k".getBytes());
    assertFalse(db.check("k".getBytes()));
    try {
      db.get("k".getBytes());
      fail();
    } catch (DbaseException e) {
      assertEquals(DbaseException.DB_NOT_FOUND, e.getStatus());
    }

    DbaseLib listener = new DbaseLib(53);
    listener.connect("127.0.0.1", port);
    // listen is called before forceUpdate so that the create event for "n" can reach this
    // connection.
    listener.listen(53);
    db.forceUpdate("n".getBytes(), "1".getBytes(), 0);
    DbaseEvent ev = listener.getEvent();
    assertEquals(DbaseEvent.DB_CREATE_EVT, ev.getEvent());
    assertEquals("n", new String(ev.getKey()));
    // With a 100 timer and nothing pending, getEvent is expected to fail with DB_SOCK_TIMER
    // instead of blocking.
    listener.setTimer(100);
    try {
      listener.getEvent();
      fail();
    } catch (DbaseException e) {
      assertEquals(DbaseException.DB_SOCK_TIMER, e.getStatus());
    }
    // "k" was removed, so "n" is the only key left in table 53 and one entry is expected.
    assertEquals(1, db.list(new byte[] { 'n', 0, 'x' }).size());
    db.disconnect();
    assertFalse(db.isConnected());
    listener.disconnect();
  }
}
