/*
 * Stand-in for the FastCache database client, which cannot be had: see README. It talks to the
 * stand-in server com.caltarex.dbase.server.FastCacheServer.
 */
package com.caltarex.dbase.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A handle on the FastCache database: tables (by number) of byte[] keys and values, with expiry
 * timers in seconds (0 for none), locks, list cursors and listeners. A handle may be shared by
 * threads. The server is found with the settings dbCache.host and dbCache.port, read from the
 * system properties, else from dbCache.properties on the classpath.
 */
public class FastCache {

  public FastCache() throws FastCacheException {
    this("NotSpecified");
  }

  public FastCache(String name) throws FastCacheException {
    this(name, setting("dbCache.host"), Integer.parseInt(setting("dbCache.port")));
  }

  FastCache(String name, String host, int port) throws FastCacheException {
    this.name = name;
    this.host = host;
    this.port = port;
    ping();
  }

  /**
   * Inserts an entry; the key must not exist.
   */
  public void put(int table, byte[] key, byte[] value, int timer) throws FastCacheException {
    call("put", table, key, value, seconds(timer));
  }

  public void put(int table, byte[] key, byte[] value, FastCacheTimer timer) throws FastCacheException {
    call("put", table, key, value, millis(timer));
  }

  /**
   * Replaces the value of an entry, or creates it if create is true.
   */
  public void update(int table, byte[] key, byte[] value, int timer, boolean create) throws FastCacheException {
    call("update", table, key, value, seconds(timer), create);
  }

  public void update(int table, byte[] key, byte[] value, FastCacheTimer timer, boolean create) throws FastCacheException {
    call("update", table, key, value, millis(timer), create);
  }

  public void update(int table, byte[] key, byte[] value, int timer, boolean create, String ip) throws FastCacheException {
    update(table, key, value, timer, create);
  }

  public byte[] get(int table, byte[] key) throws FastCacheException {
    return (byte[]) call("get", table, key);
  }

  public byte[] get(int table, byte[] key, String ip) throws FastCacheException {
    return get(table, key);
  }

  public boolean check(int table, byte[] key) throws FastCacheException {
    return ((Boolean) call("check", table, key)).booleanValue();
  }

  public void remove(int table, byte[] key) throws FastCacheException {
    call("remove", table, key);
  }

  public void remove(int table, byte[] key, String ip) throws FastCacheException {
    remove(table, key);
  }

  /**
   * Creates an entry under a new unique key of keyLength bytes which starts with the prefix, and
   * returns that key.
   */
  public byte[] getKey(int table, String prefix, int keyLength, byte[] value, int timer) throws FastCacheException {
    byte[] p = (prefix == null) ? new byte[0] : bytes(prefix);
    return (byte[]) call("getKey", table, p, keyLength, value, seconds(timer));
  }

  public byte[] getKey(int table, String prefix, int keyLength, byte[] value, int timer, String ip) throws FastCacheException {
    return getKey(table, prefix, keyLength, value, timer);
  }

  /**
   * Restarts the timer of an entry: it expires in the given seconds (0: never).
   */
  public void setTimer(int table, byte[] key, int timer) throws FastCacheException {
    call("setTimer", table, key, seconds(timer));
  }

  /**
   * Restarts the timer of an entry with its last duration.
   */
  void keepAlive(int table, byte[] key) throws FastCacheException {
    call("keepAlive", table, key);
  }

  public FastCacheTimer getTimerObject(int table, byte[] key) throws FastCacheException {
    return new FastCacheTimer(((Long) call("timer", table, key)).longValue());
  }

  /**
   * Locks (lock true) or unlocks an entry for this handle. Another handle can't lock it until it
   * is unlocked, removed, or this handle disconnects.
   */
  public void lock(int table, byte[] key, boolean lock) throws FastCacheException {
    call("lock", table, key, lock);
  }

  /**
   * Removes every entry of a table.
   */
  public void flush(int table) throws FastCacheException {
    call("flush", table);
  }

  public void ping() throws FastCacheException {
    call("ping");
  }

  public void putObject(int table, byte[] key, Object o, int maxAge) throws FastCacheException {
    if (o == null) {
      try {
        remove(table, key);
      } catch (FastCacheException e) {
        if (e.getCode() != FastCacheException.NO_DATA)
          throw e;
      }
      return;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(o);
      out.close();
    } catch (IOException e) {
      throw new FastCacheException(FastCacheException.BAD_REQUEST, "cannot serialize " + o.getClass().getName() + ": " + e);
    }
    update(table, key, bytes.toByteArray(), maxAge, true);
  }

