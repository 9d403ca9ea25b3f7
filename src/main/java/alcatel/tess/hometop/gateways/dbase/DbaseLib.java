package alcatel.tess.hometop.gateways.dbase;

import java.util.Vector;

//-----------------------------------------------------------------------
//*** classes
//-----------------------------------------------------------------------

/**
 * The DbaseLib class is used to handle connection to the DBASE server.
 */

public class DbaseLib {

  /**
   * The key identifier of the APPIDS table.
   */
  static public final int   DB_APPIDS_ID    = 0;

  /**
   * The key identifier of the SYSAUTH table (hash passwd entries).
   */
  static public final int   DB_SYSAUTH_ID   = 1;

  /**
   * The key identifier of the SYSFILE table (hash key entries).
   */
  static public final int   DB_SYSAPPL_ID   = 2;

  /**
   * The key identifier of the SYSPROP table (System properties).
   */
  static public final int   DB_SYSPROP_ID   = 3;

  /**
   * The key identifier of the SYSCONF table (System configuration).
   */
  static public final int   DB_SYSCONF_ID   = 4;

  /**
   * The key identifier of the SYSKEYS table (System encoding keys).
   */
  static public final int   DB_SYSKEYS_ID        = 5;

  /** The key identifier of the PLUGINS table. */
  static public final int DB_PLUGINS_ID = 6;

  /**
   * Used for the keepLock method; means there is not delay.
   */

  static public final int DB_NO_DELAY   = 0;
 
  /**
   * Used for the keepLock method; means there is a very large delay (0xFFFFFFF).
   */

  static public final int   DB_MAX_DELAY   = 0xFFFFFFF;

  /**
   * The communication class.
   */
  private com.caltarex.dbase.api.DbaseLib comDb  = null;

  /**
   * Object constructor.
   * @param  timeOut  Time-out of the network connection (in seconds).
   */

  public DbaseLib(
		  int		      timeOut
		  ) 
  {
    // timeOut is in seconds here, while setTimer takes milliseconds; both are passed to the API
    // object unchanged.
    comDb = new com.caltarex.dbase.api.DbaseLib(timeOut);
  }

  /** 
   * Disconnects from host.
   */
  public void			disconnect() 
    {
      comDb.disconnect();
    }

  /** 
   * Sets timer used for connecting to server.
   * @param timer New timer in milli-seconds.
   */
  public void setTimer(int timer) {comDb.setTimer(timer);}

  /**
   * Checks if the DbaseLib is connected to a server.
   * @return <code>true</code> if the connection is currently established, <code>false</code>
   * otherwise.
   */
  public boolean      isConnected() {return(comDb.isConnected());};

  /** 
   * Connects to host.
   * @param  hostName  Address of the machine on which the DBASE server runs. 
   * @param  port          Hostname IP port. 
   */
  public void			connect(
				String		hostName,
				int			port
				) throws DbaseException
  {
    try {
      comDb.connect(hostName,port);
    } catch (com.caltarex.dbase.api.DbaseException e) {
      // Only the numeric status is carried over. The API exception's message is dropped and it is
      // not set as cause, so callers must compare getStatus() with the DbaseException constants.
      // Every method below follows the same pattern.
      throw new DbaseException(e.getStatus());
    }
  }

  /** 
   * Creates a new record in the database.
   * @param  key     The key of the record (used for any following access 
   *                 to the record).
   * @param  record  The record itself. 
   * @param  timeOut The record expiration time out.
   */

  public void			put(
				byte[]			key,
				byte[]			record,
				int			timeOut
				) throws DbaseException
  {
      try {
	  // Per forceUpdate's note, put is for new keys only; an existing key is reported with
	  // DB_EXISTS. Replace a record with update or forceUpdate.
	  comDb.put(key, record, timeOut);
      } catch (com.caltarex.dbase.api.DbaseException e) {
	  throw new DbaseException(e.getStatus());
      }
  }

  /** 
   * Extracts a key from the list of keys of a given application.
   * @param  applId  The application identifier.
   * @param  list     Unused if applId is different from DB_KEY_LIST-
   *                  (-1 otherwise); not modified by the method.
   * @param  key      Out parameter containing the extracted key.
   */

  public byte[]			getKey(
				int			applId,
				byte[]  list,
				int			key
				) throws DbaseException
  {
    try {
      // The extracted key is the return value; the int key argument is passed through as given.
      return(comDb.getKey(applId,list,key));
    } catch (com.caltarex.dbase.api.DbaseException e) {
      throw new DbaseException(e.getStatus());
    }
  }

  /** 
   * Gets a record from the database.
   * @param  key         The record key.
   * @return The record.
   */
  public byte[]			get(
				byte[]			key
				) throws DbaseException
  {
    try {
      // A missing record is reported as DB_NOT_FOUND, not as a null result from this wrapper.
      return(comDb.get(key));
    } catch (com.caltarex.dbase.api.DbaseException e) {
      throw new DbaseException(e.getStatus());
    }
  }

  /** 
   * Checks records existence.
   * @param   key         The record key.
   */
  public boolean			check(
				byte[]			key
				) throws DbaseException
  {
    try {
      // Existence comes back as a boolean; failures of the exchange itself still surface as
      // DbaseException.
      return(comDb.check(key));
    } catch (com.caltarex.dbase.api.DbaseException e) {
      throw new DbaseException(e.getStatus());
    }
  }

