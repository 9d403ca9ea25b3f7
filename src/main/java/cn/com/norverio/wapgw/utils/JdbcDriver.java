/*
 * Keeps byte-array key/value rows in database tables named FCDB_TABLE_<tableId>, each row carrying
 * an expiry time, an update time and the name of the instance that wrote it, and takes connections
 * from the MySQL or Oracle pool chosen by the "Push.persistenceClass" parameter. JdbcTable objects
 * register under their id, and the first one that checks expiry or updates starts a daemon timer
 * that runs this task at a fixed rate. Each run works out whether this instance is the master,
 * fetches due rows per table, deletes them, and passes each one to the table's handler. init must
 * run before register, since it picks the pool and sets the check interval the timer is scheduled
 * with. Every JDBC method borrows a connection, turns on auto-commit, runs one statement, and logs
 * any SQLException as a failure result instead of throwing it.
 */
package cn.com.norverio.wapgw.utils;

import alcatel.tess.hometop.gateways.utils.Traces;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.reporter.Reporter;
import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs as a TimerTask, and java.util.Timer lets a task be scheduled only once, which is why
 * register guards the scheduling with isTimerStarted.
 */
public class JdbcDriver extends TimerTask implements ProxyletConfigListener {
	
	

	/**
	 * SimpleDateFormat keeps mutable state while formatting, so every use goes through
	 * formatDebugTime, which locks on the shared instance.
	 */
	private static final SimpleDateFormat DEBUG_TIME_FORMAT = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
	
	private static String formatDebugTime( long time) {
		synchronized ( DEBUG_TIME_FORMAT) {
			return DEBUG_TIME_FORMAT.format( new Date( time));
		}
	}
	
	/**
	 * Each {0} is filled with "FCDB_TABLE_" plus the table id, and the ? markers are bound by
	 * position in the methods below, so changing a column list here means changing the setX/getX
	 * indexes that go with it.
	 */
	private static final MessageFormat INSERT_SQL = new MessageFormat( "insert into {0}(DB_KEY, DB_VALUE, EXPIRED_TIME, UPDATED_TIME, INSTANCE) values ( ?, ?, ?, ?, ?)");
	private static final MessageFormat UPDATE_SQL = new MessageFormat( "update {0} set DB_VALUE = ? , EXPIRED_TIME = ? , UPDATED_TIME = ? where DB_KEY = ?");
	/**
	 * get and query read the result columns by index as 1 value, 2 expiry, 3 update time, 4
	 * instance, and they depend on this order.
	 */
	private static final MessageFormat QUERY_SQL = new MessageFormat( "select DB_VALUE, EXPIRED_TIME, UPDATED_TIME, INSTANCE from {0} where DB_KEY = ?");
	private static final MessageFormat DELETE_SQL = new MessageFormat( "delete from {0} where DB_KEY = ?");
	
	/**
	 * Non-master form: only rows written by this instance whose expiry lies strictly between epoch
	 * 0 and the check time, at most 50000 per run. Rows stored with expiry 0 never match, so they
	 * are never expired by the timer.
	 */
	private static final MessageFormat QUERY_EXPIRED_SQL = new MessageFormat( "select DB_KEY, DB_VALUE, EXPIRED_TIME, UPDATED_TIME, INSTANCE from {0} where EXPIRED_TIME > ? and EXPIRED_TIME < ? and INSTANCE = ? order by DB_KEY limit 50000");
	
	/**
	 * Master form: this instance's rows due by the check time, plus rows of any instance whose
	 * expiry is older than the fourth parameter, the check time minus checkTimeout intervals.
	 */
	private static final MessageFormat QUERY_EXPIRED_ANY_SQL = new MessageFormat( "select DB_KEY, DB_VALUE, EXPIRED_TIME, UPDATED_TIME, INSTANCE from {0} where EXPIRED_TIME > ? and ( (EXPIRED_TIME < ? and INSTANCE = ? ) or EXPIRED_TIME < ?) order by DB_KEY limit 50000");
	private static final MessageFormat UPDATE_EXPIRED_SQL = new MessageFormat( "update {0} set EXPIRED_TIME = ? where DB_KEY = ?");
	/**
	 * Same pattern as the expiry queries, applied to UPDATED_TIME and with no row limit, so a row
	 * whose update time is 0 is never picked up.
	 */
	private static final MessageFormat QUERY_UPDATED_SQL = new MessageFormat( "select DB_KEY, DB_VALUE, EXPIRED_TIME, UPDATED_TIME, INSTANCE from {0} where UPDATED_TIME > ? and UPDATED_TIME < ? and INSTANCE = ?");
	private static final MessageFormat QUERY_UPDATED_ANY_SQL = new MessageFormat( "select DB_KEY, DB_VALUE, EXPIRED_TIME, UPDATED_TIME, INSTANCE from {0} where UPDATED_TIME > ? and ( (UPDATED_TIME < ? and INSTANCE = ? ) or UPDATED_TIME < ?)");
	private static final MessageFormat UPDATE_UPDATED_SQL = new MessageFormat( "update {0} set UPDATED_TIME = ? where DB_KEY = ?");

