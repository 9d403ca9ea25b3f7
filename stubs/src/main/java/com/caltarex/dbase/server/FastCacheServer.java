/*
 * Stand-in for the FastCache database server, which cannot be had: see README. It keeps the
 * tables in memory and serves the stand-in client com.caltarex.dbase.api.FastCache.
 */
package com.caltarex.dbase.server;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.dbase.api.FastCacheTimer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The FastCache server: tables of byte[] keys and values with expiry timers, locks and listeners,
 * listening on the loopback address.
 * <p>
 * Started as <code>FastCacheServer [-port N] [-seed FILE]</code>; the port defaults to the
 * dbCache.port setting. The seed file (a path, else a classpath resource) holds entries loaded at
 * start, one a line: the table number, the key, then the value fields, separated by tabs. The key
 * is text, or <code>int:N</code> for a 4-byte number. A value field is <code>utf:TEXT</code>
 * (DataOutput.writeUTF), <code>int:N</code>, <code>long:N</code>, <code>bool:true|false</code> or
 * <code>text:TEXT</code> (the UTF-8 bytes alone); no field gives a null value. In texts, \t, \n and
 * \\ stand for a tab, a new line and a backslash. Lines starting with # are comments.
 */
public class FastCacheServer {

  public static void main(String[] args) throws Exception {
    int port = -1;
    String seed = null;
    for (int i = 0; i + 1 < args.length; i += 2) {
      if (args[i].equals("-port"))
        port = Integer.parseInt(args[i + 1]);
      else if (args[i].equals("-seed"))
        seed = args[i + 1];
    }
    if (port == -1) // where the clients look for it
      port = Integer.parseInt(FastCache.setting("dbCache.port"));
    FastCacheServer server = new FastCacheServer(port);
    if (seed != null)
      System.out.println("loaded " + server.load(seed) + " entries from " + seed);
    System.out.println("FastCache server listening on 127.0.0.1:" + server.getPort());
  }

