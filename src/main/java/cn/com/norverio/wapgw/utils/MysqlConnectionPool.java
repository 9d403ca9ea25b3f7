/*
 * Holds one process-wide c3p0 ComboPooledDataSource for MySQL access. Each init overload fills the
 * connection settings, from a ProxyletConfig, from a Config (using pxlet.0.* keys when the
 * prefixed URL is set) or from explicit arguments, then calls open(), which builds the pool only
 * if none exists yet. getConnection hands out pooled connections, building the pool on demand if
 * no init ran, and releaseConnection closes them, returning them to c3p0. Later init calls
 * overwrite the stored settings, and so getQueryTimeout, but leave the existing pool unchanged.
 */
package cn.com.norverio.wapgw.utils;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * 提供了获取和释放数据库连接的单例操作类
 * 
 */
public class MysqlConnectionPool {
    public final static String MYSQL_JDBC_DRIVER = "wapgw.mysql.jdbc.driver";
    public final static String MYSQL_JDBC_URL = "wapgw.mysql.jdbc.url";
    public final static String MYSQL_JDBC_UID = "wapgw.mysql.jdbc.uid";
    public final static String MYSQL_JDBC_PWD = "wapgw.mysql.jdbc.pwd";
    public final static String MYSQL_LOGIN_TIMEOUT = "wapgw.mysql.login.timeout";
    public final static String MYSQL_QUERY_TIMEOUT = "wapgw.mysql.query.timeout";

    public final static String MYSQL_CONNECTION_MAXLIMIT = "wapgw.mysql.connection.maxlimit";
    public final static String MYSQL_CONNECTION_MINLIMIT = "wapgw.mysql.connection.minlimit";
    public final static String MYSQL_CONNECTION_ADDINTERVAL = "wapgw.mysql.connection.addinterval";
    public final static int DEFAULT_LOGIN_TIMEOUT = 10;
    public final static int DEFAULT_QUERY_TIMEOUT = 10;
    public final static int DEFAULT_CONNECTION_LIMIT = 5;
    public final static int DEFAULT_CONNECTION_MAXLIMIT = 10;
    public final static int DEFAULT_CONNECTION_ADDINTERVAL = 5;
    public final static String DEFAULT_INSTANCE_NAME = "Default";
    public final static int RETRY_TIMES = 3;// 访问Mysql发生异常时的尝试次数
    public final static int RETRY_INTERVAL = 1;// 访问Mysql发生异常时的间隔时间,秒

    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static MysqlConnectionPool instance = new MysqlConnectionPool();
    /**
     * Set once inside the synchronized open(); volatile so get() sees an assignment made by
     * another thread without taking the lock.
     */
    private volatile ComboPooledDataSource mds = null;

    private String driver;
    private String url;
    private String user;
    private String pwd;
    private int loginTimeout;
    private int queryTimeout;
    private int maxLimit;
    private int minLimit;
    private int addInterval;

    public static MysqlConnectionPool getInstance() {
        return instance;
    }

    /**
     * 初始化ProxyletConfig配置
     * 
     * @param config
     * @throws ProxyletException
     */
    public static void init(ProxyletConfig config) throws ProxyletException {
        getInstance().open(config);
    }

    /**
     * 初始化Config配置
     * 
     * @param config
     * @throws ConfigException
     */
    public static void init(Config config) throws ConfigException {
        getInstance().open(config);
    }

    /**
     * 手工初始化MySQL连接参数
     * 
     * @param driver
     * @param url
     * @param user
     * @param pwd
     * @param loginTimeout
     * @param queryTimeout
     * @param maxLimit
     * @param minLimit
     * @param addInterval
     * @param instanceName
     */
    public static void init(String driver, String url, String user, String pwd, int loginTimeout, int queryTimeout,
            int maxLimit, int minLimit, int addInterval, String instanceName) {
        getInstance().open(driver, url, user, pwd, loginTimeout, queryTimeout, maxLimit, minLimit, addInterval,
                instanceName);
    }