	/**
	 * These three match on both key and value, so they touch only the rows of a key that hold that
	 * exact value, as opposed to the key-only statements above.
	 */
	private static final MessageFormat DELETE_FROM_ENTRY_SQL = new MessageFormat( "delete from {0} where DB_KEY = ? and DB_VALUE = ?");
	private static final MessageFormat UPDATE_EXPIRED_FROM_ENTRY_SQL = new MessageFormat("update {0} set EXPIRED_TIME = ? where DB_KEY = ? and DB_VALUE = ?");
	private static final MessageFormat UPDATE_UPDATED_FROM_ENTRY_SQL = new MessageFormat( "update {0} set UPDATED_TIME = ? where DB_KEY = ? and DB_VALUE = ?");

	
	/**
	 * Read in reloadConfig: the interval in seconds between checks (default 60), and the number of
	 * intervals (default 5) after which the master takes over another instance's due rows.
	 */
	public static final String LISTENER_INTERVAL_KEY = "jdbc.listener.interval";
	public static final String LISTENER_TIMEOUT_KEY = "jdbc.listener.timeout";
	public static final String PUSH_PERSISTENCE_MYSQL = "com.caltarex.ppg.main.MysqlPushPersistence";
	public static final String PUSH_PERSISTENCE_ORACLE = "com.caltarex.ppg.main.OraclePushPersistence";
		
	/**
	 * One row of a FCDB_TABLE_<tableId> table, with both times in epoch milliseconds. The key and
	 * value arrays are stored by reference and are never copied.
	 */
	public static class Entry{
		
		private int tableId;

		private byte[] key;
		
		private byte[] value;
		
		/**
		 * Every constructor overwrites these initial values, so an Entry never keeps 1000 or its
		 * initial update time.
		 */
		private long expiredTime = 1000;
		
		private long updatedTime = 0;
		
		private String instance;
		
		/**
		 * Leaves expiry and update time at 0, which keeps a row inserted from it out of both timer
		 * queries, because they require a time greater than epoch 0.
		 */
		public Entry(int tableId, byte[] key, byte[] value) {
			
			this.tableId = tableId;
			this.key = key;
			this.value = value; 
			
			expiredTime = 0;
			updatedTime = 0;
		}
		
		public Entry(int tableId, byte[] key, byte[] value, long expiredTime) {
			this.tableId = tableId;
			this.key = key;
			this.value = value; 
			this.expiredTime = expiredTime;
			
			updatedTime = 0;
		}
		
		/**
		 * Used when rebuilding entries from result sets, where the instance column is known.
		 */
		public Entry(int tableId, byte[] key, byte[] value, long expiredTime, long updatedTime, String instance) {
			this.tableId = tableId;
			this.key = key;
			this.value = value; 
			this.expiredTime = expiredTime;
			this.updatedTime = updatedTime;
			this.instance = instance;
		}
		
		/**
		 * @return the expiredTime
		 */
		public long getExpiredTime() {
			return expiredTime;
		}

		/**
		 * @param expiredTime the expiredTime to set
		 */
		public void setExpiredTime(long expiredTime) {
			this.expiredTime = expiredTime;
		}

		/**
		 * @return the updatedTime
		 */
		public long getUpdatedTime() {
			return updatedTime;
		}

		/**
		 * @param updatedTime the updatedTime to set
		 */
		public void setUpdatedTime(long updatedTime) {
			this.updatedTime = updatedTime;
		}

		/**
		 * @return the value
		 */
		public byte[] getValue() {
			return value;
		}


		/**
		 * @param value the value to set
		 */
		public void setValue(byte[] value) {
			this.value = value;
		}


		/**
		 * @return the key
		 */
		public byte[] getKey() {
			return key;
		}

		/**
		 * @return the tableId
		 */
		public int getTableId() {
			return tableId;
		}
		
		/**
		 * @return the instance
		 */
		public String getInstance() {
			return instance;
		}
		
		/**
		 * @param instance the instance to set
		 */
		public void setInstance(String instance) {
			this.instance = instance;
		}
		
		
		@Override
		public String toString() {
			
			StringBuffer buffer = new StringBuffer();
			
			buffer.append("JdbcDriver.Entry {");
			buffer.append(" tableId = ").append(tableId);
			// Decodes the key with the platform default charset, for display only.
			buffer.append(", key = ").append(new String(key));
			buffer.append(", expiredTime = ").append(formatDebugTime(expiredTime));
			buffer.append(", updatedTime = ").append(formatDebugTime(updatedTime));
			buffer.append(", instance = ").append(instance);
			buffer.append(", value = ").append(Utils.dumpByteArray("", value));
			buffer.append(" }");
			
			return buffer.toString();
		}
	}
	
	
	
	/**
	 * Passed to Reporter in run to list the instances of this application, and compared against
	 * instanceName to decide whether this instance is master.
	 */
	private String application;
	
	/**
	 * Written into the INSTANCE column of rows this driver creates, and bound as the instance
	 * filter of the timer queries.
	 */
	private String instanceName;
	
	/**
	 * Query timeout in seconds, as setQueryTimeout expects, taken from the MySQL or Oracle
	 * parameter with a default of 10.
	 */
	private int jdbcTimeout;
	
	/**
	 * Timer period in milliseconds, e.g. 60 s configured gives 60000 ms. It is 0 until
	 * reloadConfig runs, and Timer rejects a non-positive period.
	 */
	private long checkInterval;
	
