/*
 * Keeps one shared GWUtils instance holding the gateway's runtime objects (thread pool, daemon
 * timer, HTTP client factory, proxylet container) and the settings read from a Config, all reached
 * through static methods. Each init method first calls loadSystemProperties, which reads a fixed
 * list of system.* keys through propertyChanged once and registers the instance as a listener, so
 * later edits flow through that same method. propertyChanged is where keys are parsed, scaled and
 * stored, while the setters overwrite those values directly. initHttpClient must run before
 * initProxylets and makeHttpClient for them to see a factory, and application descriptors are read
 * from a database whose address is loaded lazily.
 */
package alcatel.tess.hometop.gateways;

import alcatel.tess.hometop.gateways.concurrent.ThreadPool;
import alcatel.tess.hometop.gateways.logger.LoggerConfig;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletContainer;
import alcatel.tess.hometop.gateways.proxylet.engine.http.HttpProxyletEngine;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClient;
import alcatel.tess.hometop.gateways.proxylet.http.HttpClientFactory;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;
import alcatel.tess.hometop.gateways.utils.Constants;
import alcatel.tess.hometop.gateways.utils.Traces;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.dbase.api.DbaseLib;
import com.caltarex.mgmt.bos.AppDesc;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the common (static) runtime objects of the gateways (proxylet container, http client factory,
 * thread pool, timer) and the system properties read from the configuration (logger, header names, ...).
 * <p> 
 * It provides a method for retrieving application descriptors.
 */

public class GWUtils implements ConfigListener, Constants {

  /** Loads the logger configuration.
   * 
   */

  public static void initLogger (Config config, String pName) throws ConfigException {
    // The second call does nothing if another init method has already loaded the shared
    // properties.
    LoggerConfig.initialize(config, pName);
    loadSystemProperties (config); // needed to retrieve clipHeaderName, ...
  }

  /**
   * Initializes the thread pool.
   */
  public static void initThreadPool (Config config) throws ConfigException {
    loadSystemProperties (config);
    // The null check keeps the first pool on repeated calls; initHttpClient relies on this when it
    // calls here.
    if (instance.thPool == null)
      instance.thPool = new ThreadPool(config);
  }

  /**
   * Initializes the timer period.
   */
  public static void initTimer (Config config) throws ConfigException {
    loadSystemProperties (config);
    if (instance.tm == null) {
      // The timer is started by passing the key to propertyChanged, the same path a later edit
      // takes through the listener registered next, which cancels the old Timer and starts one
      // with the new period. The tm == null guard means only the first call sets this up.
      instance.propertyChanged (config, new String[] {"system.timerPeriod"});
      config.registerListener (instance, "system.timerPeriod");
    }
  }

  /**
   * Initializes the HTTP client factory.
   */
  public static void initHttpClient (Config config) throws ConfigException {
    loadSystemProperties (config);
    if (instance.httpClientFactory == null) {
      // The pool is made ready before the factory is created and initialised from the same Config.
      initThreadPool (config);
      // The factory is built inside propertyChanged; a later change of this key reaches that
      // branch again but creates nothing once a factory exists.
      instance.propertyChanged (config, new String[] {"system.httpClientFactory"});
      config.registerListener (instance, "system.httpClientFactory");
    }
  }
  
  /**
   * Initializes the Proxylet Container.
   * 
   */
  public static void initProxylets (Config config) throws ConfigException {
    // Uses the default keys "pxlet.container" and "pxlet.contexts".
    initProxylets (config, "pxlet.container", "pxlet.contexts");
  }
  
  /**
   * Let set the proxylet container from elsewhere
   */
  public static void initProxylets (HttpProxyletContainer proxyletContainer) {
    // Replaces the reference only; unlike the Config overload, an existing container is not
    // destroyed here.
    instance.proxyletContainer = proxyletContainer;
  }
  