    /**
     * 获取MySQL连接查询超时时间
     */
    public static int getQueryTimeout() {
        // Every init overload assigns queryTimeout. It stays 0 only until the first init call.
        return getInstance().queryTimeout;
    }

    /**
     * 获取一个数据库连接
     * 
     * @return Connection
     * @throws SQLException
     */
    public static Connection getConnection() throws SQLException {
        return getInstance().get();
    }

    /**
     * 释放一个数据库连接
     * 
     * @param connection
     */
    public static void releaseConnection(Connection connection) {
        // A null connection is ignored and a close failure is only logged, so this never throws.
        getInstance().release(connection);
    }

    private void release(Connection connection) {
        try {
            if (connection != null) {
                Traces.pxlet.logDebug("release the connection to MysqlConnectionPool");
                // Closing a c3p0 pooled connection returns it to the pool.
                connection.close();
            }
        }
        catch (SQLException e) {
            Traces.pxlet.logNotice("connection close err:" + e);
        }
    }

    private MysqlConnectionPool() {

    }

    private void open(ProxyletConfig config) throws ProxyletException {
        driver = config.getStringParameter(MYSQL_JDBC_DRIVER);
        url = config.getStringParameter(MYSQL_JDBC_URL);
        user = config.getStringParameter(MYSQL_JDBC_UID);
        pwd = config.getStringParameter(MYSQL_JDBC_PWD);
        // Missing numeric keys fall back to defaults: login and query timeouts 10, pool maximum
        // 10, pool minimum 5 (DEFAULT_CONNECTION_LIMIT) and acquire increment 5.
        loginTimeout = config.getIntParameter(MYSQL_LOGIN_TIMEOUT, DEFAULT_LOGIN_TIMEOUT);
        queryTimeout = config.getIntParameter(MYSQL_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);
        maxLimit = config.getIntParameter(MYSQL_CONNECTION_MAXLIMIT, DEFAULT_CONNECTION_MAXLIMIT);
        minLimit = config.getIntParameter(MYSQL_CONNECTION_MINLIMIT, DEFAULT_CONNECTION_LIMIT);
        addInterval = config.getIntParameter(MYSQL_CONNECTION_ADDINTERVAL, DEFAULT_CONNECTION_ADDINTERVAL);

        open();
        Traces.pxlet.logDebug("connection initial of ProxyletConfig");
    }

    private void open(Config config) throws ConfigException {

        // The prefixed URL decides the key set: if pxlet.0.wapgw.mysql.jdbc.url exists, user,
        // password, timeouts and pool sizes come from pxlet.0.* keys, otherwise from the
        // unprefixed keys.
        String prefix = "pxlet.0.";
        url = config.getString(prefix + MYSQL_JDBC_URL, null);
        if (null == url) { // pxlet.0.xxxx is not set, then use global config
            driver = config.getString(MYSQL_JDBC_DRIVER);
            url = config.getString(MYSQL_JDBC_URL);
            user = config.getString(MYSQL_JDBC_UID);
            pwd = config.getString(MYSQL_JDBC_PWD);
            loginTimeout = config.getInt(MYSQL_LOGIN_TIMEOUT, DEFAULT_LOGIN_TIMEOUT);
            queryTimeout = config.getInt(MYSQL_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);
            maxLimit = config.getInt(MYSQL_CONNECTION_MAXLIMIT, DEFAULT_CONNECTION_MAXLIMIT);
            minLimit = config.getInt(MYSQL_CONNECTION_MINLIMIT, DEFAULT_CONNECTION_LIMIT);
            addInterval = config.getInt(MYSQL_CONNECTION_ADDINTERVAL, DEFAULT_CONNECTION_ADDINTERVAL);
        }
        else {
            // The driver class comes from the unprefixed key in both branches.
            driver = config.getString(MYSQL_JDBC_DRIVER);
            user = config.getString(prefix + MYSQL_JDBC_UID);
            pwd = config.getString(prefix + MYSQL_JDBC_PWD);
            loginTimeout = config.getInt(prefix + MYSQL_LOGIN_TIMEOUT, DEFAULT_LOGIN_TIMEOUT);
            queryTimeout = config.getInt(prefix + MYSQL_QUERY_TIMEOUT, DEFAULT_QUERY_TIMEOUT);
            maxLimit = config.getInt(prefix + MYSQL_CONNECTION_MAXLIMIT, DEFAULT_CONNECTION_MAXLIMIT);
            minLimit = config.getInt(prefix + MYSQL_CONNECTION_MINLIMIT, DEFAULT_CONNECTION_LIMIT);
            addInterval = config.getInt(prefix + MYSQL_CONNECTION_ADDINTERVAL, DEFAULT_CONNECTION_ADDINTERVAL);
        }

        open();
        Traces.pxlet.logDebug("connection initial of Config:");
    }