  /** 
   * Updates a record in the database.
   * @param  key         The key of the record (used for any following access 
   *                     to the record).
   * @param  record      The new record itself. 
   */

  public void			update(
				byte[]			key,
				byte[]			record
				) throws DbaseException
  {
    try {
      // Unlike forceUpdate, this takes no expiration time-out. A missing record gives
      // DB_NOT_FOUND.
      comDb.update(key, record);
    } catch (com.caltarex.dbase.api.DbaseException e) {
      throw new DbaseException(e.getStatus());
    }
  }

  /** 
   * Updates a record in the database (this call must be used instead of be
   * "put" if the record already exists; calling "put" in this case will cause
   * a trap to be generated on the server).
   * @param  key         The key of the record (used for any following access 
   *                     to the record).
   * @param  record      The new record itself. 
   * @param  timeOut     The record expiration timer (in seconds).
   */

  public void			forceUpdate(
				byte[]			key,
				byte[]			record,
				int			timeOut
				) throws DbaseException
  {
    try {
      comDb.forceUpdate(key, record, timeOut);
    } catch (com.caltarex.dbase.api.DbaseException e) {
      throw new DbaseException(e.getStatus());
    }
  }

  /** 
   * Indicates to the database server that the record is still in use (the 
   * record expiration timer is reset).
   * @param  key         The record key.
   */
  public void			keepAlive(
				byte[]			key
				) throws DbaseException
  {
    try {
      comDb.keepAlive(key);
    } catch (com.caltarex.dbase.api.DbaseException e) {
      throw new DbaseException(e.getStatus());
    }
  }

  /** 
   * Removes a record in the database.
   * @param  key         The record key.
   */
  public void			remove(
				byte[]			key
				) throws DbaseException
  {
    try {
      comDb.remove(key);
    } catch (com.caltarex.dbase.api.DbaseException e) {
      throw new DbaseException(e.getStatus());
    }
  }

  /**
   * Resets the keepAlive timer.
   */

  public void			ping() throws DbaseException
  {
    try {
      comDb.ping();
    } catch (com.caltarex.dbase.api.DbaseException e) {
      throw new DbaseException(e.getStatus());
    }
  }

  /**
   * Removes all records from the database.
   */

  public void flush() throws DbaseException
  {
      try {
	  // Removes every record, not only those of one application.
	  comDb.flush();
      } catch (com.caltarex.dbase.api.DbaseException e) {
	  throw new DbaseException(e.getStatus());
      }
  }

  /** 
   * Sets or removes the lock on a record.
   * @param   key         The record key.
   * @param   lockFlag    true is setting the lock, false otherwise.
   */

  public void			lock(
				byte[]			key,
				boolean			lockFlag
				) throws DbaseException
  {
    try {
      // A second lock on the same record gives DB_LOCK_AGAIN; unlocking with no lock set gives
      // DB_NO_LOCK.
      comDb.lock(key,lockFlag);
    } catch (com.caltarex.dbase.api.DbaseException e) {
      throw new DbaseException(e.getStatus());
    }
  }

  /** 
   * Lists records (broadcasts a message to any server machine and waits for 
   * the key lists in the return messages for a specified time-out).
   * @param   list        Expression used for filtering records: it is a 
   *                      list containing the applicationId followed by a 
   *                      C null terminated string expression (without 
   *                      the quotes).
   */

  public Vector				list(
				      byte[]		list
				      ) throws DbaseException
  {
    try {
      // The filter bytes are the applicationId followed by a NUL-terminated expression. The Vector
      // is returned as the API built it.
      return(comDb.list(list));
    } catch (com.caltarex.dbase.api.DbaseException e) {
      throw new DbaseException(e.getStatus());
    }
  }

  /** 
   * Sets listening mode for events (an event occurs when a record is modifed 
   * or deleted).
   * @param   id       Identifier used for filtering records.
   */

  public void			listen(
				int			id
				) throws DbaseException
  {
    try {
      // Must be called before getEvent, which only reports events for the id set here.
      comDb.listen(id);
    } catch (com.caltarex.dbase.api.DbaseException e) {
      throw new DbaseException(e.getStatus());
    }
  }

  /** 
   * Returns the next event for the records specified in a previous call to 
   * the listen method (this method blocks until one event occurs or the 
   * associated time-out occurs).
   * @return   The event itself. 
   */

  public DbaseEvent		getEvent() throws DbaseException
  {
      try {
	  // Blocks until an event arrives or the time-out expires.
	  com.caltarex.dbase.api.DbaseEvent event = comDb.getEvent();
	  DbaseEvent ret = new DbaseEvent(event.getEvent());
	  // The key and value arrays are passed on as the API event returned them; no copy is made
	  // here.
	  ret.setKey(event.getKey());
	  ret.setValue(event.getValue());
	  return ret;
      } catch (com.caltarex.dbase.api.DbaseException e) {
	  throw new DbaseException(e.getStatus());
      }
  }

  /**
   * Loads certificates on the server.
   * @param certificates an array of bytes that contains certificates. Each certificate must be separated by a null-terminated character.
   */
  public void loadCertificates(byte[] certificates) throws DbaseException {
      try {
	  // Certificates in the buffer are separated by a NUL byte.
	  comDb.loadCertificates(certificates);
      } catch (com.caltarex.dbase.api.DbaseException e) {
	  throw new DbaseException(e.getStatus());
      }
  }

}
