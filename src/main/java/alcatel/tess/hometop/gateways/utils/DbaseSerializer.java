package alcatel.tess.hometop.gateways.utils;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.dbase.api.FastCacheSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The Class DbaseSerializer.
 */
public class DbaseSerializer {

  /**
   * One FastCache is shared by every instance in the JVM. Instances are kept apart only by the
   * context id passed with each call.
   */
  private static FastCache cache;
  private int id;
  private int maxAge;

  static {
    // If the FastCache constructor fails, the error surfaces as ExceptionInInitializerError. Any
    // later use of the class then fails with NoClassDefFoundError, so no instance can exist
    // without a cache.
    try {
      cache = new FastCache();
    }
    catch (Throwable t) {
      throw new ExceptionInInitializerError(t);
    }
  }

  /**
   * Instantiates a new dbase serializer.
   *
   * @param contextId the context id
   * @param maxAge the max age
   * @param threadSafe the thread safe
   * @throws DbaseException the dbase exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public DbaseSerializer(String dbaseHost, int dbasePort, int contextId, int maxAge, boolean threadSafe) throws DbaseException, IOException {
    this(dbaseHost, dbasePort, contextId, maxAge, threadSafe, true);
  }

  /**
   * Instantiates a new dbase serializer.
   *
   * @param contextId the context id
   * @param maxAge the max age
   * @param threadSafe the thread safe
   * @param deserializeObjects the deserialize objects
   * @throws DbaseException the dbase exception
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public DbaseSerializer(String dbaseHost, int dbasePort, int contextId, int maxAge, boolean threadSafe, boolean deserializeObjects)
      throws DbaseException, IOException {
    this.id = contextId;
    this.maxAge = maxAge;
  }

  /**
   * Serialize.
   *
   * @param instanceId the instance id
   * @param obj the obj
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws DbaseException the dbase exception
   */
  public void serialize(String instanceId, Object obj) throws IOException, DbaseException {
    serialize(Charset.makeBytes(instanceId), obj);
  }

  /**
   * Serialize.
   *
   * @param key the key
   * @param obj the obj
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws DbaseException the dbase exception
   */
  public void serialize(byte[] key, Object obj) throws IOException, DbaseException {
    try {
      // Objects implementing FastCacheSerializable go through their own write path; everything
      // else is handed to putObject. Both store under (id, key) with the maxAge current at the
      // time of the call.
      if (obj instanceof FastCacheSerializable) {
        cache.putFcSerializable(id, key, (FastCacheSerializable) obj, maxAge);
      }
      else {
        cache.putObject(id, key, obj, maxAge);
      }
    }
    catch (FastCacheException e) {
      // Cache failures are rethrown as DbaseException, so callers catch one type for every
      // operation.
      throw new DbaseException(e);
    }
  }

  /**
   * Deserialize.
   *
   * @param instanceId the instance id
   * @return the object
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws DbaseException the dbase exception
   */
  public Object deserialize(String instanceId) throws IOException, DbaseException {
    return deserialize(Charset.makeBytes(instanceId));
  }

  /**
   * Deserialize.
   *
   * @param key the key
   * @return the object
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws DbaseException the dbase exception
   */
  public Object deserialize(byte[] key) throws IOException, DbaseException {
    try {
      return cache.getObject(id, key);
    }
    catch (FastCacheException e) {
      throw new DbaseException(e);
    }
  }

  /**
   * Deserialize.
   *
   * @param instanceId the instance id
   * @param classname the classname
   * @return the object
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws DbaseException the dbase exception
   */
  public Object deserialize(String instanceId, String classname) throws IOException, DbaseException {
    return deserialize(Charset.makeBytes(instanceId), classname);
  }

