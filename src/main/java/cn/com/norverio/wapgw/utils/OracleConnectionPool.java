/*
 * Keeps one process-wide Oracle JDBC connection cache built on OracleDataSource and exposes it
 * through static helpers. An init overload stores the URL, credentials, timeouts, pool limits and
 * cache name, taken from a ProxyletConfig, a Config or direct arguments. open() then rebuilds the
 * data source, registers the named connection cache and proves it with two trial connections.
 * getConnection hands out cached connections with up to three attempts. When the pool is not full
 * yet yields nothing, it marks the pool uninitialized, which closes the data source. The first
 * flag change also starts a daemon timer that health-checks every five seconds, reopens the pool
 * after a failed check, and stores an alarm once a close has stayed in progress for more than ten
 * ticks.
 */
package cn.com.norverio.wapgw.utils;

import alcatel.tess.hometop.gateways.proxylet.engine.mgmt.ContextMonitor;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Constructed once as the static instance, to which all static methods delegate, so every caller
 * shares one data source, one cache name and one watcher.
 */
public class OracleConnectionPool {

    /**
     * Property keys read by both config-based open overloads; the Config variant also looks for
     * them behind the "pxlet.0." prefix.
     */
    public static final String ORACLE_JDBC_URL = "wapgw.oracle.jdbc.url";
    public static final String ORACLE_JDBC_UID = "wapgw.oracle.jdbc.uid";
    public static final String ORACLE_JDBC_PWD = "wapgw.oracle.jdbc.pwd";
    public static final String ORACLE_LOGIN_TIMEOUT = "wapgw.oracle.login.timeout";
    public static final String ORACLE_QUERY_TIMEOUT = "wapgw.oracle.query.timeout";
    public static final String ORACLE_CONNECTION_MINLIMIT = "wapgw.oracle.connection.minlimit";
    public static final String ORACLE_CONNECTION_MAXLIMIT = "wapgw.oracle.connection.maxlimit";

    /**
     * Fallbacks used when a key is missing; both timeouts are in seconds, and the query timeout is
     * turned into milliseconds for the driver's read timeout.
     */
    public static final int DEFAULT_LOGIN_TIMEOUT = 10;
    public static final int DEFAULT_QUERY_TIMEOUT = 10;
    public static final int DEFAULT_CONNECTION_MINLIMIT = 5;
    public static final int DEFAULT_CONNECTION_MAXLIMIT = 10;
    public static final String DEFAULT_INSTANCE_NAME = "Default";

    /**
     * Number of attempts get() makes before giving up on a connection.
     */
    public static final int RETRY_TIMES = 3;
    public static final int RETRY_INTERVAL = 1;

    // static instance
    private static OracleConnectionPool instance = new OracleConnectionPool();

    public static OracleConnectionPool getInstance() {
        return instance;
    }

    /**
     * Each init overload fills in the parameters and opens the pool only while it is not
     * initialized, so repeated calls after a successful start change nothing.
     */
    public static void init(ProxyletConfig config) throws ProxyletException {
        getInstance().open(config);
    }

    public static void init(Config config) throws ConfigException {
        getInstance().open(config);
    }

    public static void init(String url, String uid, String pwd,
                            int loginTimeout, int queryTimeout,
                            int minLimit, int maxLimit, String cacheName) {
        getInstance().open(url, uid, pwd, loginTimeout, queryTimeout, minLimit, maxLimit, cacheName);
    }
    
    // only host, application and instance names are kept; the level, code and message arguments are ignored
    public static void setAlarmParameter(String host, String appName, String instanceName, int level, int code, String message){
        // All three must be non-null for the watcher to store an alarm; until then it only logs a
        // warning.
        getInstance().host = host;
        getInstance().appName = appName;
        getInstance().instanceName = instanceName;
    }
    
    private boolean checkAlarmParameter(){
        if(this.host == null || this.appName ==  null || this.instanceName == null){
            return false;
        }
        return true;
    }

    public static boolean isInitialized() {
        return getInstance().getInitialized();
    }
    
    /**
     * get oracle query time out
     */
    public static int getQueryTimeout() {
        // Returns the stored value even before any open overload has run, when it is still the int
        // default 0.
        return getInstance().queryTimeout;
    }

