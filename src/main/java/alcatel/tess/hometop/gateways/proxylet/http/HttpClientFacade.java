/*
 * Turns an asynchronous, callback-based HttpClient into a blocking request/response API. A request
 * is built lazily by the first setHeader or do* call and sent through the per-session client, or
 * else the static client that init() must create first. When multiThreaded is set, run() waits on
 * this object until handleHttpResponse or handleHttpError notifies it. It follows up to
 * REDIRECT_MAX 302 redirects and copies status, reason, headers, cookies and body into fields that
 * the getters read. The request is then released, and a copy is kept when mobile tracing is
 * requested.
 */
package alcatel.tess.hometop.gateways.proxylet.http;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.service.client.PxletClientLicenseMgr;
import alcatel.tess.hometop.gateways.proxylet.service.client.multiplex.MuxClient;
import alcatel.tess.hometop.gateways.proxylet.service.client.standard.StandardClient;
import alcatel.tess.hometop.gateways.utils.ByteBuffer;
import alcatel.tess.hometop.gateways.utils.StringCaseHashtable;

import com.caltarex.licensemgr.interfaces.NoValidLicenseException;
import com.caltarex.proxylet.event.ProxyletEventListener;
import com.caltarex.proxylet.http.HttpCookie;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpURL;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class implements the com.caltarex.proxylet.http.HttpClient interface. It acts as a facade to
 * give the system the possibility to use Mux or StandardClient.
 */
public class HttpClientFacade implements com.caltarex.proxylet.http.HttpClient, HttpClientHandler {
	/**
	 * Shared by every instance and advanced only through the synchronized getCounter, so
	 * concurrent instances get distinct request ids.
	 */
	private static int counter = 0;
	/**
	 * Used by every instance that has no session client; it stays null until init() runs.
	 */
	private static HttpClient client;
	private HttpClient sessionClient;
	public static boolean multiThreaded = true;
	/**
	 * Built lazily by initRequest and set to null at the end of each run, so headers set after a
	 * send apply only to the next request.
	 */
	private HttpRequest req;
        /**
         * Set only when a finished request carried the tracing header, and kept until a later
         * traced run replaces it.
         */
        private HttpRequestFacade useMobileTracingReq;
	private HttpURL url;
	/**
	 * Error from handleHttpError, cleared by reset before each send attempt.
	 */
	private Throwable t;
	private byte[] body;
	private Hashtable headers;
	private String reason;
	private int status;
	/**
	 * Set by the callbacks so run() skips waiting if the reply came before it reached wait().
	 */
	private boolean done = false;
        // 1 selects HTTP/1.1, anything else HTTP/1.0
        private int httpProtocol = 0;
        /** Component identifier used for licence checks. */
        private String componantId = null;

	/**
	 * Must run before any request is sent, since instances without a session id use this static
	 * client. A client that sends on another thread (a MuxClient, a multi-threaded StandardClient)
	 * makes run() wait for the callback.
	 */
	public static void init() {
		client = GWUtils.makeHttpClient("127.0.0.1", 1);
		// Must follow the assignment above, because isMuxClient tests the static client.
		multiThreaded = isMuxClient() || StandardClient.multiThread;
	}

	/**
	 * Builds a HttpClient with not null URL String (i.e. the namespace).
	 * 
	 * @param namespace
	 *            a non null namespace string.
	 */

	public HttpClientFacade(String namespace) throws MalformedURLException {
		url = new HttpURL(namespace);
	}

	/**
         * Builds a HttpClient with not null URL String (i.e. the namespace) and
         * licence info.
         *
         * @param namespace
         *            a non null namespace string.
         * @param componantId
         *            - component identifier. i.e. "HTTPCLient"
         */
        public HttpClientFacade(String namespace,String componantId) throws MalformedURLException,Exception{
        	// The namespace is parsed before the null check, so a malformed URL is reported before
        	// a missing componantId.
        	url = new HttpURL(namespace);
		if (componantId == null) {
			throw new Exception(
					"Error, componantId cannot be null in HttpClient constructor");
		}
		this.componantId = componantId;
			try {
				// The licence is checked once here and once more on every send in run(); the
				// licence exception is rethrown as a plain Exception carrying its message.
				PxletClientLicenseMgr.maySendRequest(this.componantId);
			} catch (NoValidLicenseException e) {
				throw new Exception(e.getMessage());
			}
   }

