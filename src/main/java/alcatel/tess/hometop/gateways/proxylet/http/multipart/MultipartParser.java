/*
 * Splits a multipart/form-data body, already buffered in the request, into parts by scanning its
 * bytes for "--" plus the boundary. The constructor takes the boundary from Content-Type, takes
 * the content and leaves pos at the first delimiter. Each readNextPart reads the header lines
 * after the current delimiter and takes the bytes up to the next one as content, leaving pos
 * there. Parts thus come out in order until the closing "--" gives null.
 */
package alcatel.tess.hometop.gateways.proxylet.http.multipart;

import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads the parts of a multipart/form-data request body (RFC 2388), one after the other.
 */
public class MultipartParser {

  /**
   * @param maxSize the largest body accepted
   * @throws IOException if the body is larger, or the request is not multipart/form-data
   */
  public MultipartParser(HttpRequestFacade request, int maxSize) throws IOException {
    String type = request.getContentType();
    int b = (type == null) ? -1 : type.toLowerCase().indexOf("boundary=");
    if (type == null || !type.toLowerCase().startsWith("multipart/form-data") || b == -1)
      throw new IOException("not a multipart/form-data request: " + type);
    // Quotes are removed, or text after ';' is dropped: boundary="ab;c" gives ab;c, and
    // boundary=abc; x=1 gives abc.
    String boundary = type.substring(b + 9).trim();
    if (boundary.startsWith("\""))
      boundary = boundary.substring(1, boundary.indexOf('"', 1));
    else if (boundary.indexOf(';') != -1)
      boundary = boundary.substring(0, boundary.indexOf(';')).trim();
    body = request.getContent();
    if (body.length > maxSize)
      throw new IOException("body too large: " + body.length + " > " + maxSize);
    delimiter = ("--" + boundary).getBytes("ISO-8859-1");
    // Any preamble before the first delimiter is skipped.
    pos = indexOf(delimiter, 0);
    if (pos == -1)
      throw new IOException("no boundary in the body");
  }

  /**
   * Returns the next part, or null after the last one.
   */
  public Part readNextPart() throws IOException {
    pos += delimiter.length;
    if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-')
      return null; // the closing delimiter
    // Skips the rest of the delimiter line.
    pos = skipLine(pos);
    Vector headers = new Vector();
    String disposition = null, contentType = "text/plain";
    while (true) {
      // Header lines run until the first blank line. Each is trimmed, so CRLF and bare LF endings
      // both work.
      int end = skipLine(pos);
      String line = new String(body, pos, end - pos, "ISO-8859-1").trim();
      pos = end;
      if (line.length() == 0)
        break;
      headers.add(line);
      String lower = line.toLowerCase();
      if (lower.startsWith("content-disposition:"))
        disposition = line;
      else if (lower.startsWith("content-type:"))
        contentType = line.substring(13).trim();
    }
    int next = indexOf(delimiter, pos);
    if (next == -1)
      throw new IOException("unterminated part");
    // The line break before the next delimiter belongs to it, so a trailing CRLF or LF is cut from
    // the content.
    int end = next;
    if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
      end -= 2;
    else if (end >= 1 && body[end - 1] == '\n')
      end -= 1;
    byte[] content = new byte[end - pos];
    System.arraycopy(body, pos, content, 0, content.length);
    pos = next;
    String name = attribute(disposition, "name");
    String fileName = attribute(disposition, "filename");
    if (fileName == null)
      return new ParamPart(name, headers, contentType, content);
    // Keeps only what follows the last / or \, so C:\docs\a.txt gives a.txt.
    fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    return new FilePart(name, headers, contentType, fileName, content);
  }

  /**
   * Skips the first ;-separated piece, the disposition type, and removes one pair of surrounding
   * quotes from the value.
   */
  private static String attribute(String disposition, String name) {
    if (disposition == null)
      return null;
    String[] params = disposition.split(";");
    for (int i = 1; i < params.length; i++) {
      String p = params[i].trim();
      if (p.toLowerCase().startsWith(name + "=")) {
        String v = p.substring(name.length() + 1).trim();
        return (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) ? v.substring(1, v.length() - 1) : v;
      }
    }
    return null;
  }

  /**
   * Returns the index just past the next \n, or body.length when there is none.
   */
  private int skipLine(int from) {
    while (from < body.length && body[from] != '\n')
      from++;
    return Math.min(from + 1, body.length);
  }

  /**
   * Compares byte by byte; gives -1 when fewer than what.length bytes remain.
   */
  private int indexOf(byte[] what, int from) {
    for (int i = from; i <= body.length - what.length; i++) {
      int j = 0;
      while (j < what.length && body[i + j] == what[j])
        j++;
      if (j == what.length)
        return i;
    }
    return -1;
  }

  private final byte[] body;
  private final byte[] delimiter;
  private int pos;
}
