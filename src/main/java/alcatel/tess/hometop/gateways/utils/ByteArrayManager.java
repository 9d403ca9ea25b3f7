package alcatel.tess.hometop.gateways.utils;

import java.util.Stack;

/**
 * Hands out byte arrays of at least the asked size, reusing released ones. Sizes are rounded up
 * to a power of two so that released arrays fit later requests.
 */
public class ByteArrayManager {

  public static byte[] getByteArray(int size) {
    int slot = slot(size);
    if (slot < POOLS) {
      synchronized (pools[slot]) {
        if (!pools[slot].isEmpty())
          return (byte[]) pools[slot].pop();
      }
      return new byte[MIN_SIZE << slot];
    }
    return new byte[size];
  }

  public static void releaseByteArray(byte[] b) {
    if (b == null)
      return;
    int slot = slot(b.length);
    if (slot < POOLS && b.length == (MIN_SIZE << slot)) {
      synchronized (pools[slot]) {
        if (pools[slot].size() < MAX_KEPT)
          pools[slot].push(b);
      }
    }
  }

  private static int slot(int size) {
    int slot = 0;
    while (slot < POOLS && (MIN_SIZE << slot) < size)
      slot++;
    return slot;
  }

  private static final int MIN_SIZE = 64;
  private static final int POOLS = 15; // up to 1 MB
  private static final int MAX_KEPT = 64;
  private static final Stack[] pools = new Stack[POOLS];
  static {
    for (int i = 0; i < POOLS; i++)
      pools[i] = new Stack();
  }
}