	private void initRequest() {

		if (req == null) {
			// The protocol and the default headers are fixed here, so setProtocol called after
			// setHeader does not change the request already built.
			req = getInternalClient().makeHttpRequest(getCounter());
			req.getProlog().setURL(url);
                        if(this.httpProtocol == 1)
                            req.getProlog().setProtocol("HTTP/1.1");
                        else
                            req.getProlog().setProtocol("HTTP/1.0");
			// Set before any user header, so a later setHeader("Connection", ...) replaces it.
			req.getHeaders().setHeader("Connection", "Close");
		}
	}

	private void reset() {
		t = null;
		done = false;
	}

	static public boolean isStandardClient() {
		return client instanceof StandardClient;
	}

	static public boolean isMuxClient() {
		return client instanceof MuxClient;
	}

        /**
         * Each client session will map to one real HTTP Client with its own connection and requests.
         * This method allows to set the session ID.
         * @param sid - the client session ID
         */
        public void setSessionId(int sid){
            // The previous session client is closed first, so each instance holds at most one
            // session client.
            if (sessionClient!=null) sessionClient.close(false);
            sessionClient = GWUtils.makeHttpClient("127.0.0.1", sid);
        }
	public void close(){
            // Only the session client is closed; the shared static client is left open.
            if (sessionClient==null) return;
            sessionClient.close(false);
            sessionClient=null;
        }
	private HttpClient getInternalClient(){
	    return (sessionClient==null) ? client : sessionClient;
	}

	public void setHeader(String name, String value) {
		initRequest();
		req.getHeaders().setHeader(name, value);
	}

	public HttpURL getURL() {
		return url;
	}

	public int doGET() throws java.io.IOException {
		initRequest();
		req.getProlog().setMethod("GET");
		run();
		return status;
	}

        public int doOPTIONS() throws java.io.IOException {
            initRequest();
            req.getProlog().setMethod("OPTIONS");
            run();
            return status;
        }

	public int doPOST(String contentType, byte[] content)
			throws java.io.IOException {
		// Builds the POST without sending it; doPOST then sends it through run().
		initTestRequst(contentType, content);
		run();
		return status;
	}

        public void initTestRequst(String contentType, byte[] content){
            initRequest();

		/*
		 * http RFC asks for the Contetn-Length header to be set even
		 * if its value is 0
		 */
		if (content == null) {
			// A null body becomes an empty array, so Content-Length is sent as "0".
			content = new byte[0];
		}

		req.getProlog().setMethod("POST");
		req.getHeaders().setHeader("Content-Type", contentType);
		req.getHeaders().setHeader("Content-Length",
				String.valueOf(content.length));
		req.getBody().setContent(content, true);
        }