  /**
   * Deserialize.
   *
   * @param key the key
   * @param classname the classname
   * @return the object
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws DbaseException the dbase exception
   */
  public Object deserialize(byte[] key, String classname) throws IOException, DbaseException {
    // With a class name, the entry is read into a new instance of that class. The class needs a
    // no-argument constructor and must implement FastCacheSerializable. The result is null when
    // getFcSerializable reports no entry. A null class name falls back to getObject.
    try {
      if (classname == null)
        return cache.getObject(id, key);

      FastCacheSerializable obj = (FastCacheSerializable) Class.forName(classname).newInstance();

      if (!cache.getFcSerializable(id, key, obj))
        return null;
      return obj;

    }
    catch (FastCacheException e) {
      // FastCacheException is caught ahead of the generic handler, so it is wrapped with its own
      // details.
      throw new DbaseException(e);
    }
    catch (Exception e) {
      // Every other failure (unknown class, failed instantiation, failed cast) becomes a
      // DbaseException with code -31 carrying the exception text.
      throw new DbaseException(-31, e.toString());
    }
  }

  /**
   * Keep alive.
   *
   * @param key the key
   * @return true, if successful
   * @throws DbaseException the dbase exception
   */
  public boolean keepAlive(byte[] key) throws DbaseException {
    try {
      cache.setTimer(id, key, maxAge);
      return true;
    }
    catch (FastCacheException e) {
      // Only code -7 is turned into a false return; any other cache error is rethrown.
      if (e.getCode() == -7)
        return false;
      else
        throw new DbaseException(e);
    }
  }

  /**
   * Keep alive.
   *
   * @param instanceId the instance id
   * @return true, if successful
   * @throws DbaseException the dbase exception
   */
  public boolean keepAlive(String instanceId) throws DbaseException {
    return keepAlive(Charset.makeBytes(instanceId));
  }

  /**
   * Gets the dbase address.
   *
   * @return the dbase address
   */
  public String getDbaseAddress() {
    return "localhost";
  }

  /**
   * Gets the dbase port.
   *
   * @return the dbase port
   */
  public int getDbasePort() {
    return 0;
  }

  /**
   * Gets the dbase id.
   *
   * @return the dbase id
   */
  public int getDbaseId() {
    return id;
  }

  /**
   * Sets the thread safe.
   *
   * @param value the new thread safe
   */
  public void setThreadSafe(boolean value) {

  }

  /**
   * Checks if is thread safe.
   *
   * @return true, if is thread safe
   */
  public boolean isThreadSafe() {
    return true;
  }

  /**
   * Gets the max age.
   *
   * @return the max age
   */
  public int getMaxAge() {
    return maxAge;
  }

  /**
   * Sets the max age.
   *
   * @param maxAge the new max age
   */
  public void setMaxAge(int maxAge) {
    // maxAge is read on every put and keepAlive, so a change applies to later calls only, not to
    // entries already stored.
    this.maxAge = maxAge;
  }

  /**
   * Close.
   */
  public void close() {

  }

  /**
   * The Class Data.
   */
  public static class Data implements DbaseSerializable {
    /**
     * Instantiates a new data.
     */
    public Data() {
    }

    /**
     * Instantiates a new data.
     *
     * @param d the d
     */
    public Data(String d) {
      data = d;
    }

    /** The data. */
    String data;

    public void writeToDbase(DataOutput out) throws IOException {
      // writeUTF limits the encoded string to 65535 bytes and throws UTFDataFormatException beyond
      // that. readFromDbase must stay the exact mirror with readUTF.
      out.writeUTF(data);
    }

    public void readFromDbase(DataInput in) throws IOException {
      data = in.readUTF();
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
      return data;
    }
  }

  /**
   * The main method.
   *
   * @param args the arguments
   * @throws Exception the exception
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 0 || args.length != 6) {
      System.out.println("usage: java DbaseSerializer <dbhost> <dbport> <dbid> <maxIdleTime> <key> <value>");
      System.exit(1);
    }

    DbaseSerializer ds = new DbaseSerializer(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), true, true);
    try {
      String instance = args[4];
      Object val = args[5];

      System.out.print("deserializing ... ");
      // The read happens before the write, so the printed value is the one stored by an earlier
      // run, or null when nothing is found.
      val = (Data) ds.deserialize(instance, "alcatel.tess.hometop.gateways.utils.DbaseSerializer$Data");
      System.out.println(val);

      System.out.println("serializing ...");
      ds.serialize(instance, new Data(args[5]));
      System.out.println("done");
    }
    finally {
      ds.close();
    }
  }
}