    private void open(String driver, String url, String user, String pwd, int loginTimeout, int queryTimeout,
            int maxLimit, int minLimit, int addInterval, String instanceName) {
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.pwd = pwd;
        this.loginTimeout = loginTimeout;
        this.queryTimeout = queryTimeout;
        this.maxLimit = maxLimit;
        this.minLimit = minLimit;
        this.addInterval = addInterval;
        open();
        Traces.pxlet.logDebug("open( ):");
    }

    /**
     * The null check under the lock means only the first call builds the pool; settings stored by
     * later init calls are not applied to it.
     */
    private synchronized void open() {
        if (mds == null) {
            mds = new ComboPooledDataSource();
            try {
                // A rejected driver class is only logged; the pool is still configured and kept.
                mds.setDriverClass(driver);
            }
            catch (PropertyVetoException e) {
                Traces.pxlet.logWarn("initial the dirver error");
            }

            mds.setJdbcUrl(url);
            mds.setUser(user);
            mds.setPassword(pwd);
            // The pool starts at minLimit connections, keeps at least that many and grows by
            // addInterval up to maxLimit: with defaults it starts at 5 and grows once to 10.
            mds.setInitialPoolSize(minLimit);
            mds.setMinPoolSize(minLimit);
            // 增长步长
            mds.setAcquireIncrement(addInterval);
            mds.setMaxPoolSize(maxLimit);
            // 空闲时间 单位:秒
            mds.setMaxIdleTime(1800);
            // 检查时间 单位:秒
            mds.setIdleConnectionTestPeriod(60);

            // Connections idle for 1800 seconds (30 minutes) are discarded and idle ones are
            // tested every 60 seconds; five helper threads do the pool's background work.
            mds.setNumHelperThreads(5);
            try {
                // Login timeout is in seconds under the JDBC DataSource contract; a failure here
                // is logged and setup continues.
                mds.setLoginTimeout(loginTimeout);
            }
            catch (SQLException e) {
                Traces.pxlet.logWarn("set the loginTimeout error:" + e);
            }
            Traces.pxlet.logNotice("MysqlConnectionPool connection pool is initializing");
            // initialize the pool
            try {
                // Taking and closing one connection makes c3p0 acquire its initial connections now
                // rather than on first use; if it fails the pool object is still kept, so later
                // get() calls try again.
                mds.getConnection().close();
            }
            catch (SQLException e) {
                Traces.pxlet.logWarn("initial the Connection Pool error:" + e);
            }
            // loginTimeout was set on the data source above and is logged here.
            Traces.pxlet.logNotice("Mysql connection pool is initialized successfully. the loginTimeout :"
                    + loginTimeout);
        }
    }

    /**
     * Errors are logged and null is returned instead of throwing, so callers must check the result
     * for null.
     */
    private Connection get() throws SQLException {
        Connection con = null;
        if (mds != null) {
            try {
                con = mds.getConnection();
            }
            catch (SQLException e) {
                Traces.pxlet.logWarn("get a connection with error:" + e);
            }
        }
        else {
            // Without a prior init, open() builds the pool from the current fields, which hold
            // null and 0 before any init call.
            open();
            try {
                con = mds.getConnection();
            }
            catch (SQLException e) {
                Traces.pxlet.logWarn("get a connection with open now:but error:" + e);
            }
        }
        Traces.pxlet.logDebug("get the connection from MysqlConnectionPool ");
        return con;
    }
}