    /**
     * get Oracle connection
     * @return java.sql.Connection
     * @exception SQLException
     */
    public static Connection getConnection() throws SQLException {
        return getInstance().get();
    }

    /**
     * Counts come from the cache manager for this pool's cache name; -1 means the pool is not
     * initialized, which callers can tell apart from an empty cache.
     */
    public int getNumberOfAvailableConnections() throws SQLException {
        if (getInitialized())
            return OracleConnectionCacheManager.getConnectionCacheManagerInstance().getNumberOfAvailableConnections(cacheName);
        else
            return -1;
    }

    public int getNumberOfActiveConnections() throws SQLException {
        if (getInitialized())
            return OracleConnectionCacheManager.getConnectionCacheManagerInstance().getNumberOfActiveConnections(cacheName);
        else
            return -1;
    }


    /////////////////////////////////////////////////////////////////
    // implement

    // jdbc connection parameter
    private String cacheName;
    /**
     * Settings copied in by an open overload and reused by open() on every rebuild, including
     * reconnects driven by the watcher.
     */
    private String url;
    private String user;
    private String pwd;
    private int loginTimeout;
    private int queryTimeout;
    private int minLimit;
    private int maxLimit;

    // oracel data source
    private OracleDataSource ods = null;

    // isInitalized
    private boolean isInitialized = false;

    /**
     * Constructor
     */
    protected OracleConnectionPool() {
    }

    /**
     * Reads the unprefixed wapgw.oracle.* keys; the cache name comes from application.instance,
     * e.g. "test" gives "OracleConnectionPool_test", or "OracleConnectionPool_Default" when the
     * key is absent.
     */
    private void open(ProxyletConfig config)
            throws ProxyletException {
        if (!getInitialized()) {
            // get connection parameter
            url = config.getStringParameter(ORACLE_JDBC_URL);
            user = config.getStringParameter(ORACLE_JDBC_UID);
            pwd = config.getStringParameter(ORACLE_JDBC_PWD);
            loginTimeout = config.getIntParameter(ORACLE_LOGIN_TIMEOUT, DEFAULT_LOGIN_TIMEOUT);
            queryTimeout = config.getIntParameter(ORACLE_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);
            minLimit = config.getIntParameter(ORACLE_CONNECTION_MINLIMIT, DEFAULT_CONNECTION_MINLIMIT);
            maxLimit = config.getIntParameter(ORACLE_CONNECTION_MAXLIMIT, DEFAULT_CONNECTION_MAXLIMIT);
            String instanceName = config.getStringParameter("application.instance", DEFAULT_INSTANCE_NAME);
            cacheName = "OracleConnectionPool_" + instanceName;

            open();
        }
    }

    /**
     * Takes either every setting under the "pxlet.0." prefix or every setting without it. The
     * choice rests only on whether the prefixed URL key exists, so a prefixed URL is never mixed
     * with unprefixed credentials.
     */
    private void open(Config config) throws ConfigException {
        if (!getInitialized()) {
            String prefix = ProxyletConfigAdapter.DEFAULT_PREFIX;

            url = config.getString(prefix + ORACLE_JDBC_URL, null);
            if (null == url) {
                // that means: no pxlet.0.* set, try to get from wapgw
                url = config.getString(ORACLE_JDBC_URL);
                user = config.getString(ORACLE_JDBC_UID);
                pwd = config.getString(ORACLE_JDBC_PWD);
                loginTimeout = config.getInt(ORACLE_LOGIN_TIMEOUT, DEFAULT_LOGIN_TIMEOUT);
                queryTimeout = config.getInt(ORACLE_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);
                minLimit = config.getInt(ORACLE_CONNECTION_MINLIMIT, DEFAULT_CONNECTION_MINLIMIT);
                maxLimit = config.getInt(ORACLE_CONNECTION_MAXLIMIT, DEFAULT_CONNECTION_MAXLIMIT);
            } else {
                user = config.getString(prefix + ORACLE_JDBC_UID);
                pwd = config.getString(prefix + ORACLE_JDBC_PWD);
                loginTimeout = config.getInt(prefix + ORACLE_LOGIN_TIMEOUT, DEFAULT_LOGIN_TIMEOUT);
                queryTimeout = config.getInt(prefix + ORACLE_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);
                minLimit = config.getInt(prefix + ORACLE_CONNECTION_MINLIMIT, DEFAULT_CONNECTION_MINLIMIT);
                maxLimit = config.getInt(prefix + ORACLE_CONNECTION_MAXLIMIT, DEFAULT_CONNECTION_MAXLIMIT);
            }

            // The cache name ends with the string form of the ContextMonitor instance, or with
            // "Default" when there is none.
            if (null == ContextMonitor.getInstance())
                cacheName = "OracleConnectionPool_" + DEFAULT_INSTANCE_NAME;
            else
                cacheName = "OracleConnectionPool_" + ContextMonitor.getInstance();

            open();
        }
    }