  /**
   * Initializes the Proxylet Container.
   * 
   */
  public static void initProxylets (Config config, String pxPropName, String pxCtxtPropName) throws ConfigException {
    loadSystemProperties (config);
    // The old container is released before the new one takes its place.
    if (instance.proxyletContainer != null)
      instance.proxyletContainer.destroy (config); // destroy the previous container
    // The container receives the factory held at this moment, which is null unless initHttpClient
    // ran earlier. load reads the keys named by the two arguments, and init runs only after
    // loading.
    instance.proxyletContainer = new HttpProxyletContainer (instance.httpClientFactory);
    instance.proxyletContainer.load (config, pxPropName, pxCtxtPropName);
    instance.proxyletContainer.init (config);
  }

  /**
   * Sets the Proxy address
   */
  public static void setProxyAddress (String host, String[] addr, int[] port) {
    // The address is also kept in static fields so that a factory created later by propertyChanged
    // still receives it; an existing factory is updated at once.
    proxyHost = host;
    proxyAddrs = addr;
    proxyPorts = port;
    if (instance.httpClientFactory != null)
      instance.httpClientFactory.setProxyAddress (host, addr, port);
  }

  /**
   * Gets notified of property changes.
   */
  public void propertyChanged (Config config, String[] props) throws ConfigException {
    // Each name is matched ignoring case and handled in array order; names outside this chain are
    // skipped. A key read without a default can throw ConfigException, which ends the loop and
    // leaves the later names unread.
    for (int i = 0; i < props.length; i++) {
      if (props[i].equalsIgnoreCase ("system.clidHeaderName")) {
        // With no default, an absent key leaves the header name null, and callers must expect
        // that.
        clidHeaderName = config.getString("system.clidHeaderName", null); // no DEFAULT value
        if (clidHeaderName != null)
          clidHeaderName = Utils.capitalizeFirstLetter(clidHeaderName);
      } else if (props[i].equalsIgnoreCase("system.apnHeaderName"))
        apnHeaderName = config.getString("system.apnHeaderName");
      else if (props[i].equalsIgnoreCase ("system.clipHeaderName")) {
        clipHeaderName = config.getString("system.clipHeaderName", null); // no DEFAULT value
        if (clipHeaderName != null)
          clipHeaderName = Utils.capitalizeFirstLetter(clipHeaderName);
      } else if (props[i].equalsIgnoreCase("system.clipPortHeaderName")) 
        clipPortHeaderName = config.getString("system.clipPortHeaderName", null); // no DEFAULT value
      else if (props[i].equalsIgnoreCase ("system.sslHeaderName")) {
        sslHeaderName = config.getString("system.sslHeaderName", null); // no DEFAULT value
        if (sslHeaderName != null)
          sslHeaderName = Utils.capitalizeFirstLetter(sslHeaderName);
      } else if (props[i].equalsIgnoreCase("system.protocolHeaderName")) {
        // This key and system.remoteIpHeaderName have defaults, so they are set even when absent
        // from the config.
        protocolHeaderName = config.getString("system.protocolHeaderName", "X-Nx_protocol");
        if (protocolHeaderName != null)
          protocolHeaderName = Utils.capitalizeFirstLetter(protocolHeaderName);
      } else if (props[i].equalsIgnoreCase("system.remoteIpHeaderName")) {
        remoteipHeaderName = config.getString("system.remoteIpHeaderName", "X-Nx_RemoteIp");
        if (remoteipHeaderName != null)
          remoteipHeaderName = Utils.capitalizeFirstLetter(remoteipHeaderName);
      } else if (props[i].equalsIgnoreCase("system.confDir")) {
        confDir = config.getString("system.confDir");
      } else if (props[i].equalsIgnoreCase ("system.timerPeriod")) {
        // Seconds to milliseconds: a value of 30 gives p = 30000, so GWTimer first runs after 30 s
        // and then every 30 s.
        long p = config.getLong("system.timerPeriod") * 1000;
        // Cancelling the old Timer before creating the next keeps a single GWTimer schedule
        // active; Timer(true) runs on a daemon thread, so it does not keep the JVM alive.
        if (tm != null)
          tm.cancel();
        tm = new Timer(true);
        tm.schedule (new GWTimer(), p, p);
      } else if (props[i].equalsIgnoreCase("system.httpClientFactory")) {
        // Created only once. The class named by the key is instantiated by Config.getClass and
        // cast, then initialised before any proxy address stored by setProxyAddress is applied,
        // which happens only when both host and ports were set.
        if (httpClientFactory == null) {
          httpClientFactory = (HttpClientFactory) config.getClass("system.httpClientFactory", null, false);
          httpClientFactory.init(config);
          if (proxyHost != null && proxyPorts != null)
            httpClientFactory.setProxyAddress(proxyHost, proxyAddrs, proxyPorts);
        }
      }  else if (props[i].equalsIgnoreCase("system.softTcpKeepAliveInterval")) {
        // Seconds to milliseconds: 5 becomes 5000, and the default 0 stays 0.
        softTcpKlvIntvl = config.getInt("system.softTcpKeepAliveInterval", 0) * 1000;
      } else if (props[i].equalsIgnoreCase("system.errorPageUrl")) {
        errorPageUrl = config.getString("system.errorPageUrl", "");
      } else if (props[i].equalsIgnoreCase("system.largeFileSize2g")) {
        // Multiplied by 1024, so 512 is stored as 524288; the 3g size below is scaled the same
        // way.
        largeFileSize2g = config.getInt("system.largeFileSize2g", 0) * 1024;
      } else if (props[i].equalsIgnoreCase("system.largeFileSize3g")) {
        largeFileSize3g = config.getInt("system.largeFileSize3g", 0) * 1024;
      } else if (props[i].equalsIgnoreCase("system.largeFileClientTimeout")) {
        // Seconds to milliseconds as a long: 20 becomes 20000L.
        largeFileClientTimeout = config.getInt("system.largeFileClientTimeout", 0) * 1000L;
      } else if (props[i].equalsIgnoreCase("system.largeFileClientTimeoutHeader")) {
        largeFileClientTimeoutHeader = config.getString("system.largeFileClientTimeoutHeader", "X-Request-Timeout");
      } else if (props[i].equalsIgnoreCase("system.largeFileContentType")) {
        largeFileContentType = config.getString("system.largeFileContentType", "");
        // The lookup set is rebuilt here and in setLargeFileContentType.
        loadLargeFileContentType();
      } else if (props[i].equalsIgnoreCase("system.httpProSetting")) {
        // This value and the two HttpBasicClient timeouts below are stored exactly as read, with
        // no scaling; defaults are 1, 5 and 5.
        httpProtocol = config.getInt("system.httpProSetting", 1);
      } else if (props[i].equalsIgnoreCase("system.httpBasicClientConnectTimeout")) {
        httpBasicClientConnectTimeout = config.getInt("system.httpBasicClientConnectTimeout", 5);
      } else if (props[i].equalsIgnoreCase("system.httpBasicClientCReadTimeout")) {
        httpBasicClientReadTimeout = config.getInt("system.httpBasicClientCReadTimeout", 5);
      } else if (props[i].equalsIgnoreCase("system.toolbarClientTimeout")) {
        // Seconds to milliseconds, like largeFileClientTimeout.
        toolbarClientTimeout = config.getInt("system.toolbarClientTimeout", 0) * 1000L;
      }
    }
    // Runs after the loop on every call, whatever names were passed; the current value is the
    // fallback, so an absent key keeps the last size, initially 1000000.
    maxResponseSize = config.getInt("pxserver.resp.maxsize", maxResponseSize);
    Traces.pxlet.logNotice("Set Max Response Size to: " + maxResponseSize);
  }
  