	/**
	 * Count of intervals, not a time. With 5 and a 60000 ms interval the master cutoff is 300000
	 * ms before the check time.
	 */
	private int checkTimeout;
	
	/**
	 * Indexed directly by table id, so register accepts only ids from 0 to 255. run scans the
	 * slots in index order.
	 */
	private JdbcTable[] tables = new JdbcTable[256];
	
	private boolean isTimerStarted;
	
	/**
	 * Daemon timer, so it does not keep the JVM alive on its own.
	 */
	private Timer timer = new Timer(true);   
	
	//class name of the configured push persistence, selects the connection pool
	private String currDriver;
		
	
	/**
	 * Table ids. register uses the last three to stagger the first check, and any other id, such
	 * as DB_PUSHREQ_ID, starts with no delay.
	 */
	public static final int DB_PUSHREQ_ID = 22; 
	public static final int DB_PUSHDELAY_ID = 23;
	public static final int DB_OLDPUSHREQ_ID = 37;
	public static final int DB_SMSDELIVERY_ID = 39;
	
	

	/**
	 * Leaves the pool unselected, so init must be called before any database method or
	 * getConnection fails.
	 */
	public JdbcDriver( String application, String instanceName) {
		this.application = application;
		this.instanceName = instanceName;
	}
		
	/**
	 * Selects the pool by the persistence class and initialises it. If the parameter matches
	 * neither class name, currDriver stays null and every later database call fails with the
	 * SQLException from getConnection.
	 */
	public void init( ProxyletConfig pc) throws ProxyletException {
		
		if ( pc.getStringParameter( "Push.persistenceClass").equals( PUSH_PERSISTENCE_MYSQL)) {
			MysqlConnectionPool.init(pc);
			currDriver = PUSH_PERSISTENCE_MYSQL;
			
		} else if ( pc.getStringParameter( "Push.persistenceClass").equals( PUSH_PERSISTENCE_ORACLE)) {
			OracleConnectionPool.init(pc);
			currDriver = PUSH_PERSISTENCE_ORACLE;
		}

		// Reads the timeouts and interval before listening for changes, so register sees a
		// non-zero checkInterval once init has finished.
		reloadConfig( pc);
		
		pc.registerProxyletConfigListener( this);
	}
	

	/**
	 * Picks up changed parameters without re-initialising the pools. The timer keeps the period it
	 * was scheduled with, but the new interval and timeout do change the master cutoff in the
	 * queries.
	 */
	public void configEvent( ProxyletConfigEvent event) throws ProxyletException {

		this.reloadConfig( event.getProxyletConfig());
	}

	/**
	 * Besides the timeouts, this can also switch currDriver to the other pool, and getConnection
	 * then asks that pool even if init never initialised it.
	 */
	private void reloadConfig(ProxyletConfig pc) throws ProxyletException {

		if ( pc.getStringParameter( "Push.persistenceClass").equals( PUSH_PERSISTENCE_MYSQL)) {
			this.jdbcTimeout = pc.getIntParameter( "wapgw.mysql.query.timeout", 10);
			currDriver = PUSH_PERSISTENCE_MYSQL;
			
		} else if ( pc.getStringParameter( "Push.persistenceClass").equals( PUSH_PERSISTENCE_ORACLE)) {
			this.jdbcTimeout = pc.getIntParameter( "wapgw.oracle.query.timeout", 10);;
			currDriver = PUSH_PERSISTENCE_ORACLE;
		}

		

		// The 1000L makes the product a long, so 60 becomes 60000 ms with no int overflow.
		this.checkInterval = pc.getIntParameter( LISTENER_INTERVAL_KEY, 60) * 1000L;
		this.checkTimeout = pc.getIntParameter( LISTENER_TIMEOUT_KEY, 5);	
	}
	
	
	/**
	 * A second table with the same id replaces the first. An id outside 0 to 255 throws
	 * ArrayIndexOutOfBoundsException before the timer is considered.
	 */
	public void register( JdbcTable table){

		tables[ table.getTableId()] = table;
		
		
		//register monitors of each tables
		if ( !this.isTimerStarted && (table.isCheckingExpired() || table.isCheckingUpdated())){
	
			//initial delay of the first check depends on the table
			int timerRandom = 0;
			// Only the first checking table that is registered decides the initial delay, e.g.
			// 25000 ms when it is DB_PUSHDELAY_ID. Tables registered later share the timer that is
			// already running.
			if(table.getTableId()==DB_PUSHDELAY_ID){
				timerRandom = 25000;
			}else if(table.getTableId()==DB_OLDPUSHREQ_ID){
				timerRandom = 28000;
			}else if(table.getTableId()==DB_SMSDELIVERY_ID){
				timerRandom = 35000;
			}
			
			// Fixed-rate scheduling: after a slow run, the delayed runs follow one another quickly
			// until the schedule catches up.
			timer.scheduleAtFixedRate( this, timerRandom, this.checkInterval);

			// Set only after scheduling succeeds, so if scheduling throws, a later register tries
			// again.
			this.isTimerStarted = true;
			
			if ( isEnableDebug()) {
							
				debug( "JdbcDriver.register : Timer started");
			}
		}
	}
	