	private void run() throws java.io.IOException {
		int rc = 0;
		try {
			// Reported once per run, not once per redirect.
			if (componantId != null) {
				PxletClientLicenseMgr.sendRequest(componantId);
			}

			// rc counts redirects followed, so there are at most REDIRECT_MAX + 1 sends; after 5
			// redirects the sixth response is returned even if it is a 302.
			while (rc <= REDIRECT_MAX) {
				// Clears the error and done flag left by the previous attempt, so a stale callback
				// result is not read.
				reset();

				getInternalClient().send(req, this, false);

				// Now work internally in a synchronous way
				if (multiThreaded) {
					// Checking done and waiting under the same monitor that the callbacks use
					// means a reply arriving before wait() is not missed.
					synchronized (this) {
						if (!done)
							try {
								wait();
							} catch (InterruptedException ie) {
								// An interrupt is handled like a send error and ends in an
								// IOException.
								t = ie;
							}
					}
				}
				if (t != null) {
					// Results are cleared so the getters do not return data from an earlier call
					// after a failure.
					status = -1;
					reason = null;
					headers = null;
					body = null;
					throw new java.io.IOException(t.toString());
				}

				HttpResponse res = req.getResponse();
				status = res.getProlog().getStatus();
				reason = res.getProlog().getReason();

				// The redirect is followed only for a 302 with a Location header; a missing or
				// malformed Location ends redirecting and this 302 response is returned.
				if (status == 302 && rc < REDIRECT_MAX) {
					try {
						String uri = res.getHeaders().getHeader("Location");
						// if no location uri : stop
						if (uri != null) {
							// excecute the redirection
							req.getProlog().getURL().setValue(uri);

							// clean headers and content
							res.getHeaders().removeHeaders();
							// The response object is reused for the next attempt, so its old
							// headers and body are cleared first.
							res.getBody().clearContent();
							rc++;
							continue;
						}
					} catch (MalformedURLException me) {
					}
				}

				HttpHeaders hdrs = res.getHeaders();
				headers = new Hashtable();
				Enumeration e = hdrs.getHeaderNames();
				String key = null;
				while (e.hasMoreElements()) {
					key = (String) e.nextElement();
					headers.put(key, hdrs.getHeader(key));
				}
				// Cookies are stored as a String[] under "Set-Cookie", replacing any plain header
				// value stored under that name above.
				ArrayList cookies = null;
				e = hdrs.getCookies();
				while (e.hasMoreElements()) {
					if (cookies == null)
						cookies = new ArrayList();
					cookies.add(CookieParser.toString((HttpCookie) e.nextElement()));
				}
				if (cookies != null) {
					String[] value = new String[cookies.size()];
					for (int i = 0; i < value.length; i++)
						value[i] = (String) cookies.get(i);
					headers.put("Set-Cookie", value);
				}
				body = res.getBody().getContent();
				return;
			}
		} finally {
                    
                   // Runs on success and on failure; the copy must be taken before req is released
                   // and set to null.
                   if (req instanceof HttpRequestFacade){
                      // The header value is matched case-insensitively against "true".
                      String mobileTracing=req.getHeaders().getHeader("Sing-IS-MobileTracing");
                      if(mobileTracing!=null && mobileTracing.equalsIgnoreCase("true")){                           
                        cloneRequestObj((HttpRequestFacade)req);
                       }
                   }
			// The next call to initRequest builds a fresh request.
			getInternalClient().releaseHttpRequest(req);
			req = null;
		}

	}

        // Cloning request object in case of Mobile tracing is enabled.

