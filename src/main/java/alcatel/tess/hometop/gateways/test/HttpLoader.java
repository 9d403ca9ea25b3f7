/*
 * Load generator that keeps a fixed number of HTTP clients busy until a shared count of completed
 * exchanges reaches the fetch target. The constructor parses options, sets up logging, the thread
 * pool, the HTTP client layer and, optionally, a proxylet container. It then starts each Client on
 * the next URL and waits on its own monitor. Every response or error goes through fetchMore, which
 * decides whether that client fetches the next round-robin URL or closes and reports through
 * stopClient. When the last client stops, the constructor wakes, flushes traces and exits the JVM.
 */
package alcatel.tess.hometop.gateways.test;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClient;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientHandler;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.Constants;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpURL;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This tool is used to load http servers for performance tests, by issuing many
 * requests. It can be used with a proxylet container
 */
public class HttpLoader
{

  private int nRecept;
  private int nReceptSinceLastLog;
  private long lastLog;
  private int nFetches;
  private int nClients;
  private boolean runProxylets;
  private long startOfTest;

  public static void main (String[]args)
    throws Exception
  {
    // no args provided: print usage
    if (args.length == 0)
      {
        System.out.println ("usage: java " + HttpLoader.class.getName () + Constants.LINE_SEPARATOR + 
                            "\t -conf <Config file whose properies are loaded>\n" +
                            "\t -client <client count> " +
                            "-fetches <fetch count>\n" +
                            "\t [-container <proxylet container xml file>]\n" +
                            "\t <url1 url2 ...>");
        System.out.println (Constants.LINE_SEPARATOR);
        System.out.println ("logs are by default stored under /tmp/load");
        System.out.println (Constants.LINE_SEPARATOR);
        System.out.println ("example: java " + HttpLoader.class.getName () + 
        		"java -Djava.ext.dirs=/opt/ALCHTS/resource:/opt/ALCHTS/lib " +
        		"alcatel/tess/hometop/gateways/test/HttpLoader " + Constants.LINE_SEPARATOR
        		+ "  -conf /opt/ALCHTS/resource/gwutils/alcatel/tess/hometop/gateways/test/HttpClient.properties " + Constants.LINE_SEPARATOR
        		+ "  -client 1 -fetches 1 " + Constants.LINE_SEPARATOR
        		+ "  -container /opt/ALCHTS/resource/gwutils/alcatel/tess/hometop/gateways/test/TestContainer.xml " + Constants.LINE_SEPARATOR
        		+ "  -contexts /opt/ALCHTS/resource/gwutils/alcatel/tess/hometop/gateways/test/TestContexts.xml "
        		+ Constants.LINE_SEPARATOR + "  http://server.example:8080/snoop.jsp");
        System.exit (1);
      }
    new HttpLoader (args);
  }

  public HttpLoader (String[]args)
    throws Exception
  {
    Config conf = null;
    String container = null;
    String contexts = null;
    int i = 0;
    // Options are read until the first argument that is not one of them; that argument and all
    // after it are URLs, and i keeps that position for the copy below.
    for (; i < args.length; i++)
      {
        if (args[i].equals ("-conf"))
          conf = new Config (args[++i]);
        else if (args[i].equals ("-container"))
          container = args[++i];
        else if (args[i].equals ("-contexts"))
          contexts = args[++i];
        else if (args[i].equals ("-client"))
          nClients = Integer.parseInt (args[++i]);
        else if (args[i].equals ("-fetches"))
          nFetches = Integer.parseInt (args[++i]);
        else
          break;
      }
    if (conf == null)
      throw new RuntimeException ("missing -conf param");
    // Logging, the thread pool and the HTTP client layer are set up before any Client calls
    // GWUtils.makeHttpClient.
    GWUtils.initLogger (conf, "loader");
    GWUtils.initThreadPool (conf);
    GWUtils.initHttpClient (conf);

    // load proxylet files if necessary
    if (container != null)
      {
        if (contexts == null)
          throw new RuntimeException ("missing -contexts param");
        // Both files are stored in the config as plain text under the property names handed to
        // initProxylets; runProxylets is then passed to every send.
        conf.setProperty ("container", loadFile (container));
        conf.setProperty ("contexts", loadFile (contexts));
        runProxylets = true;
        GWUtils.initProxylets (conf, "container", "contexts");
      }

    urls = new HttpURL[args.length - i];
    for (int j = 0; i < args.length; j++, i++)
      urls[j] = new HttpURL (args[i]);
    Client[]clients = new Client[nClients];
    startOfTest = System.currentTimeMillis ();
    for (int j = 0; j < nClients; j++)
      {
        clients[j] = new Client ("client" + j);
        clients[j].fetch (getNextUrl ());
      }
    synchronized (this)
    {
      // Waits in a loop, so a wake-up only ends the test once every client has called stopClient;
      // with nClients at 0 the wait is skipped.
      while (nClients > 0)
        wait ();
    }
    System.out.println ("exiting ...");
    Traces.flush ();
    System.exit (1);
  }