	/**
	 * Each run uses one currentTime as the end bound for every table, so all tables are checked
	 * against the same instant.
	 */
	@Override
	public void run() {
		
		// Collections.max throws NoSuchElementException if Reporter lists no instances. The catch
		// below logs that and skips the whole run. The master is the instance whose AppState sorts
		// highest.
		try {
			
			//get the current time in millisecond
			long currentTime = System.currentTimeMillis();
			
			//get the instanceName of max activity
			AppState maxInstance = (AppState) Collections.max( Reporter.getInstanceInfoOfApplication( this.application));
			
			//get the flag if the current instance which is max activity
			boolean isMaster = maxInstance.getInstance().equals( this.instanceName); 
			
			if ( isEnableDebug()) {
				
				debug( "JdbcDriver.run : " + "maxInstance = " + maxInstance + ", instanceName = " + this.instanceName + ", isMaster = " + isMaster);
			}

			
			//handle each tables
			for ( int i=0; i<this.tables.length; ++i){
				
				//if the current table is null? go to next table
				JdbcTable table = this.tables[ i];
				// Unregistered slots are skipped, so the loop costs little beyond the 256 array
				// reads.
				if ( null == table) {
					
					continue;
				}
				
				//table check expired 
				if ( table.isCheckingExpired()){
					
					//query expired entries currently
					List entries = this.queryExpired( table.getTableId(), currentTime, isMaster);
					
					//now delete all expired entries in database
					delete( table.getTableId(), entries);
					
					//handle each entry
					for ( Iterator j=entries.iterator(); j.hasNext();) {
					
						Entry entry = ( Entry) j.next();
						
						// The rows were already deleted, so an entry whose handler throws is not
						// delivered again. The throw also ends this run for the remaining tables.
						// If the delete failed, it was only logged, the entries are still handled,
						// and they stay in the table for the next run.
						table.handleExpired( entry.getKey(), entry.getValue(), entry.getExpiredTime());
					}
				}
				
				// Handled after the expiry pass, so a table that checks both can get an entry
				// through both handlers in one run if its row matched both queries.
				if ( table.isCheckingUpdated()){
					
					List entries = this.queryUpdated( table.getTableId(), currentTime, isMaster);
					
					//now delete all updated entries in database
					delete( table.getTableId(), entries);
					
					//handle each entry
					for ( Iterator j=entries.iterator(); j.hasNext();) {
					
						Entry entry = ( Entry) j.next();
						
						table.handleUpdated( entry.getKey(), entry.getValue(), entry.getUpdatedTime());
					}
				}
			}
			
		} catch (Exception e) {
			
			// Catches every Exception, so one failed run does not cancel the timer task and the
			// next scheduled run still happens.
			warn("Failed to check JDBC database", e);
		}
	}
	
	
	/**
	 * JDBC operations
	 */
	
	
	boolean insert( Entry entry) {
		
		// Writes to the caller's Entry directly, so the caller sees the instance filled in after
		// the call.
		if ( null == entry.getInstance()) {
			
			entry.instance = this.instanceName;
		}
		
		// Unlike update, this leaves an update time of 0 as it is, and a row stored at epoch 0 is
		// not seen by the updated-row check.
		String sql = INSERT_SQL.format( new Object[] { "FCDB_TABLE_" + entry.getTableId()});
		
		
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.insert : sql = " + sql + ", entry = " + entry);
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
			
			//execute update
			PreparedStatement stmt = null;
			
			try {
				
				stmt = conn.prepareStatement( sql);
				
				// Applies to each statement created from this connection, in seconds.
				stmt.setQueryTimeout(jdbcTimeout);
				
				stmt.setBytes(1, entry.getKey());
				stmt.setBytes(2, entry.getValue());
				// Times are stored as Timestamp values built from epoch milliseconds and are read
				// back with getTime().
				stmt.setTimestamp(3, new Timestamp( entry.getExpiredTime()));
				stmt.setTimestamp(4, new Timestamp( entry.getUpdatedTime()));
				stmt.setString(5, entry.getInstance());
				

				// Returns true when at least one row was written. Zero rows is logged as a
				// warning, and a database error comes back as false from the catch.
				if ( 0 < stmt.executeUpdate()) {
					
					return true;
				}
				
				warn( "JdbcDriver.insert : Failed to insert entry to database. " +
						"sql = " + sql + ", entry = " + entry);
				
				return false;
				
			} finally {
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
		
		} catch( SQLException e) {
			
			warn( "JdbcDriver.insert : ", e);
			
			return false;
		}
	}