    /**
     * Takes every setting as given, including the cache name, with no defaults or range checks.
     */
    private void open(String url_,
                      String uid_,
                      String pwd_,
                      int loginTimeout_,
                      int queryTimeout_,
                      int minLimit_,
                      int maxLimit_,
                      String cacheName_) {

        if (!getInitialized()) {
            // get connection parameter
            url = url_;
            user = uid_;
            pwd = pwd_;
            loginTimeout = loginTimeout_;
            queryTimeout = queryTimeout_;
            minLimit = minLimit_;
            maxLimit = maxLimit_;
            
			cacheName = cacheName_;


            open();
        }
    }
    
    /**
     * Store the watcher writes alarms to; open() creates a new one on each rebuild.
     */
    private FastCache handle;
    private String host;
    private String appName;
    private String instanceName;
    
    /**
     * Fixed level, code and text of the alarm raised when closing the data source does not finish.
     */
    private int alarmLevel = 2;
    private int alarmCode = 420;
    private String alarmMessage = "Oracle connection close failed!";
    
    private Timer timer;
    
    /**
     * isClosing is true while close() is inside ods.close(); count is the number of watcher ticks
     * that found it true, reset to 0 only after a close that ends without error.
     */
    private AtomicBoolean isClosing = new AtomicBoolean(false);
    private int count = 0;

    /**
     * Rebuilds the pool from the stored settings. It locks the instance like close() and
     * setInitialized(), so a rebuild cannot overlap a close or a flag change.
     */
    private synchronized void open() {

        // Any failure below ends in setInitialized(false), which closes the half-built data source
        // and still starts the watcher so it can retry later.
        try {
            // close data source first
            close();

            handle = new FastCache();
            
            ods = new OracleDataSource();
            //common property
            ods.setURL(url);
            ods.setUser(user);
            ods.setPassword(pwd);
            ods.setLoginTimeout(loginTimeout);
            Properties info = new Properties();
            info.setProperty("oracle.jdbc.TcpNoDelay", "TRUE");
            // Driver read timeout in milliseconds: a query timeout of 10 seconds gives "10000".
            info.setProperty("oracle.net.READ_TIMEOUT", Integer.toString(queryTimeout * 1000));

            ods.setConnectionProperties(info);

            //get cacheManager
            OracleConnectionCacheManager ocm =
                    OracleConnectionCacheManager.getConnectionCacheManagerInstance();

            //cache property

            if (ocm.existsCache(cacheName))
                ocm.removeCache(cacheName, 0L);

            // Any cache left under the same name was removed just above, so this name refers only
            // to the new data source's cache.
            ods.setConnectionCachingEnabled(true);

            ods.setConnectionCacheName(cacheName);

            // The cache starts at minLimit connections and stays between minLimit and maxLimit,
            // e.g. 5 and 10 with the defaults; the wait timeout reuses the login timeout in
            // seconds.
            Properties cacheProps = new Properties();
            cacheProps.setProperty("InitialLimit", Integer.toString(minLimit));
            cacheProps.setProperty("MinLimit", Integer.toString(minLimit));
            cacheProps.setProperty("MaxLimit", Integer.toString(maxLimit));
            cacheProps.setProperty("MaxStatementsLimit", Integer.toString(50));
            cacheProps.setProperty("ConnectionWaitTimeout", Integer.toString(loginTimeout));

            ods.setConnectionCacheProperties(cacheProps);

            notice("Oracle connection pool is initializing.");
            // get a try
            try {
                // The first trial connection may fail and is only logged at debug level; the
                // second one below must succeed, or its exception marks the pool uninitialized.
                ods.getConnection().close();
            } catch (Exception error) {
                debug("Catch a expected exception. " + error.getMessage());
            }
            // get a real try
            ods.getConnection().close();

            notice("Oracle connection pool is initialized successfully.");
            // Setting the flag also starts the watcher if it is not yet running.
            setInitialized(true);

        } catch (Exception exception) {
            err("Failed to create oracle connection pool.", exception);
            setInitialized(false);
        }
    }

