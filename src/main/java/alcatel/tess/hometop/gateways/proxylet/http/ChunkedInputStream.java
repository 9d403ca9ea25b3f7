package alcatel.tess.hometop.gateways.proxylet.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the data of a chunked HTTP body (RFC 2616 3.6.1) from the stream it wraps: chunk
 * extensions and trailers are skipped. A non-blocking stream only reads what its input has
 * available, and returns 0 when it would have to wait.
 */
public class ChunkedInputStream extends InputStream {

  public ChunkedInputStream() {
  }

  public ChunkedInputStream(InputStream in) {
    this.in = in;
  }

  public void setInputStream(InputStream in) {
    this.in = in;
  }

  public void doBlock(boolean doBlock) {
    this.doBlock = doBlock;
  }

  /**
   * Starts a new body.
   */
  public void init(boolean doBlock) {
    this.doBlock = doBlock;
    state = SIZE;
    line.setLength(0);
  }

  /**
   * Tells if the body is not over yet.
   */
  public boolean needsInput() {
    return state != DONE;
  }

  public int read() throws IOException {
    byte[] b = new byte[1];
    int n;
    while ((n = read(b, 0, 1)) == 0)
      if (!doBlock)
        return -1;
    return (n == -1) ? -1 : (b[0] & 0xff);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    while (true) {
      if (state == DONE)
        return -1;
      if (state == DATA) {
        int max = Math.min(len, remaining);
        if (!doBlock)
          max = Math.min(max, in.available());
        if (max == 0)
          return 0;
        int n = in.read(b, off, max);
        if (n == -1)
          throw new IOException("end of stream in a chunk");
        if ((remaining -= n) == 0)
          state = DATA_END;
        return n;
      }
      // the size, the end of the data and the trailers are lines
      if (!doBlock && in.available() == 0)
        return 0;
      int c = in.read();
      if (c == -1)
        throw new IOException("end of stream in a chunked body");
      if (c != '\n') {
        if (c != '\r')
          line.append((char) c);
        continue;
      }
      String l = line.toString().trim();
      line.setLength(0);
      if (state == SIZE) {
        int semi = l.indexOf(';');
        try {
          remaining = Integer.parseInt((semi == -1) ? l : l.substring(0, semi).trim(), 16);
        } catch (NumberFormatException e) {
          throw new IOException("invalid chunk size: " + l);
        }
        state = (remaining == 0) ? TRAILER : DATA;
      } else if (state == DATA_END) {
        state = SIZE;
      } else if (l.length() == 0) { // end of the trailers
        state = DONE;
      }
    }
  }

  public int available() throws IOException {
    return (state == DATA) ? Math.min(remaining, in.available()) : 0;
  }

  private static final int SIZE = 0, DATA = 1, DATA_END = 2, TRAILER = 3, DONE = 4;

  private InputStream in;
  private boolean doBlock = true;
  private int state = SIZE;
  private int remaining;
  private final StringBuffer line = new StringBuffer();
}