	boolean update( Entry entry){
		
		// Stamps the current time when none is given, so the row becomes visible to the next
		// updated-row check whose end time is later than this moment.
		if ( 0 == entry.getUpdatedTime()) {
			
			entry.setUpdatedTime( System.currentTimeMillis());
		}
		
		if ( null == entry.getInstance()) {
			
			entry.instance = this.instanceName;
		}
		
		// The instance filled in above is not a column of UPDATE_SQL, so the row keeps the
		// INSTANCE it was inserted with. All rows sharing the key are changed.
		String sql = UPDATE_SQL.format( new Object[] { "FCDB_TABLE_" + entry.getTableId()});
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.update : sql = " + sql + ", entry = " + entry);
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
			
			//execute update
			PreparedStatement stmt = null;
			
			try {
				
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				// Bind order follows UPDATE_SQL: value, expiry, update time, then the key in the
				// where clause.
				stmt.setBytes(1, entry.getValue());
				stmt.setTimestamp(2, new Timestamp( entry.getExpiredTime()));
				stmt.setTimestamp(3, new Timestamp( entry.getUpdatedTime()));
				stmt.setBytes(4, entry.getKey());

				if ( 0 < stmt.executeUpdate()) {
					
					return true;
				}
				
				warn( "JdbcDriver.update : Failed to update entry to database. " +
						"sql = " + sql + ", entry = " + entry);
				
				return false;
				
			} finally {
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
		
		} catch( SQLException e) {
			
			warn( "JdbcDriver.update : ", e);
			
			return false;
		}
	}

	Entry get( int tableId, byte[] key) {
		
		// Null or empty keys return null without touching the database, the same result as a
		// missing row or a database error.
		if ( null == key || 0 == key.length) {
			
			return null;
		}
		
		String sql = QUERY_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.get : sql = " + sql + ", key = " + new String( key));
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
		
			//execute query
			PreparedStatement stmt = null;
			ResultSet result = null;
			
			debug( "start the executeQuery");
			
			try {
				
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				stmt.setBytes(1, key);
				
				debug( "set the PerpatedStatement");	
				
				result = stmt.executeQuery();
				
				debug( "end the executeQuery the the ResultSet " + result);
				
				
				if ( result.next()) {
					
					// Only the first row is used if several share the key. query returns all of
					// them.
					byte[] value = result.getBytes(1);
					
					Timestamp expiredTime = result.getTimestamp(2);
					
					Timestamp updatedTime = result.getTimestamp(3);
					
					String instance = result.getString(4);
					
					//create new entry
					Entry entry = new JdbcDriver.Entry( tableId, key, value, expiredTime.getTime(), updatedTime.getTime(), instance);
					
					if ( isEnableDebug()) {
						
						debug( "JdbcDriver.get : entry = " + entry);
					}
					
					return entry;
				}
				
				if ( isEnableDebug()) {
					
					debug( "JdbcDriver.get : Failed to get entry from database. " +
							"sql = " + sql + ", key = " + new String( key));
				}
				
				return null;
				
			} finally {
				
				if ( null != result) {
					
					result.close();
				}
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
		
		} catch( SQLException e) {
			
			warn( "JdbcDriver.get : ", e);
			
			return null;
		}
	}
	
	List query( int tableId, byte[] key) {
		
		// Created before the key check so every path, including a database error, returns a
		// non-null list that may be empty.
		List entries = new ArrayList();
		
		if ( null == key || 0 == key.length) {
			
			return entries;
		}
		
		String sql = QUERY_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.query : sql = " + sql + ", key = " + new String( key));
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
		
			//execute query
			PreparedStatement stmt = null;
			ResultSet result = null;
			
			try {
			
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				stmt.setBytes(1, key);
				
				result = stmt.executeQuery();
				
				// Every entry holds the same key array the caller passed in.
				while( result.next()) {
					
					byte[] value = result.getBytes(1);
					
					Timestamp expiredTime = result.getTimestamp(2);
					
					Timestamp updatedTime = result.getTimestamp(3);
					
					String instance = result.getString(4);
					
					
					//create new entry
					Entry entry = new JdbcDriver.Entry( tableId, key, value, expiredTime.getTime(), updatedTime.getTime(), instance);
					
					if ( isEnableDebug()) {
						
						debug( "JdbcDriver.query : entry = " + entry);
					}
					
					//add current entry to list
					entries.add( entry);
				}
				
				
				
				if ( entries.size() == 0){
					
					if ( isEnableDebug()) {
						
						debug( "JdbcDriver.query : failed to get entries from database. " +
								"sql = " + sql + ", key = " + new String( key));
					}
					
				}
				
				// The finally block still closes the result set and statement and releases the
				// connection after this return value is decided.
				return entries;
				
			} finally {
				
				if ( null != result) {
					
					result.close();
				}
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
		
		} catch( SQLException e) {
			
			warn( "JdbcDriver.query : ", e);
			
			return entries;
		}
	}
	
	/**
	 * Deletes every row with this key and returns true when at least one was removed.
	 */
	boolean delete( int tableId, byte[] key){
		
		if ( null == key || 0 == key.length) {
			
			return false;
		}
		
		String sql = DELETE_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.delete : sql = " + sql + ", key = " + new String( key));
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
			
			//execute update
			PreparedStatement stmt = null;
			
			try {
				
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				stmt.setBytes(1, key);
				
				// Zero rows deleted is treated as a failure and logged as a warning.
				if ( 0 < stmt.executeUpdate()) {
					
					return true;
				}
				
				warn( "JdbcDriver.delete : Failed to delete entry to database. " +
						"sql = " + sql + ", key = " + new String( key));
				
				return false;
				
			} finally {
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
		
		} catch( SQLException e) {
			
			warn( "JdbcDriver.delete : ", e);
			
			return false;
		}
	}
	
