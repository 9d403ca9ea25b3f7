/*
 * A form field without a filename, as MultipartParser builds it; getValue returns its bytes
 * without copying.
 */
package alcatel.tess.hometop.gateways.proxylet.http.multipart;

import java.util.Vector;

/**
 * A form parameter.
 */
public class ParamPart extends Part {

  ParamPart(String name, Vector headers, String contentType, byte[] value) {
    super(name, headers, contentType);
    this.value = value;
  }

  public byte[] getValue() {
    return value;
  }

  public boolean isParam() {
    return true;
  }

  private final byte[] value;
}