  /**
   * Counts one exchange across all clients and returns true while the total is below nFetches.
   * Each client already has one request in flight, so with 5 fetches and 2 clients, receptions 1
   * to 4 each start a new request, reception 5 stops one client, and a sixth stops the other.
   */
  boolean fetchMore ()
  {
    long now = System.currentTimeMillis ();
    synchronized (this)
    {
      nRecept++;
      nReceptSinceLastLog++;
      // lastLog starts at 0, so the first reception prints at once; after that the count is
      // printed at most once per 10 seconds, and only when a reception arrives.
      if ((now - lastLog) / 1000 >= 10)
      {
        System.out.println ("Messages/10 Secs=" + nReceptSinceLastLog);      
        lastLog = now;
        nReceptSinceLastLog = 0;
      }
      if (nRecept >= nFetches)
        return false;
      else
      {
        return true;        
      }
    }
  }

  /**
   * Hands out URLs in turn across all clients; with three URLs the indexes go 0, 1, 2, 0, and so
   * on.
   */
  synchronized HttpURL getNextUrl ()
  {
    if (currUrl >= urls.length)
      currUrl = 0;
    return urls[currUrl++];
  }

  /**
   * Runs on the same monitor the constructor waits on, so the decrement and the wake-up cannot
   * slip between its check and its wait.
   */
  synchronized void stopClient (Client client)
  {
    nClients--;
    notify ();
  }

  private class Client
    implements HttpClientHandler
  {

    Client (String name)
    {
      client = GWUtils.makeHttpClient (name, System.identityHashCode (this));
    }

    public void fetch (HttpURL url)
      throws InterruptedException
    {
      hreq = client.makeHttpRequest (hashCode ());
      hreq.getProlog ().setURL (url);
      hreq.getHeaders ().setHeader ("Accept", DEF_ACCEPT);
      hreq.getHeaders ().setHeader ("Connection", "Keep-Alive");
      // The outcome comes back through handleHttpResponse or handleHttpError of this Client.
      client.send (hreq, this, runProxylets);
    }

    public void handleHttpError (HttpRequest req, Throwable e)
    {
      System.out.println("handleHttpError: Got http error: " + e.toString());
      e.printStackTrace();
      try
      {
        // An error counts toward the fetch target like a response; the failed request is released
        // only when one is given.
        if (fetchMore ())
        {
          if (req != null)
            client.releaseHttpRequest (req);
          fetch (getNextUrl ());
        }
        else
        {
          GWUtils.closeHttpClient (client, true);
          stopClient (this);
        }
      }
      catch (Throwable t)
      {
        System.out.println("handleHttpError: Got fatal error");
        t.printStackTrace ();
        System.exit (1);
      }
    }

    public void handleHttpResponse (HttpResponse resp)
    {
      try
      {
        // Non-200 responses are reported on stderr but are still counted and followed by the next
        // fetch.
        if (resp.getProlog ().getStatus () != 200)
        {
          System.err.println ("response status=" + resp.getProlog ().getStatus () + " for request=" + resp.getRequest ().getProlog ().getURL ());
        }
        if (fetchMore ())
        {
          client.releaseHttpRequest (resp.getRequest ());
          fetch (getNextUrl ());
        }
        else
        {
          GWUtils.closeHttpClient (client, true);
          stopClient (this);
        }
      }
      catch (Throwable e)
      {
        System.out.println("handleHttpResponse: Got error");
        e.printStackTrace ();
        System.exit (1);
      }

    }

    HttpClient client;
    HttpRequest hreq;

  }

  /**
   * Returns the file's lines joined with the platform line separator, one added after each line
   * including the last; closing the reader also closes the file stream.
   */
  private static String loadFile (String path) throws IOException {
    Object obj = null;
    FileInputStream fis = new FileInputStream (path);
    BufferedReader rdr = new BufferedReader( new InputStreamReader (fis));
    try {
    String strLine;
    StringBuffer buff = new StringBuffer ();
    while ((strLine = rdr.readLine()) != null) {
      buff.append (strLine);
      buff.append(Constants.LINE_SEPARATOR);
    }
    return buff.toString ();
    } finally {
      rdr.close ();
    }
  }
  
  private long sleepTime = 500;
  private int currUrl;
  private HttpURL[]urls;
  private static String DEF_ACCEPT = "text/plain,text/html,text/vnd.wap.wml,text/vnd.wap.wmlscript,image/vnd.wap.wbmp,image/bmp";
  private static final String CLID = "0100000000";
  private static final String CLIP = "203.0.113.47";
}