  private void loadLargeFileContentType() {
    largeFileContentTypeSet.clear();
    String[] contentType = largeFileContentType.split(";");
    for (int j = 0; j < contentType.length; j++) {
      contentType[j] = contentType[j].trim();
      largeFileContentTypeSet.add(contentType[j].toLowerCase());
    }
  }

  private static void initToolbarContentType() {
    // A fixed set of markup types, compared exactly and case-sensitively by isToolbarContentType.
    toolbarContentTypeSet = new HashSet<String>();
    toolbarContentTypeSet.add("text/html");
    toolbarContentTypeSet.add("application/xhtml+xml");
    toolbarContentTypeSet.add("application/vnd.wap.xhtml+xml");
    toolbarContentTypeSet.add("text/vnd.wap.wml");
  }

  /**
   * Already in milliseconds, scaled in propertyChanged.
   */
  public static int getSoftTcpKlvIntvlMs() {
    return instance.softTcpKlvIntvl;
  }

  /**
   * Returns the current proxylet container.
   */
  public static HttpProxyletContainer getHttpProxyletContainer() {
    return instance.proxyletContainer;
  }

  /**
   * Returns the current proxylet engine.
   */
  public static HttpProxyletEngine getHttpProxyletEngine() {
    // The cast assumes the container's engine is an HttpProxyletEngine, and a container must
    // already be set.
    return (HttpProxyletEngine) instance.proxyletContainer.getProxyletEngine();
  }

