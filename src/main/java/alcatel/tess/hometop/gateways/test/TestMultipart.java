/*
 * Parses a multipart/form-data body read from a file. The body is wrapped in a synthetic POST
 * request whose content type carries the boundary given on the command line. The arguments are the
 * config file, the body file, the boundary, and an optional declared content length.
 * MultipartParser returns the parts one by one. For each part the program prints its content type
 * and headers, then the text of a parameter part or the raw bytes of a file part.
 */
package alcatel.tess.hometop.gateways.test;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpMessageManager;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.proxylet.http.multipart.FilePart;
import alcatel.tess.hometop.gateways.proxylet.http.multipart.MultipartParser;
import alcatel.tess.hometop.gateways.proxylet.http.multipart.ParamPart;
import alcatel.tess.hometop.gateways.proxylet.http.multipart.Part;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpURL;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class TestMultipart 
{
  public static void main (String [] argv) throws Exception
  {
    String config = argv[0];
    String postf  = argv[1];
    GWUtils.initLogger(new Config(argv[0]),"test");
    HttpRequest req = HttpMessageManager
	    .makeRequest(new HttpSessionFacade("127.0.0.1"), 0);
    byte[] body = readBodyFromFile(postf);
    // The fourth argument overrides only the declared Content-Length, while the whole file is
    // always set as the body. For a 500-byte file with no fourth argument, the header says 500.
    int blen = argv.length > 3 ? Integer.parseInt(argv[3]) : body.length;
    req.getProlog().setURL(new HttpURL("http://server.example/pushServer"));
    req.getProlog().setMethod("POST");
    req.getHeaders().setHeader("host","localhost");
    req.getHeaders().setHeader("accept","image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, image/png, */*");
    req.getHeaders().setHeader("accept-charset","iso-8859-1,*,utf-8");
    // The boundary argument must match the delimiter lines inside the file, or no parts are found.
    req.getHeaders().setHeader("content-type", "multipart/form-data; boundary="+argv[2]);
    req.getHeaders().setHeader("content-length", String.valueOf(blen));
    req.getBody().setContent(body, 0, body.length, false);
    MultipartParser p  = new MultipartParser((HttpRequestFacade) req, 102400);
    Part part = null;
    int count = 0;
    // readNextPart returns null once the closing boundary or the end of the body is reached.
    while ((part = p.readNextPart()) != null) {
      ByteArrayOutputStream bufo = new ByteArrayOutputStream();
      System.out.println("part content type:"+part.getContentType());
      Vector headers = part.getHeaders();
      // Each header line is followed by an extra blank line.
      for (int i = 0; i < headers.size(); i++) {
        System.out.println((String)headers.get(i));
        System.out.println();
      }
      String name = part.getName();
      // Parameter values are turned into text with the platform charset, and file contents are
      // written to stdout as raw bytes. Other parts show only their headers.
      if (part.isParam()) {
        ParamPart p2 = (ParamPart)part;
        System.out.println(new String(p2.getValue()));
      }
      else if (part.isFile()) {
        FilePart p2 = (FilePart)part;
        String fileName = p2.getFileName();
        p2.writeTo(System.out);
      }
    }
  }
  
  /**
   * Copies the file one byte at a time into memory and returns it whole. The finally block closes
   * both streams even when a read fails.
   */
  static byte[] readBodyFromFile (String file) throws IOException
  {
    FileInputStream in = new FileInputStream(file);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      int b;
      while ((b = in.read()) != -1)
        out.write(b);
    }
    finally {
      out.close();
      in.close();
    }
    return out.toByteArray();
  }

}
