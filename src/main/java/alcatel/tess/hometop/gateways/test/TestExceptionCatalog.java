/*
 * Wraps an IOException in a GWExceptionCatalog built from a catalog key, message arguments and
 * status 503, then prints its stack trace and its HTTP error string.
 */
package alcatel.tess.hometop.gateways.test;

import alcatel.tess.hometop.gateways.utils.GWExceptionCatalog;

import java.io.IOException;
import java.util.Date;

public class TestExceptionCatalog {

  public static void main(String[] args) {
    try {
      try {
        throw new IOException("socket error");        
      } catch (IOException e) {
        throw new GWExceptionCatalog("http.connectErrorException", new Object[]{new Date(), "server.example", "8080"}, e, 503);
      }
    } catch (GWExceptionCatalog e) {
      e.printStackTrace();
      System.out.println();
      System.out.println ("http error = " + e.getHttpErrorString()); 
    }
  }

}