    /**
     * Runs under the instance lock; ods is cleared even when closing throws, so the next open()
     * always builds a new data source.
     */
    private synchronized void close() {
        if (ods != null) {
            notice("OracleConnectionPool : close the OracleConnectionPool.");
            try {
            	// Tells the watcher that a close is running, so its ticks count instead of
            	// checking health.
            	isClosing.set(true);
                ods.close();
                isClosing.set(false);
                count = 0;
            } catch (Throwable error) {
                isClosing.set(false);
                err("Close oracle datasource exception.", error);
            }
            ods = null;
        }
    }

    /**
     * Hands out a connection from the current data source with up to RETRY_TIMES attempts, then
     * logs a diagnosis and throws SQLException.
     */
    private Connection get() throws SQLException {
        Connection conn = null;

        OracleDataSource source;
        // Only the reference is read under the lock; the attempts below run without it, so a slow
        // getConnection does not hold up open(), close() or the watcher.
        synchronized (this) {
            source = ods;
        }
        if (!getInitialized() || null == source) {
            throw new SQLException("The Oracle connection pool hasn't been initialized");
        }

        //get connection
        for (int i = 0; i < RETRY_TIMES; i++) {
            if (null != conn) break;

            try {
                debug("OracleConnectionPool : getting a connection...");
                conn = source.getConnection();

                if (null != conn) {
                    debug("OracleConnectionPool : got a connection.");
                    return conn;

                } else {
                    warn("OracleConnectionPool : Failed to get a connection. Current active conns: " + getNumberOfActiveConnections());
                }

            } catch (SQLException e) {
                err("OracleConnectionPool : Failed to get connection ", e);
            }               
        }
        
        // check connection
		int activeConnections = getNumberOfActiveConnections();
        int freeConnections = getNumberOfAvailableConnections();
        // Active connections equal to maxLimit, e.g. 10 of 10, is read as exhaustion and leaves
        // the pool running. Any other count is treated as a lost server, and setInitialized(false)
        // closes the data source so the watcher rebuilds it.
        if (activeConnections == maxLimit) {
        	warn("OracleConnectionPool : reach max limit. maxLimit = " + maxLimit +
        		", NumberOfActiveConnections = " + activeConnections +
        		", NumberOfAvailableConnections = " + freeConnections);
        }
        else {
        	warn("OracleConnectionPool : lost connection with Oracle Server. maxLimit = " + maxLimit +
        		", NumberOfActiveConnections = " + activeConnections +
        		", NumberOfAvailableConnections = " + freeConnections);
                setInitialized(false);
        }
            
        throw new SQLException("Failed to get connection from OracleConnectionPool.");         
    }

    /**
     * Flag access takes the same instance lock that open() and close() hold, so a reader never
     * sees the flag halfway through a rebuild.
     */
    private synchronized boolean getInitialized() {
        return isInitialized;
    }

    /**
     * Clearing the flag closes the data source; either value starts the watcher if it is not
     * running yet.
     */
    private synchronized void setInitialized(boolean value) {
        isInitialized = value;
        if(false == value){
            close();
        }
        startWatcher();
    }

    /**
     * Each log wrapper writes only when Traces.pxlet is enabled at its level: 7 for debug, 3 for
     * error, 4 for warning and 5 for notice.
     */
    private void debug(String msg) {
        if (Traces.pxlet.isEnabled(7))
            Traces.pxlet.logDebug(msg);
    }

    private void err(String msg, Throwable error) {
        if (Traces.pxlet.isEnabled(3))
            Traces.pxlet.logErr(msg, error);
    }

    private void warn(String msg) {
        if (Traces.pxlet.isEnabled(4))
            Traces.pxlet.logWarn(msg);
    }

    private void notice(String msg) {
        if (Traces.pxlet.isEnabled(5))
            Traces.pxlet.logNotice(msg);
    }

