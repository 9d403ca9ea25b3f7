/*
 * Command-line HTTP fetcher that reads a client property file, sets up logging, the thread pool
 * and the HTTP client from it, and can also load proxylets. It then sends the same request to one
 * URL a given number of times. The constructor does all the sending. Requests go one at a time:
 * after each send, the constructor blocks on this object's monitor until handleHttpResponse sets
 * fetched. An error reported through handleHttpError prints its stack trace and ends the process.
 */
package alcatel.tess.hometop.gateways.test;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClient;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientHandler;
import alcatel.tess.hometop.gateways.utils.CommandArgs;
import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpURL;

import java.io.File;
import java.io.InputStream;

public class TestGet
  implements HttpClientHandler 
{

  public static void main (String [] argv) 
    throws Exception
  {
    // The first list holds the options the usage text shows as required, the second holds the
    // optional ones, and the last argument is the usage text itself.
    CommandArgs args = new CommandArgs(argv,
                                       "-conf -url",
                                       "-method -container -contexts -count -ct -post -head",
                                       
                                       "java TestGet\n" +
                                       "\t-conf <http client property file>\n" +
                                       "\t-url <url>\n" + 
                                       "\t[-count <num of url fetches>]\n" +
                                       "\t[-method <http method>]\n" + 
                                       "\t[-ct <post content type>]\n" +
                                       "\t[-container <xml proxylet container file>]\n" +
                                       "\t[-contexts <xml proxylet contexts file>]\n" +
                                       "\t");
    
    Config config=new Config(args.getArg("-conf"));
    boolean withProxylets=false;
    GWUtils.initLogger(config,"loader");
    GWUtils.initThreadPool(config);
    GWUtils.initHttpClient(config);
    // Proxylets load only when both files are given. Their paths are stored as config properties
    // under the two keys that initProxylets is then told to read.
    if(args.getArg("-container")!=null&&args.getArg("-contexts")!=null) {
      config.setProperty("container", args.getArgFile("-container"));
      config.setProperty("contexts", args.getArgFile("-contexts"));
      GWUtils.initProxylets(config, "container", "contexts");
      withProxylets=true;
    }
    InputStream in = null;
    byte[] content = null;
    File fileContent = null;
    // Precedence is: an explicit -method, then -post, then -head, then GET. For example, passing
    // both -post and -head yields POST.
    String method = 
      args.getArg("-method") != null ? args.getArg("-method") :
      args.getArg("-post") != null ? "POST" : 
      args.getArg("-head") != null ? "HEAD" : "GET";

    String contentType = args.getArg("-ct", null);
    // A POST needs -ct, and its body is the binary content of the file named by -post.
    if (method.equals("POST")) {
      if (contentType == null) {
	System.err.println("missing -ct parameter");
	System.exit(1);
      }
      content = args.getArgBinFile("-post");
    }
    int count = args.getArgInt("-count", 1);
    HttpURL url = new HttpURL(args.getArg("-url"));

    // The constructor runs the whole fetch loop and ends the process itself.
    TestGet self = new TestGet(url, contentType, content, count, withProxylets, method);
  }
  
  /**
   * Handshake flag between the sending thread and the response callback, read and written only
   * while holding this object's monitor.
   */
  private boolean fetched;

  public TestGet(HttpURL url, String contentType, byte[] content, int count, boolean withProxylets, String method) 
  throws Exception
  {

     HttpClient httpClient =
      GWUtils.makeHttpClient("127.0.0.1", 1);

    // Each iteration builds a new request from the pool, sends it, and waits for its response
    // before the next one starts.
    for (int i = 0; i < count; i++) { 

      HttpRequest req = httpClient.makeHttpRequest(1);

      try {
	HttpRequestProlog prolog = req.getProlog();
	prolog.setURL(url);
	prolog.setMethod(method);

	// The content type and body are set only when content was loaded, which happens only for POST.
	if (content != null) {
	  req.getHeaders().setContentType(contentType);
	  req.getBody().setContent(content, false);
	}
	
	// Reset before sending, so the wait below waits for this request's response rather than seeing
	// the previous one's true value.
	fetched=false;
	httpClient.send(req, this, withProxylets);

	// Because fetched is set under the same monitor, a response that arrives before wait() starts
	// is not lost. The loop also absorbs wakeups that come while fetched is still false.
	synchronized(this) {
	  while (!fetched) 
	    wait();
	}
      }
      finally {
	// The request goes back to the client on every exit path, including an interrupted wait.
	httpClient.releaseHttpRequest(req);
      }
    }
    System.exit(1);
  } 
  

  /**
   * Called with the response to a send; the response content is ignored. Setting the flag and
   * calling notify wakes the constructor's wait loop.
   */
  public void handleHttpResponse(HttpResponse response) {
    synchronized (this) {
      fetched=true;
      notify();
    } 
  }

  /**
   * Any transport error aborts the whole run with status 1.
   */
  public void handleHttpError(HttpRequest request, Throwable t) {
    t.printStackTrace();
    System.exit(1);
  }

}