       private void  cloneRequestObj(HttpRequestFacade req){

            // Any exception is swallowed, and useMobileTracingReq may then be left only partly
            // filled.
            try{
                useMobileTracingReq= new HttpRequestFacade();
                useMobileTracingReq.hdrs=(StringCaseHashtable) req.hdrs.clone();
                // Vector and ArrayList clones are shallow, so their elements are shared with the
                // released request.
                useMobileTracingReq.cookies=(Vector) req.cookies.clone();
                useMobileTracingReq.attrs=(alcatel.tess.hometop.gateways.utils.Hashtable) req.attrs.clone();
                useMobileTracingReq.protocol=req.protocol;
                useMobileTracingReq.session=req.session;
                useMobileTracingReq.chunked=req.chunked;
                // The listener array is copied, so the copy does not share the original array
                // object.
                useMobileTracingReq.eventListeners=new ProxyletEventListener[req.eventListeners.length];
                System.arraycopy(req.eventListeners, 0, useMobileTracingReq.eventListeners, 0, req.eventListeners.length);
                useMobileTracingReq.proxylets=(ArrayList) req.proxylets.clone();
                useMobileTracingReq.proxyletState=req.proxyletState;
                // memebers specific to Request

                useMobileTracingReq.setMethod(req.getMethod());
                useMobileTracingReq.usingProxy(req.isUsingProxy());
                useMobileTracingReq.setId(req.getId());
                useMobileTracingReq.setURL((HttpURL) req.getURL().clone());
                useMobileTracingReq.setNextHop(req.getNextHop());
                useMobileTracingReq.setRefCount(req.getRefCount());
                useMobileTracingReq.setProxyMode(req.getProxyMode());
                useMobileTracingReq.setContent((ByteBuffer)req.getContentByteBuffer().clone());


                // This will clone the response
                HttpResponseFacade responseCopy= new HttpResponseFacade();
                HttpResponseFacade res=(HttpResponseFacade)req.getResponse();
                responseCopy.hdrs=(StringCaseHashtable) res.hdrs.clone();
                responseCopy.cookies=(Vector) res.cookies.clone();
                responseCopy.attrs=(alcatel.tess.hometop.gateways.utils.Hashtable) res.attrs.clone();
                responseCopy.protocol=res.protocol;
                responseCopy.session=res.session;
                responseCopy.chunked=res.chunked;
                responseCopy.eventListeners=new ProxyletEventListener[res.eventListeners.length];
                System.arraycopy(res.eventListeners, 0, responseCopy.eventListeners, 0, res.eventListeners.length);
                responseCopy.proxylets=(ArrayList) res.proxylets.clone();
                responseCopy.proxyletState=res.proxyletState;
                // members specific to Response

                responseCopy.setStatus(res.getStatus());
                responseCopy.setReason(res.getReason());
                // Links the copied response back to the copied request, so getHttpResponse reaches
                // it through getHttpRequest's object.
                responseCopy.setRequest(useMobileTracingReq);
                responseCopy.setcontent((ByteBuffer)res.getContentByteBuffer().clone());


                useMobileTracingReq.setResponse(responseCopy);


            }catch(Exception ex){}
       }


             // Method to get the request object for Mobile tracing.
       public HttpRequest getHttpRequest(){
            // Null until a traced run has completed.
            return useMobileTracingReq;
       }

     public HttpResponse getHttpResponse(){
         HttpResponse res=null;
         if(useMobileTracingReq!=null)
             res=useMobileTracingReq.getResponse();
         return res;
     }

	/**
	 * Wraps to 1 on reaching Integer.MAX_VALUE, so ids stay positive: ..., MAX_VALUE - 1, then 1.
	 */
	private static synchronized int getCounter() {
		counter++;
		if (counter == Integer.MAX_VALUE)
			counter = 1;
		return counter;
	}

	public void handleHttpResponse(HttpResponse res) {
		// When multiThreaded is false, run() does not wait and reads the response from req as soon
		// as send returns.
		if (multiThreaded) {
                    synchronized (this) {
				done = true;
				notify();
                    }
                 }
	}

	public void handleHttpError(HttpRequest req, Throwable t) {
		// Stored before notifying, so run() sees the error when it wakes up.
		this.t = t;
		if (multiThreaded) {
                    synchronized (this) {
				done = true;
				notify();
                    }
                }
	}

	/**
	 * The getters return the outcome of the last run: null fields and status -1 after an
	 * IOException.
	 */
	public byte[] getResponse() {
		return body;
	}

	public java.util.Hashtable getHeaders() {
		return headers;
	}

	public java.lang.String getReason() {
		return reason;
	}

	public int getStatus() {
		return status;
	}

	public static final int REDIRECT_MAX = 5;

        public void setProtocol(int prot){
            // A value of 1 selects HTTP/1.1 and any other value HTTP/1.0; it is applied when the
            // next request is built.
            this.httpProtocol = prot;
        }

        public void setConnectTimeout(int timeout)
        {
        }

        public void setReadTimeout(int timeout)
        {
        }
}