    // health check every 5 seconds; raise an alarm when the data source cannot be closed
    private void startWatcher() {

        // The timer is created once and runs as a daemon, so it does not keep the JVM alive; it
        // first fires after 5 seconds, then every 5 seconds.
        if (null == timer) {
            timer = new Timer(true);
            notice("OracleConnectionPool : start the OracleConnectionPool watcher.");

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                	// During a close a tick only counts. Otherwise a failed check clears the flag,
                	// closing the data source, and open() rebuilds the pool.
                	if(isClosing.get()){
                	    count ++;
                	}
                    else if (doHealthCheck(2)) {
                        debug("OracleConnectionPool : Health check successful.");
                    } else {
                        warn("OracleConnectionPool: Health check failed. Reconnecting...");
                        if (getInitialized()) {
                            setInitialized(false);
                        }
                        // open() runs even when the flag was already false, so a pool that failed
                        // to start is retried on every failed tick.
                        open();
                    }
                    // Once more than ten ticks have seen a close in progress, about 55 seconds at
                    // five-second ticks, every later tick tries to store the alarm until a
                    // successful close resets the count.
                    if(count > 10){
                        if(checkAlarmParameter()){
                            try {
                                new Alarm(host, appName, instanceName, alarmLevel, alarmCode, alarmMessage).store(handle);
                            } catch (Exception e) {
                                warn("OracleConnectionPool: Health check cannot process, oracle connection cannot close!");
                            }
                            
                        }
                        else{
                            warn("OracleConnectionPool: Health check cannot process, oracle connection cannot close!");
                        }
                    }
                }

            }, 5000, 5000);
        }
    }

    // do connection test
    private boolean doHealthCheck(int retryTime) {
        // Makes up to retryTime attempts of SELECT DUMMY FROM DUAL; reading a first row counts as
        // success.
        for (int i=0; i<retryTime; i++) {
            final String healthCheckSQL = "SELECT DUMMY FROM DUAL";

            Connection con = null;
            PreparedStatement ps = null;
            ResultSet rs = null;

            try {
                // getConnection() goes through get(), whose own three attempts may already mark
                // the pool uninitialized before this check returns.
                con = getConnection();
                ps = con.prepareStatement(healthCheckSQL);
                rs = ps.executeQuery();

                if (rs.next()) {
                    debug("OracleConnectionPool : Health check successful. RET = " + rs.getString(1));
                    return true;
                }

            } catch (SQLException e) {
                err("OracleConnectionPool : Failed to do health check on SQLException.", e);

            } catch (Exception e) {
                err("OracleConnectionPool : Failed to do health check on Exception.", e);

            } finally {
                // Closes resources in reverse order of opening; closing the connection hands it
                // back to the cache.
                try {
                    if (rs != null)
                        rs.close();
                    if (ps != null)
                        ps.close();
                    if (con != null)
                        con.close();
                } catch (Exception e) {
                    err("OracleConnectionPool : Failed to close health check.", e);
                }
            }
            
            try {
                // Waits 5 seconds after each failed attempt, the last one included, so with
                // retryTime 2 a failing check holds the timer thread for at least 10 seconds.
                TimeUnit.MILLISECONDS.sleep(5000);
            } catch (InterruptedException e) {
            }
        }
        return false;
    }

    /**
     * Manual smoke test: the second init call returns without reopening when the first succeeded,
     * since each open overload checks the flag first.
     */
    public static void main(String[] args) {
        try {
            String url = "jdbc:oracle:thin:@203.0.113.15:1521:ORCL";
            String uid = "test_user";
            String pwd = "test_password";
            int loginTimeout = 10;
            int queryTimeout = 10;
            int minLimit = 5;
            int maxLimit = 10;
            String cacheName = "Cache_Name";

            init(url, uid, pwd, loginTimeout, queryTimeout, minLimit, maxLimit, cacheName);
            init(url, uid, pwd, loginTimeout, queryTimeout, minLimit, maxLimit, cacheName);

            Connection con = getConnection();
            System.out.println("Got connection is " + con);
            ResultSet rs = con.createStatement().executeQuery("select profile_id from mms_subscription_profile");
            while (rs.next()) {
                System.out.println("Got id: " + rs.getString(1));
            }
            con.close();

            System.out.println("Test end.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