  /**
   * Returns the name of the APN header
   */
  public static String getApnHeaderName() {
    return instance.apnHeaderName;
  }

  /**
   * Returns the name of the CLID header
   */
  public static String getClidHeaderName() {
    return instance.clidHeaderName;
  }

  /**
   * These setters store the value as given, without the capitalisation propertyChanged applies; a
   * later change of the matching key overwrites them.
   */
  public static void setClidHeaderName(String clidHeaderName) {
    instance.clidHeaderName = clidHeaderName;
  }

  /**
   * Returns the name of the CLIP header
   */
  public static String getClipHeaderName() {
    return instance.clipHeaderName;
  }

  public static void setClipHeaderName(String clipHeaderName) {
    instance.clipHeaderName = clipHeaderName;
  }

  /**
   * Returns the name of the CLIP port header
   */
  public static String getClipPortHeaderName() {
    return instance.clipPortHeaderName;
  }

  public static void setClipPortHeaderName(String clipPortHeaderName) {
    instance.clipPortHeaderName = clipPortHeaderName;
  }

  /**
   * Returns the name of the SSL header
   */
  public static String getSslHeaderName() {
    return instance.sslHeaderName;
  }

  public static void setSslHeaderName(String sslHeaderName) {
    instance.sslHeaderName = sslHeaderName;
  }

  public static String getProtocolHeaderName() {
    return instance.protocolHeaderName;
  }

  public static String getRemoteIpHeaderName() {
    return instance.remoteipHeaderName;
  }
  
  public static void setErrorPageUrl(String url) {
    instance.errorPageUrl = url;
  }

  public static String getErrorPageUrl() {
    return instance.errorPageUrl;
  }
  
  /*
   * Connect/Read timeout for HttpBasicClient
   */
  public static int getHttpClientConnectTimout() {
    // Returns the value unscaled, as read from system.httpBasicClientConnectTimeout or set by the
    // setter below.
    return instance.httpBasicClientConnectTimeout;
  }

  public static void setHttpClientConnectTimout(int timeout) {
    instance.httpBasicClientConnectTimeout = timeout;
  }

  public static int getHttpClientReadTimout() {
    return instance.httpBasicClientReadTimeout;
  }

  public static void setHttpClientReadTimout(int timeout) {
    instance.httpBasicClientReadTimeout = timeout;
  }
  
  /**
   * Return HTTP Protocol setting
   */
  public static int getHttpProtocol() {
    return instance.httpProtocol;
  }
  
