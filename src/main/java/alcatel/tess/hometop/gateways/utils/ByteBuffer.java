package alcatel.tess.hometop.gateways.utils;

import java.io.InputStream;

/**
 * A growable byte buffer, read as an InputStream: append() adds bytes at the end, the read
 * methods consume them from the start.
 */
public class ByteBuffer extends InputStream implements Cloneable {

  public ByteBuffer(int size) {
    this.data = new byte[size];
  }

  public ByteBuffer(byte[] data) {
    this.data = data;
    this.count = data.length;
  }

  /**
   * Empties the buffer, keeping its storage.
   */
  public void init() {
    count = pos = 0;
  }

  /**
   * Empties the buffer, with new storage of the given size.
   */
  public void init(int size) {
    data = new byte[size];
    count = pos = 0;
  }

  public void append(byte[] b, int off, int len) {
    if (count + len > data.length) {
      byte[] newData = new byte[Math.max(data.length * 2, count + len)];
      System.arraycopy(data, 0, newData, 0, count);
      data = newData;
    }
    System.arraycopy(b, off, data, count, len);
    count += len;
  }

  /**
   * Returns the size of the storage.
   */
  public int bufferSize() {
    return data.length;
  }

  public int read() {
    return (pos < count) ? (data[pos++] & 0xff) : -1;
  }

  public int read(byte[] b, int off, int len) {
    if (len == 0)
      return 0;
    if (pos >= count)
      return -1;
    len = Math.min(len, count - pos);
    System.arraycopy(data, pos, b, off, len);
    pos += len;
    return len;
  }

  public long skip(long n) {
    n = Math.max(0, Math.min(n, count - pos));
    pos += (int) n;
    return n;
  }

  public int available() {
    return count - pos;
  }

  public Object clone() {
    try {
      ByteBuffer b = (ByteBuffer) super.clone();
      b.data = (byte[]) data.clone();
      return b;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(e.toString());
    }
  }

  private byte[] data;
  private int count;
  private int pos;
}
