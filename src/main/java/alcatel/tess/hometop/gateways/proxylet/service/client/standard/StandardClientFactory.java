/*
 * Keeps the HTTP client settings in static fields and in JVM system and security properties, and
 * tracks the live clients by session. init pushes every httpClient key through propertyChanged
 * once and then registers for later changes under the same prefix, so startup and runtime updates
 * take the same path. makeClient, closeClient and invalidateSession share the clients map, each
 * touching it only under its lock. The static settings are shared by every instance of the
 * factory.
 */
package alcatel.tess.hometop.gateways.proxylet.service.client.standard;

import alcatel.tess.hometop.gateways.proxylet.http.HttpClient;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientFactory;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.utils.Coder;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;
import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.http.HttpSession;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Provider;
import java.security.Security;
import java.util.StringTokenizer;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StandardClientFactory implements HttpClientFactory, ConfigListener {
  public static final String CNF_HTTP_MAXKEEPALIVE = "system.httpClient.maxKeepAlive";
  public static final String CNF_HTTP_MAXREQTIMEOUT = "system.httpClient.maxReqTimeout";
  public static final String CNF_HTTP_PROXYHOST = "system.httpClient.proxyHost";
  public static final String CNF_HTTP_PROXYPORT = "system.httpClient.proxyPort";
  public static final String CNF_HTTP_NONPROXYHOSTS = "system.httpClient.nonProxyHosts";
  public static final String CNF_HTTP_PROXYAUTH = "system.httpClient.proxyAuth";
  public static final String CNF_HTTPS_MAXCACHESIZE = "system.httpClient.sslMxCacheSize";
  public static final String CNF_HTTPS_SSLPROTOCOL = "system.httpClient.sslProtocol";
  public static final String CNF_HTTPS_SSLPROVIDER = "system.httpClient.sslProvider";
  public static final String CNF_HTTPS_AUTHPROVIDER = "system.httpClient.sslAuthProv";
  public static final String CNF_HTTPS_TRUSTUNKNOWNCERT = "system.httpClient.trustUnknCert";
  
  /**
   * -1 means no proxy port is configured and mirrors whether http.proxyPort is set.
   */
  static int proxyPort = -1;
  static Pattern dontProxy;
  static InetAddress proxyAddr;
  static String proxyAuth;
  static Provider authProvider;
  static int maxKeepAlive;
  static int maxReqTimeout;
  static boolean trustUnknownCert;
  
  @Override
  public void init(Config config) throws ConfigException {
    // The order matters: the auth provider key comes before trustUnknCert, whose branch acts only
    // when authProvider is already loaded.
    propertyChanged(config, new String[] {CNF_HTTP_MAXKEEPALIVE, CNF_HTTP_MAXREQTIMEOUT, CNF_HTTP_PROXYHOST, CNF_HTTP_PROXYPORT,
                                          CNF_HTTP_NONPROXYHOSTS, CNF_HTTP_PROXYAUTH, CNF_HTTPS_MAXCACHESIZE, CNF_HTTPS_SSLPROTOCOL,
                                          CNF_HTTPS_SSLPROVIDER, CNF_HTTPS_AUTHPROVIDER, CNF_HTTPS_TRUSTUNKNOWNCERT});
    config.registerListener(this, "system.httpClient.*");
  }
  
  @Override
  public void setProxyAddress(String address, String[] names, int[] ports) {
  }
  
  @Override
  public void destroy() {
  }
  
  @Override
  public void propertyChanged(Config config, String[] props) throws ConfigException {
    for (int i = 0; i < props.length; i++) {
      // proxy credentials are kept out of the log
      String value = props[i].equalsIgnoreCase(CNF_HTTP_PROXYAUTH) ? "***" : config.getString(props[i], null);
      Traces.def.logDebug("loading property: " + props[i] + " [" + value + "]");
      if (props[i].equalsIgnoreCase(CNF_HTTP_MAXKEEPALIVE)) {
        // Seconds become milliseconds, e.g. 30 gives 30000. The first keep-alive setting creates
        // and starts the shared cleaner under the class lock; a later change interrupts the
        // running cleaner instead of starting another.
        maxKeepAlive = config.getInt(CNF_HTTP_MAXKEEPALIVE) * 1000;
        synchronized (StandardClientFactory.class) {
          if (cleaner != null) {
            cleaner.interrupt();
          } else {
            cleaner = new HttpConnection.Cleaner();
            cleaner.start();
          }
        }
      } else if (props[i].equalsIgnoreCase(CNF_HTTP_MAXREQTIMEOUT)) {
        maxReqTimeout = config.getInt(CNF_HTTP_MAXREQTIMEOUT) * 1000;
      } else if (props[i].equalsIgnoreCase(CNF_HTTP_PROXYHOST)) {
        String hostname = config.getString(CNF_HTTP_PROXYHOST, null);
        if (hostname != null) {
          try {
            // Resolving at load time reports an unknown proxy name as a ConfigException while the
            // configuration is read.
            proxyAddr = InetAddress.getByName(hostname);
          } catch (UnknownHostException exc) {
            throw new ConfigException(config.getName(), CNF_HTTP_PROXYHOST, "unknown proxy host: " + hostname, exc);
          }
          System.setProperty("http.proxyHost", hostname);
        } else {
          // Clearing the key also drops the JVM-wide property so the field and http.proxyHost stay
          // in step.
          proxyAddr = null;
          System.getProperties().remove("http.proxyHost");
        }
      } else if (props[i].equalsIgnoreCase(CNF_HTTP_PROXYPORT)) {
        proxyPort = config.getInt(CNF_HTTP_PROXYPORT, -1);
        if (proxyPort != -1) {
          System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        } else {
          System.getProperties().remove("http.proxyPort");
        }
      } else if (props[i].equalsIgnoreCase(CNF_HTTP_NONPROXYHOSTS)) {
        String hostnames = config.getString(CNF_HTTP_NONPROXYHOSTS, null);
        if (hostnames != null) {
          System.setProperty("http.nonProxyHosts", hostnames);
          // "(?!)" never matches, so it seeds the alternation: each trimmed, lowercased token
          // between | signs is appended as a quoted literal with every * turned into .*, e.g.
          // "*.local" adds \Q\E.*\Q.local\E, matching any name ending in .local.
          dontProxy = Pattern.compile("(?!)");
          StringTokenizer st = new StringTokenizer(hostnames, "|");
          while (st.hasMoreTokens()) {
            String currentPattern = st.nextToken().toLowerCase().trim();
            try {
              dontProxy = Pattern.compile(dontProxy.pattern() + "|" + ("\\Q" + currentPattern + "\\E").replace("*", "\\E.*\\Q"));
            } catch (PatternSyntaxException exc) {
              dontProxy = null;
              // A bad pattern leaves dontProxy null and is raised as IllegalArgumentException, not
              // ConfigException.
              throw new IllegalArgumentException("Http: invalid values for nonProxyHosts (" + hostnames + ")");
            }
          }
        } else {
          dontProxy = null;
          System.getProperties().remove("http.nonProxyHosts");
        }
      } else if (props[i].equalsIgnoreCase(CNF_HTTP_PROXYAUTH)) {
        proxyAuth = config.getString(CNF_HTTP_PROXYAUTH, null);
        if (proxyAuth != null) {
          // Stored in ready header form, "Basic " followed by the Coder.uuencode output of the
          // configured value, and mirrored into http.proxyAuth.
          proxyAuth = "Basic " + Coder.uuencode(proxyAuth);
          System.setProperty("http.proxyAuth", proxyAuth);
        } else {
          System.getProperties().remove("http.proxyAuth");
          proxyAuth = null;
        }
      } else if (props[i].equalsIgnoreCase(CNF_HTTPS_MAXCACHESIZE)) {
        int size = config.getInt(CNF_HTTPS_MAXCACHESIZE, -1);
        // -1 means unset; removing the key later does not clear a size set earlier.
        if (size != -1) {
          System.setProperty("javax.net.ssl.sessionCacheSize", String.valueOf(size));
        }
      } else if (props[i].equalsIgnoreCase(CNF_HTTPS_SSLPROTOCOL)) {
        String list = config.getString(CNF_HTTPS_SSLPROTOCOL, null);
        if (list != null) {
          System.setProperty("java.protocol.handler.pkgs", list);
        }
      } else if (props[i].equalsIgnoreCase(CNF_HTTPS_SSLPROVIDER)) {
        String provider = config.getString(CNF_HTTPS_SSLPROVIDER, null);
        if (provider != null) {
          // The configured class is loaded as a Provider through Config.getClass and appended to
          // the JVM-wide provider list.
          Security.addProvider((Provider) config.getClass(CNF_HTTPS_SSLPROVIDER, null, false));
        }
      } else if (props[i].equalsIgnoreCase(CNF_HTTPS_AUTHPROVIDER)) {
        String provider = config.getString(CNF_HTTPS_AUTHPROVIDER, null);
        if (provider != null) {
          // Only stored here; the trustUnknCert branch installs it.
          authProvider = (Provider) config.getClass(CNF_HTTPS_AUTHPROVIDER, null, false);
        }
      } else if (props[i].equalsIgnoreCase(CNF_HTTPS_TRUSTUNKNOWNCERT)) {
        // Needs both the flag and a loaded auth provider; the provider is then installed and
        // "CALTAREX" becomes the default TrustManagerFactory algorithm. This branch only ever sets
        // trustUnknownCert to true.
        if (config.getBoolean(CNF_HTTPS_TRUSTUNKNOWNCERT, false) && authProvider != null) {
          Security.addProvider(authProvider);
          Security.setProperty("ssl.TrustManagerFactory.algorithm", "CALTAREX");
          trustUnknownCert = true;
        }
      }
    }
  }
  
  @Override
  public HttpClient makeClient(String key, int sessionId) {
    // The client's session is a HttpSessionFacade; it takes the caller's session id and becomes
    // the client's key in clients.
    StandardClient client = new StandardClient(key);
    ((HttpSessionFacade) client.getSession()).setId(sessionId);
    synchronized (clients) {
      clients.put(client.getSession(), client);
    }
    return client;
  }
  
  @Override
  public void closeClient(HttpClient client, boolean force) {
    synchronized (clients) {
      // Looks up by the client's current session, which invalidateSession may have replaced; the
      // close runs outside the lock.
      clients.remove(client.getSession());
    }
    client.close(force);
  }
  
  @Override
  public void invalidateSession(HttpSession session) {
    // fetch the client corresponding to the session
    StandardClient client;
    synchronized (clients) {
      client = (StandardClient) clients.remove(session);
      // if the client owns the session, rebind it to a facade of the session
      if (client != null) {
        // Done under the same lock as the removal, so no other thread sees the client
        // unregistered. The new facade carries only the remote address and becomes both the
        // session and the key; a session without a client is ignored.
        HttpSessionFacade key = new HttpSessionFacade(session.getRemoteAddr());
        client.setSession(key);
        clients.put(key, client);
      }
    }
  }
  
  /**
   * Maps each client's session to the client; every access is synchronized on this object.
   */
  private Hashtable clients = new Hashtable();
  /**
   * Created on the first keep-alive setting and shared by all factories; guarded by the class
   * lock.
   */
  private static HttpConnection.Cleaner cleaner;
}
