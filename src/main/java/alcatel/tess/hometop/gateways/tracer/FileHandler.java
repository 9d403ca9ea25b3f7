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
    out.close();
    try {
      setOutput(new BufferedOutputStream(new FileOutputStream(file, false)));
    } catch (IOException e) {
      System.err.println("could not clear log file " + file + ": " + e);
    }
  }

  private final String file;
}
