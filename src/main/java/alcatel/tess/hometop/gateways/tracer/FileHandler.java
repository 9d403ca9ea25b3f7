/*
 * Writes tracer records to a file opened for appending. `clear` truncates the file by opening a
 * new stream, closing the old one and installing the new one.
 */
package alcatel.tess.hometop.gateways.tracer;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends the records of tracers to a file.
 */
public class FileHandler extends Handler {

  public FileHandler(String name, String file) throws IOException {
    super(name, new BufferedOutputStream(new FileOutputStream(file, true)));
    this.file = file;
  }

  /**
   * Empties the file.
   */
  public synchronized void clear() {
    try {
      // The new stream is opened before the old one is closed, so if opening fails the old stream
      // stays in use.
      BufferedOutputStream newOut = new BufferedOutputStream(new FileOutputStream(file, false));
      out.close();
      setOutput(newOut);
    } catch (IOException e) {
      System.err.println("could not clear log file " + file + ": " + e);
    }
  }

  private final String file;
}
