package alcatel.tess.hometop.gateways.tracer;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes the records of tracers to an output stream.
 */
public class Handler {

  public Handler(String name, OutputStream out) {
    this.name = name;
    setOutput(out);
  }

  public String getName() {
    return name;
  }

  public synchronized void publish(String record, boolean flush) {
    out.println(record);
    if (flush)
      out.flush();
  }

  public synchronized void flush() {
    out.flush();
  }

  /**
   * Drops what was written so far, where the output allows it.
   */
  public void clear() {
  }

  protected synchronized void setOutput(OutputStream os) {
    this.out = (os instanceof PrintStream) ? (PrintStream) os : new PrintStream(os, false);
  }

  private final String name;
  protected PrintStream out;
}
