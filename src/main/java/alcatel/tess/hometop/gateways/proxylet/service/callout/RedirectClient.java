/*
 * Sends an HTTP request through one lazily created shared HttpClient and blocks the caller until
 * this handler's response or error callback wakes it. The shared client is created once under the
 * class lock, and each instance tracks its own done flag and error. An interrupt or a reported
 * error is rethrown to the caller of redirect.
 */
package alcatel.tess.hometop.gateways.proxylet.service.callout;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClient;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientHandler;

import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;

public class RedirectClient implements HttpClientHandler {

    private static HttpClient client;
    private static boolean initialized;

    private boolean done = false;
    private Throwable t = null;

    public static synchronized void init() {
        client = GWUtils.makeHttpClient("127.0.0.2", 2);
        initialized = true;
    }

    protected RedirectClient() {}

    protected void redirect(HttpRequest request) throws Throwable {
        synchronized (RedirectClient.class) {
            if (!initialized)
                init();
        }
        // This instance is the handler, so the callbacks below set done under its lock and call
        // notify.
        client.send(request, this, false);
        synchronized (this) {
            // The loop re-checks after each wakeup and ends on either completion or an error; an
            // interrupt is kept as the error and rethrown.
            while (!done && t == null) {
                try {
                    wait();
                } catch (InterruptedException ie) {
                    t = ie;
                }
            }
        }
        if (t != null)
            throw t;
    }

    public void handleHttpResponse(HttpResponse response) {
        synchronized (this) {
            done = true;
            notify();
        }
    }

    public void handleHttpError(HttpRequest request, Throwable t) {
        this.t = t;
        synchronized (this) {
            done = true;
            notify();
        }
    }
}