	/**
	 * Deletes by key only, so other rows sharing a key with a listed entry go as well, even if
	 * they were not in the list. Errors are logged and not returned.
	 */
	void delete( int tableId, List entries) {
		
		if ( entries.isEmpty()) {
			
			return;
		}
		
		String sql = DELETE_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.delete : sql = " + sql);
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
			
			//execute update
			PreparedStatement stmt = null;
			
			try {
				
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				// Statements are queued and sent in groups of 256, so at most 256 keys wait in one
				// batch.
				for ( int i=0; i<entries.size(); ++i) {
					
					//set current entry
					stmt.setBytes( 1, ((Entry) entries.get( i)).getKey());
					
					//add batch
					stmt.addBatch();
					
					//if 256 batched and execute current batch
					if ( 255 == i % 256) {
						
						// Fires at i = 255, 511, ..., and each result index j maps back to entry i
						// - 255 + j.
						int[] resultArray = stmt.executeBatch();
						
						for ( int j=0; j<resultArray.length; ++j) {
							
							// A result of EXECUTE_FAILED is reported only when notice tracing is
							// on. Other results, including 0 rows, are accepted silently.
							if ( Statement.EXECUTE_FAILED == resultArray[ j] && isEnableNotice()) {
								
								notice( "JdbcDriver.delete : " +
										"Failed to delete entry. " +
										"sql = " + sql + ", " +
										"entry = " + ((Entry) entries.get( i - 255 + j)));
							}
						}						
					}
				}
				
				// Sends what remains after the last full group. For 600 entries, full groups ran
				// at i = 255 and 511, and this batch holds entries 512 to 599.
				int[] resultArray = stmt.executeBatch();				
				
				//the last batch holds the entries after the last full 256 block
				int batchStart = entries.size() - entries.size() % 256;
				
				// With 600 entries, batchStart is 600 - 88 = 512, so result j belongs to entry 512
				// + j.
				for ( int j=0; j<resultArray.length; ++j) {
					
					if ( Statement.EXECUTE_FAILED == resultArray[ j] && isEnableNotice()) {
						
						notice( "JdbcDriver.delete : " +
								"Failed to delete entry. " +
								"sql = " + sql + ", " +
								"entry = " + ((Entry) entries.get( batchStart + j)));
					}
				}
				
			} finally {
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
		
		} catch( SQLException e) {
			
			warn( "JdbcDriver.delete : ", e);
		}
	}

	/**
	 * query expired entries in database
	 */
	List queryExpired( int tableId, long end, boolean isMaster) {
		
		List entries = new ArrayList();
		
		//sql for query expired entries
		String sql = null;
		
		// The master form also takes over other instances' rows once they are more than
		// checkTimeout intervals overdue.
		if ( isMaster) {
						
			sql = QUERY_EXPIRED_ANY_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
			
		} else {
			
			sql = QUERY_EXPIRED_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
		}
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.queryExpired : sql = " + sql +
					", end = " + formatDebugTime( end) +
					", isMaster = " + isMaster);
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
			
			//execute query
			PreparedStatement stmt = null;
			ResultSet result = null;
			

