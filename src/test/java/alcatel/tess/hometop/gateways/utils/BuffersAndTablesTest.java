/*
 * Checks small utility types: ObjectPool reuse and its drop of invalid objects, the
 * case-insensitive StringCaseHashtable, trimming and slicing in CharBuffer, ByteBuffer reading and
 * cloning, and the byte-for-byte round trip of Charset.
 */
package alcatel.tess.hometop.gateways.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Collections;

import org.junit.Test;

public class BuffersAndTablesTest {

  /**
   * A pooled object that counts calls to recycled() and lets the test mark it invalid.
   */
  public static class Item implements Recyclable {
    boolean valid = true;
    int recycled;

    public void recycled() {
      recycled++;
    }

    public boolean isValid() {
      return valid;
    }
  }

  @Test
  public void poolRecyclesAndDropsInvalidObjects() throws Exception {
    ObjectPool pool = new ObjectPool(Item.class);
    Item a = (Item) pool.acquire();
    // Release calls recycled() once, which the next line checks.
    pool.release(a);
    assertEquals(1, a.recycled);
    assertSame(a, pool.acquire());
    pool.release(a);
    a.valid = false;
    // Marked invalid while back in the pool, so the next acquire hands out a different object.
    assertNotSame(a, pool.acquire());
  }

  @Test
  public void stringCaseHashtableIgnoresCaseAndKeepsFirstSpelling() {
    StringCaseHashtable h = new StringCaseHashtable();
    h.put("Content-Type", "a");
    // Keys differing only in case are one entry: the value is replaced but the first spelling
    // stays as the key.
    h.put("content-type", "b");
    assertEquals("b", h.get("CONTENT-TYPE"));
    assertEquals(Collections.singletonList("Content-Type"), Collections.list(h.keys()));
    StringCaseHashtable copy = (StringCaseHashtable) h.clone();
    // The clone is separate: removing from it returns "b" and leaves the original with its one
    // entry.
    assertEquals("b", copy.remove("Content-type"));
    assertEquals(1, h.size());
  }

  @Test
  public void charBufferTrimsAndSlices() {
    CharBuffer b = new CharBuffer();
    // Buffer indexes: 0 space, 1–4 "Host", 5 space, 6 ':', 7 space, 8 'x', 9 space, 10 tab.
    for (char c : " Host : x \t".toCharArray())
      b.append(c);
    // Six chars from 0 are " Host ", trimmed on both sides to "Host".
    assertEquals("Host", b.toASCIIString(0, 6, true, true, true));
    // With the last flag set, the very instance of the literal "Host" comes back.
    assertSame("Host", b.toASCIIString(0, 6, true, true, true));
    // From index 7 with only the first flag set: the leading space goes, the trailing " \t" stays.
    assertEquals("x \t", b.toASCIIString(7, true, false, false));
    // The whole buffer with only the second flag set: the leading space stays, the trailing space
    // and tab go.
    assertEquals(" Host : x", b.toASCIIString(false, true, false));
  }

  @Test
  public void byteBufferReadsWhatWasAppended() {
    // Created with room for 2, then given 4 bytes ("bcde" from offset 1), so it must grow.
    ByteBuffer b = new ByteBuffer(2);
    b.append("abcdef".getBytes(), 1, 4);
    assertEquals('b', b.read());
    ByteBuffer copy = (ByteBuffer) b.clone();
    byte[] r = new byte[10];
    assertEquals(3, b.read(r, 0, 10));
    assertEquals("cde", new String(r, 0, 3));
    assertEquals(-1, b.read(r, 0, 10));
    // The clone was taken after one byte was read, so it still has the 3 unread bytes though the
    // original is drained.
    assertEquals(3, copy.available());
    // init() empties the buffer so it can be reused.
    b.init();
    b.append(new byte[] { 1 }, 0, 1);
    assertEquals(1, b.read());
  }

  @Test
  public void charsetKeepsEveryByte() {
    byte[] all = new byte[256];
    for (int i = 0; i < 256; i++)
      all[i] = (byte) i;
    // One char per byte, 256 chars for 256 bytes, and makeBytes restores every value, 0x80–0xFF
    // included.
    String s = Charset.makeString(all, 0, 256);
    assertEquals(256, s.length());
    assertEquals(java.util.Arrays.toString(all), java.util.Arrays.toString(Charset.makeBytes(s)));
  }
}
