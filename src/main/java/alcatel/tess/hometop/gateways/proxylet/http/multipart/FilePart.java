package alcatel.tess.hometop.gateways.proxylet.http.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * An uploaded file.
 */
public class FilePart extends Part {

  FilePart(String name, Vector headers, String contentType, String fileName, byte[] content) {
    super(name, headers, contentType);
    this.fileName = fileName;
    this.content = content;
  }

  /**
   * Returns the name of the file, without its folders.
   */
  public String getFileName() {
    return fileName;
  }

  /**
   * Writes the content of the file; returns its size.
   */
  public long writeTo(OutputStream out) throws IOException {
    out.write(content);
    out.flush();
    return content.length;
  }

  public boolean isFile() {
    return true;
  }

  private final String fileName;
  private final byte[] content;
}