  /**
   * Set HTTP Protocol
   */
  public static void setHttpProtocol(int protocol) {
    instance.httpProtocol = protocol;
  }

  /**
   * Setting address and port here lets the getters below skip reading dbCache.properties.
   */
  public static void setDbaseAddress (String dbAddr) {
    GWUtils.dbAddr = dbAddr;
  }
  
  public static void setDbasePort (int dbPort) {
    GWUtils.dbPort = dbPort;
  }
  
  /**
   * Returns the dbase address.
   * 
   * @exception RuntimeException
   *              If the dbase address is not currently known
   */
  public static String getDbaseAddress() {
	  // Lazy load: the file is read only while no address is known, and a failed load, already
	  // logged by loadDbaseConfig, surfaces here as a RuntimeException.
	  if (dbAddr == null) {
		  loadDbaseConfig();
		  if (dbAddr == null)
			  throw new RuntimeException("dbase address not currently known");
	  }
	  return dbAddr;
  }

  public static int getDbasePort() {
	  // Same lazy load as getDbaseAddress, with -1 as the marker for an unknown port.
	  if (dbPort == - 1) {
		  loadDbaseConfig();
		  if (dbPort == - 1)
			  throw new RuntimeException("dbase address not currently known");
	  }
	  return dbPort;
  }

  /**
   * Returns the current Thread pool.
   */
  public static ThreadPool getThreadPool() {
    return instance.thPool;
  }

  /**
   * Returns a new HTTP client.
   */
  public static HttpClient makeHttpClient(String id, int sid) {
	  // The session id must be positive; 0 or a negative value throws before the factory is used.
	  // The factory exists only after initHttpClient.
	  if (sid <= 0)
		  throw new IllegalArgumentException("Invalid sessionId ("+sid+") - it must be greater than 0");
    return instance.httpClientFactory.makeClient (id, sid);
  }

  /**
   * Closes a client previously created by makeHttpClient().
   * @param forceDelete specifies if the client should be forced to be deleted.
   */
  public static void closeHttpClient (HttpClient client, boolean forceDelete) {
    // A null client is ignored.
    if (client != null)
      instance.httpClientFactory.closeClient(client, forceDelete);
  }

  /**
   * Adds a TimeoutListener to be notified of a timeout event from the timer.
   */
  public static void addTimeoutListener (Runnable l) {
    // The runnable is both key and value, so adding the same listener twice keeps one entry;
    // Hashtable rejects a null key with NullPointerException. Locking on the table matches
    // removeTimeoutListener.
    synchronized (instance.timerClients) {
      instance.timerClients.put(l, l);
    }
  }
  
  /**
   * Removes a TimeoutListener (previously added with addTimeoutListener()).
   */
  public static void removeTimeoutListener (Runnable l) {
    synchronized (instance.timerClients) {
      instance.timerClients.remove(l);
    }
  }

  /**
   * If the host is read but the port lookup fails, dbAddr is set while dbPort stays -1. A
   * ConfigException is logged as a warning, not thrown, and callers detect the failure through the
   * unchanged values.
   */
  private static void loadDbaseConfig() {
    try {
        Config conf = new Config(DB_PROPFILE);
        dbAddr = conf.getString("dbCache.host");
        dbPort = conf.getInt("dbCache.port");
    } catch (ConfigException e) {
        Traces.def.logWarn("failed to load database config from "+DB_PROPFILE);
    }
  }
  
