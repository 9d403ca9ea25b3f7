package alcatel.tess.hometop.gateways.proxylet.http.multipart;

import java.util.Vector;

/**
 * A part of a multipart/form-data body: a parameter (ParamPart) or a file (FilePart).
 */
public abstract class Part {

  Part(String name, Vector headers, String contentType) {
    this.name = name;
    this.headers = headers;
    this.contentType = contentType;
  }

  /**
   * Returns the name of the form field.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the header lines of the part.
   */
  public Vector getHeaders() {
    return headers;
  }

  /**
   * Returns the content type of the part ("text/plain" when it gives none).
   */
  public String getContentType() {
    return contentType;
  }

  public boolean isParam() {
    return false;
  }

  public boolean isFile() {
    return false;
  }

  private final String name;
  private final Vector headers;
  private final String contentType;
}