  /**
   * Returns the object stored by putObject, or null if there is none.
   */
  public Object getObject(int table, byte[] key) throws FastCacheException {
    byte[] value = getOrNull(table, key);
    if (value == null)
      return null;
    try {
      return new ObjectInputStream(new ByteArrayInputStream(value)).readObject();
    } catch (Exception e) {
      throw new FastCacheException(FastCacheException.BAD_REQUEST, "cannot deserialize: " + e);
    }
  }

  public void putFcSerializable(int table, byte[] key, FastCacheSerializable o, int maxAge) throws FastCacheException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      o.writeToDbase(new DataOutputStream(bytes));
    } catch (IOException e) {
      throw new FastCacheException(FastCacheException.BAD_REQUEST, "cannot write " + o.getClass().getName() + ": " + e);
    }
    update(table, key, bytes.toByteArray(), maxAge, true);
  }

  /**
   * Reads the entry into the object; returns false if there is no entry.
   */
  public boolean getFcSerializable(int table, byte[] key, FastCacheSerializable o) throws FastCacheException {
    byte[] value = getOrNull(table, key);
    if (value == null)
      return false;
    try {
      o.readFromDbase(new DataInputStream(new ByteArrayInputStream(value)));
    } catch (IOException e) {
      throw new FastCacheException(FastCacheException.BAD_REQUEST, "cannot read " + o.getClass().getName() + ": " + e);
    }
    return true;
  }

  /**
   * Starts listing the entries of a table whose key starts with the prefix (null: all), in key
   * order; returns their count. The entries are then read with listEntries.
   * 
   * @param noThreadGlue without effect here: a handle is not bound to a thread
   */
  public synchronized int listSetup(int table, byte[] prefix, boolean noThreadGlue) throws FastCacheException {
    cursor = (Vector) call("list", table, prefix);
    return cursor.size();
  }

  /**
   * Returns the next entries of the list (FastCache.Entry), at most n (0: all), none at its end.
   */
  public synchronized Vector listEntries(int n) throws FastCacheException {
    if (cursor == null)
      throw new FastCacheException(FastCacheException.BAD_REQUEST, "no list set up");
    Vector entries = new Vector();
    while (cursor.size() > 0 && (n == 0 || entries.size() < n))
      entries.add(cursor.remove(0));
    return entries;
  }

  public synchronized void listDone() throws FastCacheException {
    cursor = null;
  }

  /**
   * Adds a criterion to the listener: the table, the events (1 create, 2 update, 4 delete, 32 the
   * existing entries first, as create events, 64 an entry of table 4096 once they are all sent)
   * and the key prefix (null: all keys).
   */
  public synchronized void setListenCriteria(int table, int events, byte[] prefix) {
    criteria.add(new Object[] { table, events, prefix });
  }

  public void activateListener() throws FastCacheException {
    activateListener(true);
  }

  /**
   * Starts listening with the criteria set: the events are then read with getEvent.
   * 
   * @param noThreadGlue without effect here: a handle is not bound to a thread
   */
  public synchronized void activateListener(boolean noThreadGlue) throws FastCacheException {
    if (listenLink != null)
      throw new FastCacheException(FastCacheException.BAD_REQUEST, "listener already active");
    final LinkedBlockingQueue queue = new LinkedBlockingQueue();
    try {
      final Link link = new Link(host, port);
      link.call(new Object[] { "listen", new Vector(criteria) });
      Thread reader = new Thread("FastCache listener " + name) {
        public void run() {
          try {
            while (true)
              queue.put(link.in.readObject());
          } catch (Exception e) {
            queue.add(LOST);
          }
        }
      };
      reader.setDaemon(true);
      reader.start();
      listenLink = link;
      events = queue;
    } catch (IOException e) {
      throw lost(e);
    }
  }

  /**
   * Waits for the next event of the listener.
   */
  public Entry getEvent() throws FastCacheException {
    return getEvent(0);
  }

  /**
   * Waits for the next event at most the given milliseconds (0: no limit); null if none came.
   */
  public Entry getEvent(long timeout) throws FastCacheException {
    LinkedBlockingQueue queue = events;
    if (queue == null)
      throw new FastCacheException(FastCacheException.BAD_REQUEST, "no active listener");
    Object o;
    try {
      o = (timeout == 0) ? queue.take() : queue.poll(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      throw new FastCacheException(FastCacheException.INTERRUPTED, "interrupted");
    }
    if (o == LOST) {
      queue.add(LOST);
      throw new FastCacheException(FastCacheException.CONNECTION, "connection to the FastCache server lost");
    }
    return (Entry) o;
  }

  /**
   * Closes the connections: the listener stops and its criteria are dropped, the locks of the
   * handle are released. The next call connects again.
   */
  public synchronized void disconnect() {
    if (link != null)
      link.close();
    if (listenLink != null)
      listenLink.close();
    link = listenLink = null;
    events = null;
    criteria.clear();
    cursor = null;
  }

  /**
   * An entry of a table, as listed or as an event of a listener.
   */
  public static class Entry implements Serializable {

    public Entry(int tableId, int event, byte[] key, byte[] value, FastCacheTimer timer) {
      this.tableId = tableId;
      this.event = event;
      this.key = key;
      this.value = value;
      this.timer = timer;
    }

    public int getTableId() {
      return tableId;
    }

    /**
     * Returns 1 (created), 2 (updated) or 4 (deleted: the value is the last one).
     */
    public int getEvent() {
      return event;
    }

    public byte[] getKey() {
      return key;
    }

    public byte[] getValue() {
      return value;
    }

    /**
     * Returns the timer of the entry, or null if it has none.
     */
    public FastCacheTimer getTimer() {
      return timer;
    }

    private final int tableId;
    private final int event;
    private final byte[] key;
    private final byte[] value;
    private final FastCacheTimer timer;
  }

  private byte[] getOrNull(int table, byte[] key) throws FastCacheException {
    try {
      return get(table, key);
    } catch (FastCacheException e) {
      if (e.getCode() == FastCacheException.NO_DATA)
        return null;
      throw e;
    }
  }

  private synchronized Object call(Object... request) throws FastCacheException {
    try {
      if (link == null)
        link = new Link(host, port);
      return link.call(request);
    } catch (IOException e) {
      if (link != null)
        link.close();
      link = null;
      throw lost(e);
    }
  }

  private FastCacheException lost(IOException e) {
    return new FastCacheException(FastCacheException.CONNECTION, "FastCache server " + host + ":" + port + " unreachable: " + e);
  }

  private static long seconds(int timer) {
    return timer * 1000L;
  }

  private static long millis(FastCacheTimer timer) {
    return (timer == null) ? 0 : timer.getTimeToExpiration();
  }

  static byte[] bytes(String s) {
    try {
      return s.getBytes("ISO-8859-1");
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Returns a setting of the server's address (also used by the stand-in server).
   */
  public static String setting(String name) {
    String value = System.getProperty(name);
    if (value != null)
      return value;
    InputStream in = FastCache.class.getClassLoader().getResourceAsStream("dbCache.properties");
    Properties props = new Properties();
    try {
      if (in != null) {
        props.load(in);
        in.close();
      }
    } catch (IOException e) {
    }
    return props.getProperty(name, name.endsWith("port") ? "2000" : "localhost");
  }

  /**
   * A connection to the server: requests (Object[] of the operation name and arguments) and
   * answers (Object[] of the status, 0 or a FastCacheException code, and the result or message).
   */
  static class Link {
    Link(String host, int port) throws IOException {
      socket = new Socket(host, port);
      socket.setTcpNoDelay(true);
      out = new ObjectOutputStream(socket.getOutputStream());
      out.flush();
      in = new ObjectInputStream(socket.getInputStream());
    }

    Object call(Object[] request) throws IOException, FastCacheException {
      out.writeObject(request);
      out.reset();
      out.flush();
      Object[] answer;
      try {
        answer = (Object[]) in.readObject();
      } catch (ClassNotFoundException e) {
        throw new IOException(e.toString());
      }
      int status = ((Integer) answer[0]).intValue();
      if (status != 0)
        throw new FastCacheException(status, (String) answer[1]);
      return answer[1];
    }

    void close() {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }

    private final Socket socket;
    private final ObjectOutputStream out;
    final ObjectInputStream in;
  }

  private static final Object LOST = new Object();

  private final String name;
  private final String host;
  private final int port;
  private Link link;
  private Link listenLink;
  private volatile LinkedBlockingQueue events;
  private final Vector criteria = new Vector();
  private Vector cursor;
}