  /**
   * Loads System properties, if necessary.
   */
  public static void loadSystemProperties (Config config) throws ConfigException {
    // Runs only once. A ConfigException (a key read without default is missing) goes to the caller
    // before the flag is set, so the next call retries the whole load. The toolbar type set is only
    // built on success.
    if (! systemPropertiesLoaded) {
      // Each listed key goes through the same code that handles later changes, so defaults and
      // scaling are applied the same way at start-up and on updates.
      instance.propertyChanged (config, new String[] {
          "system.clipHeaderName", "system.clipPortHeaderName", "system.clidHeaderName", "system.apnHeaderName",
          "system.sslHeaderName", "system.protocolHeaderName", "system.remoteIpHeaderName",
          "system.confDir", "system.softTcpKeepAliveInterval",
          "system.errorPageUrl", "system.largeFileSize2g", "system.largeFileSize3g",
          "system.largeFileClientTimeout", "system.largeFileClientTimeoutHeader", "system.largeFileContentType",
          "system.httpProSetting", "system.httpBasicClientConnectTimeout", "system.httpBasicClientCReadTimeout",
          "system.toolbarClientTimeout"
      });
      // Registration follows the initial read, so a failure above leaves no listener registered,
      // and a retry registers them once.
      config.registerListener(instance, "system.clipHeaderName");
      config.registerListener(instance, "system.clidHeaderName");
      config.registerListener(instance, "system.apnHeaderName");
      config.registerListener(instance, "system.sslHeaderName");
      config.registerListener(instance, "system.protocolHeaderName");
      config.registerListener(instance, "system.remoteIpHeaderName");
      config.registerListener (instance, "system.softTcpKeepAliveInterval");
      config.registerListener (instance, "system.errorPageUrl");
      config.registerListener (instance, "system.largeFileSize2g");
      config.registerListener (instance, "system.largeFileSize3g");
      config.registerListener (instance, "system.largeFileClientTimeout");
      config.registerListener (instance, "system.largeFileClientTimeoutHeader");
      config.registerListener (instance, "system.largeFileContentType");
      config.registerListener (instance, "system.httpProSetting");
      config.registerListener (instance, "system.httpBasicClientConnectTimeout");
      config.registerListener (instance, "system.httpBasicClientCReadTimeout");
      config.registerListener(instance, "system.toolbarClientTimeout");
      initToolbarContentType();
      systemPropertiesLoaded = true;
    }
  }

  /**
   * Runs each timer client on the Timer thread every period. Catching Throwable logs a failing
   * client and skips the rest of that round but keeps the Timer alive, since an exception escaping
   * a TimerTask would cancel the Timer.
   */
  private static class GWTimer extends TimerTask {
    GWTimer() {}
    public void run() {
      try {
        Enumeration<Runnable> en = instance.timerClients.elements();
        while (en.hasMoreElements())
          en.nextElement().run();
      }
      catch (Throwable t) {
        Traces.def.logErr("GWTimer: exception caught while notifying clients", t);
      }
    }
  }

  /**
   * The shared instance whose fields the static methods use; fields declared static (database,
   * proxy, confDir, load flag) belong to the class instead.
   */
  protected static GWUtils instance = new GWUtils();
  protected ThreadPool thPool;

  protected static String dbAddr;
  protected static int dbPort = -1; // -1 until set or loaded from DB_PROPFILE

  protected String clidHeaderName;
  protected String apnHeaderName;
  protected String clipHeaderName;
  protected String clipPortHeaderName;
  protected String sslHeaderName;
  protected String protocolHeaderName;
  protected String remoteipHeaderName;

  protected String errorPageUrl;
  protected int httpProtocol;

  protected int httpBasicClientConnectTimeout;
  protected int httpBasicClientReadTimeout;

  protected int largeFileSize2g;
  protected int largeFileSize3g;
  protected long largeFileClientTimeout;
  protected String largeFileClientTimeoutHeader;
  protected String largeFileContentType;
  private Set largeFileContentTypeSet = new HashSet();
  /**
   * Null until loadSystemProperties succeeds, and isToolbarContentType returns false until then.
   */
  private static HashSet<String> toolbarContentTypeSet;

  protected static final String RAT_TYPE = "X-ASB-RAT-TYPE";
  
  protected long toolbarClientTimeout;
  
  public static String getRAT_TYPE() {
    return RAT_TYPE;
  }
  
