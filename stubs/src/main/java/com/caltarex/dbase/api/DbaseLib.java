/*
 * Stand-in for the legacy database client, which cannot be had: see README. It works on one
 * table of the FastCache stand-in server.
 */
package com.caltarex.dbase.api;

import java.util.Vector;

/**
 * The legacy database API: a connection to the server working on one table. Timers are in
 * seconds (0: none).
 */
public class DbaseLib {

  /**
   * @param tableId the table the connection works on
   */
  public DbaseLib(int tableId) {
    this.table = tableId;
  }

  public void connect(String host, int port) throws DbaseException {
    try {
      fc = new FastCache("DbaseLib", host, port);
    } catch (FastCacheException e) {
      throw new DbaseException(-4, e.getMessage());
    }
  }

  public void disconnect() {
    if (fc != null)
      fc.disconnect();
    fc = null;
  }

  /**
   * Sets how long getEvent waits, in milliseconds (0: no limit).
   */
  public void setTimer(int ms) {
    this.eventTimeout = ms;
  }

  public boolean isConnected() {
    return fc != null;
  }

  /**
   * Inserts a record; an existing key gives -14.
   */
  public void put(byte[] key, byte[] record, int timeOut) throws DbaseException {
    try {
      handle().put(table, key, record, timeOut);
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  /**
   * Creates a record under a new unique key of keyLength bytes starting with the prefix, in the
   * table applId, and returns the key.
   */
  public byte[] getKey(int applId, byte[] prefix, int keyLength) throws DbaseException {
    try {
      return handle().getKey(applId, new String(prefix, 0), keyLength, null, 0);
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  public byte[] get(byte[] key) throws DbaseException {
    try {
      return handle().get(table, key);
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  public boolean check(byte[] key) throws DbaseException {
    try {
      return handle().check(table, key);
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  /**
   * Replaces an existing record, without a timer.
   */
  public void update(byte[] key, byte[] record) throws DbaseException {
    try {
      handle().update(table, key, record, 0, false);
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  /**
   * Stores a record, whether it exists or not.
   */
  public void forceUpdate(byte[] key, byte[] record, int timeOut) throws DbaseException {
    try {
      handle().update(table, key, record, timeOut, true);
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  /**
   * Restarts the timer of a record with its time-out.
   */
  public void keepAlive(byte[] key) throws DbaseException {
    try {
      handle().keepAlive(table, key);
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  public void remove(byte[] key) throws DbaseException {
    try {
      handle().remove(table, key);
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  public void ping() throws DbaseException {
    try {
      handle().ping();
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  /**
   * Removes every record of the table.
   */
  public void flush() throws DbaseException {
    try {
      handle().flush(table);
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  public void lock(byte[] key, boolean lock) throws DbaseException {
    try {
      handle().lock(table, key, lock);
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  /**
   * Returns the keys (byte[]) of the table that start with the given bytes, up to a NUL if any.
   */
  public Vector list(byte[] filter) throws DbaseException {
    int end = 0;
    while (end < filter.length && filter[end] != 0)
      end++;
    byte[] prefix = new byte[end];
    System.arraycopy(filter, 0, prefix, 0, end);
    try {
      handle().listSetup(table, prefix, true);
      Vector entries = handle().listEntries(0);
      Vector keys = new Vector();
      for (int i = 0; i < entries.size(); i++)
        keys.add(((FastCache.Entry) entries.get(i)).getKey());
      return keys;
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  /**
   * Starts listening to the creations, updates and removals in the table id.
   */
  public void listen(int id) throws DbaseException {
    try {
      handle().setListenCriteria(id, 7, null);
      handle().activateListener();
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  /**
   * Waits for the next event, at most the time set by setTimer (-26 when it expires).
   */
  public DbaseEvent getEvent() throws DbaseException {
    try {
      FastCache.Entry entry = handle().getEvent(eventTimeout);
      if (entry == null)
        throw new DbaseException(-26, "no event within " + eventTimeout + " ms");
      DbaseEvent event = new DbaseEvent(entry.getEvent());
      event.setKey(entry.getKey());
      event.setValue(entry.getValue());
      return event;
    } catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  /**
   * The connections to the stand-in server are not encrypted: the certificates are not used.
   */
  public void loadCertificates(byte[] certificates) throws DbaseException {
  }

  private FastCache handle() throws DbaseException {
    if (fc == null)
      throw new DbaseException(-4, "not connected");
    return fc;
  }

  private final int table;
  private FastCache fc;
  private int eventTimeout;
}