			try {
				
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				// The lower bound of epoch 0 leaves out rows stored with a zero expiry.
				stmt.setTimestamp(1, new Timestamp( 0));
				stmt.setTimestamp(2, new Timestamp( end));
				stmt.setString(3, this.instanceName);
				
				if ( isMaster) {
					
					// Example: end 1000000 ms, checkInterval 60000, checkTimeout 5 gives a cutoff
					// of 700000 ms. The int times long product is computed as a long.
					stmt.setTimestamp(4, new Timestamp( end - this.checkTimeout * this.checkInterval));
				}
				
				// Rows come back ordered by key. Non-matching instance rows wait for the master to
				// pass their cutoff.
				result = stmt.executeQuery();
				
				while ( result.next()) {
					
					byte[] key = result.getBytes(1);
					byte[] value = result.getBytes(2);
					
					Timestamp expiredTime = result.getTimestamp(3);
					
					Timestamp updatedTime = result.getTimestamp(4);
					
					String instance = result.getString(5);
					
					
					//create new entry
					Entry entry = new Entry( tableId, key, value, expiredTime.getTime(), updatedTime.getTime(), instance);
					
					if ( isEnableDebug()) {
						
						debug( "JdbcDriver.queryExpired : entry = " + entry);
					}
					
					//add current entry to list
					entries.add( entry);
				}
				
				return entries;
				
			} finally {
				
				if ( null != result) {
					
					result.close();
				}
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
			
		} catch( SQLException e) {
			
			warn( "JdbcDriver.queryExpired : ", e);
			
			return entries;
		}
	}
	
	/**
	 * set the expired time of specified entry
	 */
	boolean setExpired( int tableId, byte[] key, long expiredTime) {
		
		// Changes the expiry of every row with this key. Null or empty keys return false without a
		// query.
		if ( null == key || 0 == key.length) {
			
			return false;
		}
		String sql = UPDATE_EXPIRED_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.setExpired : " + "sql = " + sql +
					", key = " + new String( key) +
					", expiredTime = " + formatDebugTime( expiredTime));
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
			
			//execute update
			PreparedStatement stmt = null;
			
			try {
				
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				// A time of 0 takes the row out of the expiry check, because the queries require a
				// time after epoch 0.
				stmt.setTimestamp(1, new Timestamp( expiredTime));
				stmt.setBytes(2, key);
				
				if ( 0 < stmt.executeUpdate()) {
					
					return true;
				}
				
				warn( "JdbcDriver.setExpired : Failed to set the expired of entry. " +
						"sql = " + sql + ", key = " + new String( key));
				
				return false;
				
			} finally {
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
			
		} catch( SQLException e) {
			
			warn( "JdbcDriver.setExpired : ", e);
			
			return false;
		}
	}
	/**
	 * Mirrors queryExpired for UPDATED_TIME, using the same master cutoff and bindings and with no
	 * row limit.
	 */
	List queryUpdated( int tableId, long end, boolean isMaster) {
		
		List entries = new ArrayList();
		
		String sql = null;
		
		if ( isMaster) {
						
			sql = QUERY_UPDATED_ANY_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
			
		} else {
			
			sql = QUERY_UPDATED_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
		}
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.queryUpdated : sql = " + sql +
					", end = " + formatDebugTime( end) +
					", isMaster = " + isMaster);
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
			
			//execute query
			PreparedStatement stmt = null;
			ResultSet result = null;

			try {
				
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				// The lower bound of epoch 0 leaves out rows whose update time was never set, such
				// as rows inserted with 0.
				stmt.setTimestamp(1, new Timestamp( 0));
				stmt.setTimestamp(2, new Timestamp( end));
				stmt.setString(3, this.instanceName);
				
				if ( isMaster) {
					
					// Parameter 4 exists only in the master SQL, so binding it is limited to that
					// case.
					stmt.setTimestamp(4, new Timestamp( end - this.checkTimeout * this.checkInterval));
				}
				
				result = stmt.executeQuery();
				
				while ( result.next()) {
					
					byte[] key = result.getBytes(1);
					byte[] value = result.getBytes(2);
					
					Timestamp expiredTime = result.getTimestamp(3);
					
					Timestamp updatedTime = result.getTimestamp(4);
					
					String instance = result.getString(5);
					
					
					//create new entry
					Entry entry = new Entry( tableId, key, value, expiredTime.getTime(), updatedTime.getTime(), instance);
					
					if ( isEnableDebug()) {
						
						debug( "JdbcDriver.queryUpdated : entry = " + entry);
					}
					
					//add current entry to list
					entries.add( entry);
				}
				
				return entries;
				
			} finally {
				
				if ( null != result) {
					
					result.close();
				}
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
			
		} catch( SQLException e) {
			
			warn( "JdbcDriver.queryUpdated : ", e);
			
			return entries;
		}
	}
	
	/**
	 * set the updated time of specified entry
	 */
	boolean setUpdated( int tableId, byte[] key, long updatedTime) {
		
		// Changes the update time of every row with this key, so rows become due for the
		// updated-row check once their time is before a check's end time.
		if ( null == key || 0 == key.length) {
			
			return false;
		}
		
		String sql = UPDATE_UPDATED_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.setUpdated : " + "sql = " + sql +
					", key = " + new String( key) +
					", updatedTime = " + formatDebugTime( updatedTime));
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
			
			//execute update
			PreparedStatement stmt = null;
			
			try {
				
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				stmt.setTimestamp(1, new Timestamp( updatedTime));
				stmt.setBytes(2, key);
				
				if ( 0 < stmt.executeUpdate()) {
					
					return true;
				}
				
				warn( "JdbcDriver.setUpdated : Failed to set the updated of entry. " +
						"sql = " + sql + ", key = " + new String( key));
				
				return false;
				
			} finally {
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
			
		} catch( SQLException e) {
			
			warn( "JdbcDriver.setUpdated : ", e);
			
			return false;
		}
	}
	
	/**
	 * delete specified entry from database
	 */
	boolean delete( int tableId, byte[] key, byte[] value) {
		
		// Both key and value must be non-empty. Only rows matching both are removed.
		if ( null == key || 0 == key.length || null == value || 0 == value.length) {
			
			return false;
		}
		
		String sql = DELETE_FROM_ENTRY_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.delete : sql = " + sql + ", key = " + (new String( key)) + ", value = " + new String( value));
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
			
			//execute update
			PreparedStatement stmt = null;
			
			try {
				
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				stmt.setBytes(1, key);
				stmt.setBytes(2, value);
				
				// executeUpdate returns a row count, so this is true for any count other than
				// EXECUTE_FAILED, including 0 rows deleted.
				if ( Statement.EXECUTE_FAILED == stmt.executeUpdate()) {
					
					warn( "JdbcDriver.delete : Failed to delete entry. " +
							"sql = " + sql + ", key = " + (new String( key)) + ", value = " + new String( value));
					
					return false;
					
				} else {
					
					return true;
				}
				
			} finally {
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
			
		} catch( SQLException e) {
			
			warn( "JdbcDriver.delete : ", e);
			
			return false;
		}		
	}
	
	/**
	 * set the expired time of specified entry
	 */
	boolean setExpired( int tableId, byte[] key, byte[] value, long expiredTime) {
		
		// Changes the expiry only of the rows holding this key and value pair, and returns true
		// when at least one matched.
		if ( null == key || 0 == key.length || null == value || 0 == value.length) {
			
			return false;
		}
		
		String sql = UPDATE_EXPIRED_FROM_ENTRY_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.setExpired : sql = " + sql +
					", key = " + new String( key) +
					", value = " + new String( value) +
					", expiredTime = " + formatDebugTime( expiredTime));
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
			
			//execute update
			PreparedStatement stmt = null;
			
			try {
				
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				// Bind order follows UPDATE_EXPIRED_FROM_ENTRY_SQL: new time, key, value.
				stmt.setTimestamp(1, new Timestamp( expiredTime));
				stmt.setBytes(2, key);
				stmt.setBytes(3, value);
				
				if ( 0 < stmt.executeUpdate()) {
					
					return true;
				}
				
				warn( "JdbcDriver.setExpired : Failed to set the expired of entry. " +
						"sql = " + sql + ", key = " + new String( key) + ", value = " + new String( value));
				
				return false;
				
			} finally {
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
			
		} catch( SQLException e) {
			
			warn( "JdbcDriver.setExpired : ", e);
			
			return false;
		}
	}

	/**
	 * set the updated time of specified entry
	 */
	boolean setUpdated( int tableId, byte[] key, byte[] value, long updatedTime) {
		
		// Same as the key-only setUpdated, but restricted to rows whose value also matches.
		if ( null == key || 0 == key.length || null == value || 0 == value.length) {
			
			return false;
		}
		
		String sql = UPDATE_UPDATED_FROM_ENTRY_SQL.format( new Object[] { "FCDB_TABLE_" + tableId});
		
		if ( isEnableDebug()) {
			
			debug( "JdbcDriver.setUpdated : " +
					"sql = " + sql +
					", key = " + new String( key) +
					", value = " + new String( value) +
					", updatedTime = " + formatDebugTime( updatedTime));
		}
		
		try {
			
			//get a connection from pool
			Connection conn = getConnection();

			//set auto commit true
			enableAutoCommit( conn);
			
			//execute update
			PreparedStatement stmt = null;
			
			try {
				
				stmt = conn.prepareStatement( sql);
				stmt.setQueryTimeout(jdbcTimeout);

				stmt.setTimestamp(1, new Timestamp( updatedTime));
				stmt.setBytes(2, key);
				stmt.setBytes(3, value);
				
				if ( 0 < stmt.executeUpdate()) {
					
					return true;
				}
				
				warn( "JdbcDriver.setUpdated : Failed to set the updated of entry. " +
						"sql = " + sql + ", key = " + new String( key) + ", value = " + new String( value));
				
				return false;
				
			} finally {
				
				if ( null != stmt) {
					
					stmt.close();
				}
				
				if ( null != conn) {
					
					this.releaseConnection( conn);
				}
			}
			
		} catch( SQLException e) {
			
			warn( "JdbcDriver.setUpdated : ", e);
			
			return false;
		}
	}
	
	
	
	
	/**
	 * currDriver is null before init or when the configured persistence class matched neither
	 * pool. Both cases, and any other value, turn into a SQLException that callers log.
	 */
	private Connection getConnection() throws SQLException {
		Connection connection = null;
		
		debug("getConnection for the "+ currDriver);
		
		if(currDriver == null){
			throw new SQLException("a null connection Driver");
		}
		
		if(currDriver.equals(PUSH_PERSISTENCE_MYSQL)){
			connection = MysqlConnectionPool.getConnection();
		}else if(currDriver.equals(PUSH_PERSISTENCE_ORACLE)){
			connection = OracleConnectionPool.getConnection();
		}else{
			throw new SQLException("a invalid connection Driver :"+ currDriver);
		}
		// The pools give null when the database cannot be reached.
		if (connection == null)
			throw new SQLException("no connection to the database");
		return connection;
	}
	
	/**
	 * MySQL connections go back to their pool. For any other driver, Oracle included, the
	 * connection is closed directly.
	 */
	private void releaseConnection(Connection connection) throws SQLException{
		
		debug("releaseConnection for the jdbcDriver = " + currDriver);
		
		if(currDriver!=null && currDriver.equals(PUSH_PERSISTENCE_MYSQL)){
			MysqlConnectionPool.releaseConnection(connection);
		}else{
			connection.close();
		}
			
	}
	
	/**
	 * With auto-commit on, each statement and each batch is committed by the driver, so these
	 * methods never call commit.
	 */
	private void enableAutoCommit(Connection connection) throws SQLException{
		
		// A connection that cannot be switched is handed back before the exception goes on.
		try {
			connection.setAutoCommit( true);
		} catch ( SQLException e) {
			this.releaseConnection( connection);
			throw e;
		}
	}
	
	private boolean isEnableDebug(){
		//7 is the debug trace level
		return Traces.def.isEnabled( 7);
	}
	/**
	 * Logs without checking the level itself, so callers guard with isEnableDebug when building
	 * the message costs something.
	 */
	private void debug(String content){
		Traces.def.logDebug(content);
	}
	private boolean isEnableNotice(){
		//5 is the notice trace level
		return Traces.def.isEnabled( 5);
	}
	private void notice(String content){
		Traces.def.logNotice(content);
	}
	
	private void warn(String content){
		Traces.def.logWarn(content);
	}
	/**
	 * Passes the exception along so the trace can include its details. Every JDBC method's catch
	 * uses this.
	 */
	private void warn(String content, Throwable e){
		Traces.def.logWarn(content, e);
	}
}