  public static int getLargeFileSize2g() {
    return instance.largeFileSize2g;
  }

  public static void setLargeFileSize2g(int large) {
    instance.largeFileSize2g = large;
  }

  public static int getLargeFileSize3g() {
    return instance.largeFileSize3g;
  }

  public static void setLargeFileSize3g(int large) {
    instance.largeFileSize3g = large;
  }  
  
  public static long getLargeFileClientTimeout() {
    return instance.largeFileClientTimeout;
  }

  public static void setLargeFileClientTimeout(int largeFileClientTimeout) {
    instance.largeFileClientTimeout = largeFileClientTimeout;
  }
  
  public static String getLargeFileClientTimeoutHeader() {
    return instance.largeFileClientTimeoutHeader;
  }

  public static void setLargeFileClientTimeoutHeader(String header) {
    instance.largeFileClientTimeoutHeader = header;
  }
  
  public static String getLargeFileContentType () {
    return instance.largeFileContentType;
  }
  
  public static void setLargeFileContentType (String contentType) {
    instance.largeFileContentType = contentType;
    instance.loadLargeFileContentType();
  }
  
  public static boolean isLargeFileContentType (String contentType) {
    boolean result = false;
    if (contentType == null || contentType.length() < 1) {
      return result;
    }
    
    String contentTypeLowCase = contentType.toLowerCase();
    int index = contentTypeLowCase.indexOf("/");
    if (index < 0) {
      return result;
    }
    String topType = contentTypeLowCase.substring(0, index);
    
    boolean all = instance.largeFileContentTypeSet.contains(contentTypeLowCase);
    boolean match = instance.largeFileContentTypeSet.contains(topType + "/*");
    
    result = all || match;
    return result;
  }

  public static boolean isToolbarContentType(String contentType) {
    return toolbarContentTypeSet != null && toolbarContentTypeSet.contains(contentType);
  }
  
  public static long getToolbarClientTimeout() {
    return instance.toolbarClientTimeout;
  }
  
  /**
   * Hashtable's methods are synchronized; GWTimer walks it through an Enumeration.
   */
  protected Hashtable timerClients = new Hashtable(); // list of entities notified by GWTimer
  protected Timer tm;
  protected HttpClientFactory httpClientFactory;
  protected int softTcpKlvIntvl; // in ms
  protected static String proxyHost; // system http proxy host.
  protected static String[] proxyAddrs; // system http proxy addresses.
  protected static int[] proxyPorts; // system http proxy ports.
  protected HttpProxyletContainer proxyletContainer; // the run-time proxylet container

  /**
   * Set only after a complete load.
   */
  protected static boolean systemPropertiesLoaded;
  protected static String confDir;

  private static final String DB_PROPFILE = "dbCache.properties";
  /**
   * Table index passed to DbaseLib.
   */
  private static final int DBASE_APP_DESC_TABLE = 2;
  
  /*
   *  Max size of proxylet response
   *  pxserver.resp.maxsize
   */
  public static int maxResponseSize = 1000000;
  
  /**
   * Reads an application descriptor from the database
   * 
   * @param appId
   *          the Application ID
   */
  public static AppDesc getApplicationDescriptor(String appId) {
    // Each call opens its own connection and closes it in finally, also when connecting or the
    // lookup fails. Any Throwable, an unknown database address included, is logged and gives null,
    // so callers must check. The key is appId's bytes in the platform default charset.
    DbaseLib dbase = null;
    try {
      dbase = new DbaseLib(DBASE_APP_DESC_TABLE);
      dbase.connect(getDbaseAddress(), getDbasePort());
      byte[] content = dbase.get(appId.getBytes());
      return new AppDesc(appId.getBytes(), content);
    } catch (Throwable t) {
      Traces.def.logErr("Exception caught while retrieving Application file descriptors from the Database", t);
      return null;
    } finally {
        if (dbase != null)
          dbase.disconnect();
    }
  }

}