  /**
   * Starts a server on the loopback address (port 0: a free port).
   */
  public FastCacheServer(int port) throws IOException {
    serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    Thread acceptor = new Thread("FastCache acceptor") {
      public void run() {
        try {
          while (true)
            new Conn(serverSocket.accept()).start();
        } catch (IOException e) {
          // closed
        }
      }
    };
    acceptor.start();
    Thread reaper = new Thread("FastCache timers") {
      public void run() {
        while (!serverSocket.isClosed()) {
          expire();
          try {
            sleep(100);
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    };
    reaper.setDaemon(true);
    reaper.start();
  }

  public int getPort() {
    return serverSocket.getLocalPort();
  }

  public void close() throws IOException {
    serverSocket.close();
  }

  /**
   * Loads a seed file (a path, else a classpath resource); returns the number of entries.
   */
  public int load(String seed) throws IOException {
    InputStream in = new File(seed).isFile() ? new FileInputStream(seed) : getClass().getClassLoader().getResourceAsStream(seed);
    if (in == null)
      throw new IOException("seed file not found: " + seed);
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    int n = 0;
    String line;
    for (int lineNo = 1; (line = reader.readLine()) != null; lineNo++) {
      if (line.trim().length() == 0 || line.startsWith("#"))
        continue;
      String[] fields = line.split("\t");
      try {
        byte[] key = fields[1].startsWith("int:") ? encode(new String[] { fields[1] }, 0) : unescape(fields[1]).getBytes("ISO-8859-1");
        byte[] value = (fields.length > 2) ? encode(fields, 2) : null;
        synchronized (this) {
          Rec r = new Rec();
          r.value = value;
          table(Integer.parseInt(fields[0])).put(new Key(key), r);
        }
        n++;
      } catch (Exception e) {
        throw new IOException(seed + ":" + lineNo + ": " + e);
      }
    }
    reader.close();
    return n;
  }

  private static byte[] encode(String[] fields, int from) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = from; i < fields.length; i++) {
      int colon = fields[i].indexOf(':');
      String type = fields[i].substring(0, colon);
      String text = unescape(fields[i].substring(colon + 1));
      if (type.equals("utf"))
        out.writeUTF(text);
      else if (type.equals("int"))
        out.writeInt(Integer.parseInt(text));
      else if (type.equals("long"))
        out.writeLong(Long.parseLong(text));
      else if (type.equals("bool"))
        out.writeBoolean(Boolean.valueOf(text).booleanValue());
      else if (type.equals("text"))
        out.write(text.getBytes("UTF-8"));
      else
        throw new IOException("unknown field type " + type);
    }
    return bytes.toByteArray();
  }

  private static String unescape(String s) {
    return s.replace("\\\\", "\u0000").replace("\\t", "\t").replace("\\n", "\n").replace('\u0000', '\\');
  }

  // --- the tables

  private static class Key implements Comparable {
    Key(byte[] b) {
      this.b = b;
    }

    public int compareTo(Object o) {
      byte[] other = ((Key) o).b;
      for (int i = 0; i < b.length && i < other.length; i++)
        if (b[i] != other[i])
          return (b[i] & 0xff) - (other[i] & 0xff);
      return b.length - other.length;
    }

    public boolean equals(Object o) {
      return (o instanceof Key) && compareTo(o) == 0;
    }

    public int hashCode() {
      return java.util.Arrays.hashCode(b);
    }

    boolean startsWith(byte[] prefix) {
      if (prefix == null)
        return true;
      if (prefix.length > b.length)
        return false;
      for (int i = 0; i < prefix.length; i++)
        if (b[i] != prefix[i])
          return false;
      return true;
    }

    final byte[] b;
  }

  private static class Rec {
    byte[] value;
    long expiresAt; // 0: never
    long timer; // ms
    Conn lockOwner;

    FastCacheTimer timer() {
      return (expiresAt == 0) ? null : new FastCacheTimer(Math.max(1, expiresAt - System.currentTimeMillis()));
    }

    void setTimer(long ms) {
      timer = ms;
      expiresAt = (ms == 0) ? 0 : System.currentTimeMillis() + ms;
    }
  }

  private TreeMap table(int id) {
    TreeMap t = (TreeMap) tables.get(id);
    if (t == null) {
      t = new TreeMap();
      tables.put(id, t);
    }
    return t;
  }

  /**
   * Returns the live entry, or throws code -7.
   */
  private Rec existing(int table, byte[] key) throws FastCacheException {
    Rec r = (Rec) table(table).get(new Key(key));
    if (r == null)
      throw new FastCacheException(FastCacheException.NO_DATA, "no data in table " + table + " for key " + new String(key, 0));
    return r;
  }

  private synchronized Object execute(Conn conn, Object[] req) throws FastCacheException {
    String op = (String) req[0];
    if (op.equals("ping"))
      return null;
    int t = ((Integer) req[1]).intValue();
    if (op.equals("flush")) {
      TreeMap table = table(t);
      while (!table.isEmpty()) {
        Key k = (Key) table.firstKey();
        fire(t, 4, k.b, ((Rec) table.remove(k)).value, null);
      }
      return null;
    }
    if (op.equals("list")) {
      Vector entries = new Vector();
      for (Iterator i = table(t).entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        Key k = (Key) e.getKey();
        if (k.startsWith((byte[]) req[2]))
          entries.add(new FastCache.Entry(t, 1, k.b, ((Rec) e.getValue()).value, ((Rec) e.getValue()).timer()));
      }
      return entries;
    }
    byte[] key = (byte[]) req[2];
    if (op.equals("put")) {
      if (table(t).containsKey(new Key(key)))
        throw new FastCacheException(FastCacheException.EXISTS, "key exists in table " + t + ": " + new String(key, 0));
      create(t, key, (byte[]) req[3], ((Long) req[4]).longValue());
      return null;
    }
    if (op.equals("update")) {
      Rec r = (Rec) table(t).get(new Key(key));
      if (r == null && ((Boolean) req[5]).booleanValue())
        create(t, key, (byte[]) req[3], ((Long) req[4]).longValue());
      else {
        r = existing(t, key);
        r.value = (byte[]) req[3];
        r.setTimer(((Long) req[4]).longValue());
        fire(t, 2, key, r.value, r);
      }
      return null;
    }
    if (op.equals("getKey")) {
      int length = ((Integer) req[3]).intValue();
      byte[] newKey = new byte[length];
      System.arraycopy(key, 0, newKey, 0, key.length);
      do {
        for (int i = key.length; i < length; i++)
          newKey[i] = (byte) KEY_CHARS.charAt(random.nextInt(KEY_CHARS.length()));
      } while (table(t).containsKey(new Key(newKey)));
      create(t, newKey, (byte[]) req[4], ((Long) req[5]).longValue());
      return newKey;
    }
    if (op.equals("check"))
      return Boolean.valueOf(table(t).containsKey(new Key(key)));
    Rec r = existing(t, key);
    if (op.equals("get"))
      return r.value;
    if (op.equals("remove")) {
      table(t).remove(new Key(key));
      fire(t, 4, key, r.value, null);
    } else if (op.equals("setTimer"))
      r.setTimer(((Long) req[3]).longValue());
    else if (op.equals("keepAlive"))
      r.setTimer(r.timer);
    else if (op.equals("timer"))
      return Long.valueOf((r.expiresAt == 0) ? 0 : r.timer().getTimeToExpiration());
    else if (op.equals("lock")) {
      if (((Boolean) req[3]).booleanValue()) {
        if (r.lockOwner != null && r.lockOwner != conn)
          throw new FastCacheException(FastCacheException.LOCKED, "entry locked by another handle");
        r.lockOwner = conn;
        conn.locks.add(r);
      } else {
        if (r.lockOwner != conn)
          throw new FastCacheException(FastCacheException.NOT_LOCKED, "entry not locked by this handle");
        r.lockOwner = null;
      }
    } else
      throw new FastCacheException(FastCacheException.BAD_REQUEST, "unknown operation " + op);
    return null;
  }

  private void create(int t, byte[] key, byte[] value, long timer) {
    Rec r = new Rec();
    r.value = value;
    r.setTimer(timer);
    table(t).put(new Key(key), r);
    fire(t, 1, key, value, r);
  }

  private synchronized void expire() {
    long now = System.currentTimeMillis();
    for (Iterator ti = tables.entrySet().iterator(); ti.hasNext();) {
      Map.Entry te = (Map.Entry) ti.next();
      for (Iterator i = ((TreeMap) te.getValue()).entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        Rec r = (Rec) e.getValue();
        if (r.expiresAt != 0 && r.expiresAt <= now) {
          i.remove();
          fire(((Integer) te.getKey()).intValue(), 4, ((Key) e.getKey()).b, r.value, null);
        }
      }
    }
  }

  // --- listeners

  /**
   * Sends the event to the listeners whose criteria take it (a delete carries the old value).
   */
  private void fire(int t, int event, byte[] key, byte[] value, Rec r) {
    for (Iterator i = listeners.iterator(); i.hasNext();) {
      Conn l = (Conn) i.next();
      for (int c = 0; c < l.criteria.size(); c++) {
        Object[] crit = (Object[]) l.criteria.get(c);
        if (((Integer) crit[0]).intValue() == t && (((Integer) crit[1]).intValue() & event) != 0 && new Key(key).startsWith((byte[]) crit[2])) {
          l.events.add(new FastCache.Entry(t, event, key, value, (r == null) ? null : r.timer()));
          break;
        }
      }
    }
  }

  /**
   * Makes the connection a listener: the existing entries its criteria ask for, the end marker,
   * then the live events.
   */
  private synchronized void listen(Conn conn, Vector criteria) {
    conn.criteria = criteria;
    boolean marker = false;
    for (int c = 0; c < criteria.size(); c++) {
      Object[] crit = (Object[]) criteria.get(c);
      int t = ((Integer) crit[0]).intValue();
      int flags = ((Integer) crit[1]).intValue();
      marker |= (flags & 64) != 0;
      if ((flags & 32) == 0)
        continue;
      for (Iterator i = table(t).entrySet().iterator(); i.hasNext();) {
        Map.Entry e = (Map.Entry) i.next();
        Key k = (Key) e.getKey();
        if (k.startsWith((byte[]) crit[2]))
          conn.events.add(new FastCache.Entry(t, 1, k.b, ((Rec) e.getValue()).value, ((Rec) e.getValue()).timer()));
      }
    }
    if (marker)
      conn.events.add(new FastCache.Entry(4096, 0, new byte[0], null, null));
    listeners.add(conn);
  }

  private synchronized void closed(Conn conn) {
    listeners.remove(conn);
    for (Iterator i = conn.locks.iterator(); i.hasNext();) {
      Rec r = (Rec) i.next();
      if (r.lockOwner == conn)
        r.lockOwner = null;
    }
  }

  /**
   * A client connection: it answers requests until it becomes a listener, which only sends
   * events.
   */
  private class Conn extends Thread {
    Conn(Socket socket) {
      super("FastCache connection " + socket.getPort());
      this.socket = socket;
      setDaemon(true);
    }

    public void run() {
      try {
        out = new ObjectOutputStream(socket.getOutputStream());
        out.flush();
        ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
        while (true) {
          Object[] req = (Object[]) in.readObject();
          if (req[0].equals("listen")) {
            answer(0, null);
            listen(this, (Vector) req[1]);
            writeEvents();
            while (in.read() != -1)
              ;
            break;
          }
          try {
            answer(0, execute(this, req));
          } catch (FastCacheException e) {
            answer(e.getCode(), e.getMessage());
          }
        }
      } catch (Exception e) {
        // the client left
      } finally {
        closed(this);
        try {
          socket.close();
        } catch (IOException e) {
        }
      }
    }

    private void answer(int status, Object result) throws IOException {
      out.writeObject(new Object[] { Integer.valueOf(status), result });
      out.reset();
      out.flush();
    }

    private void writeEvents() {
      Thread writer = new Thread(getName() + " events") {
        public void run() {
          try {
            while (true) {
              out.writeObject(events.take());
              if (events.isEmpty()) {
                out.reset();
                out.flush();
              }
            }
          } catch (Exception e) {
            closed(Conn.this);
            try {
              socket.close();
            } catch (IOException ioe) {
            }
          }
        }
      };
      writer.setDaemon(true);
      writer.start();
    }

    private final Socket socket;
    private ObjectOutputStream out;
    Vector criteria = new Vector();
    final LinkedBlockingQueue events = new LinkedBlockingQueue();
    final HashSet locks = new HashSet();
  }

  private static final String KEY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

  private final ServerSocket serverSocket;
  private final HashMap tables = new HashMap();
  private final Vector listeners = new Vector();
  private final Random random = new Random();
}
