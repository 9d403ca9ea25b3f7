package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UTFDataFormatException;
import java.util.StringTokenizer;

/** This class retrieves and stores a property values.
 *  <p>
 *  All information that relates to a particular property stored
 *  in the MM tree is called a PROPERTY VALUE.
 */
public class PropValue implements java.lang.Comparable, PropValueIF {

  /** Special key used at the end of the update in the cache */
  public static final String END_OF_UPDATE_KEY = "//DONE";

  /**
   * Create a property value in memory.
   * @param module the module name of the property
   * @param instance the instance name of the property (null if public)
   * @param name the name of the property
   * @param value the value
   */
  public PropValue(String module, String instance, String name, Object value) {
    this.module = module;
    this.instance = instance;
    this.name = name;
    this.propValue = value;
  }

  /**
   * Create a property value from its stored definition in MM.
   *
   * @param key The MM Tree key
   * @param info The MM Tree value using the PROPERTY VALUE format
   * @exception Exception A problem occurred while initializing the value
   */
  public PropValue(byte[] key, byte[] info) throws Exception {
    // Keys are "/mod/prop" for public values and "mod/inst/prop" for private ones. Once the module
    // is taken, two remaining tokens mean an instance is present.
    StringTokenizer tokenizer = new StringTokenizer(new String(key), "/");
    module = tokenizer.nextToken();
    instance = (tokenizer.countTokens() == 2) ? tokenizer.nextToken() : null;
    name = tokenizer.nextToken();
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(info));
    // The first UTF string is either the value itself or a marker, "LongString" or "Table", giving
    // the encoding of the data that follows.
    propValue = dis.readUTF();
    if ("LongString".equals(propValue))
      propValue = LongStringValue.decode(dis);
    else if ("Table".equals(propValue))
      propValue = new TableValue(dis);
    dis.close();
  }

  /**
   * Store the property value in the cache.
   *
   * @param cache the cache holding the config.
   */
  public void store(FastCache cache) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    if (propValue instanceof String) {
      try {
        // writeUTF rejects strings whose encoded form is longer than 65535 bytes. Such strings are
        // written with the long-string encoding instead.
        dos.writeUTF((String) propValue);
      }
      catch (UTFDataFormatException e) {
        LongStringValue.encode(dos, (String) propValue);
      }
    }
    else
      ((TableValue) propValue).store(dos);
    // The key is the toString() path, which is the form the byte-array constructor parses back.
    cache.update(4, toString().getBytes(), baos.toByteArray(), 0, true);
    dos.close();
  }

  /**
   * Delete the property value from the cache.
   *
   * @param cache the cache holding the config
   */
  public void remove(FastCache cache) throws Exception {
    cache.remove(4, toString().getBytes());
  }

  /** Retrieve if the property is private */
  public boolean isPrivate() {
    return instance != null;
  }

  /** Retrieve the module of the property */
  public String getModule() {
    return module;
  }

  /** Retrieve the instance of the property */
  public String getInstance() {
    return instance;
  }

  /** Retrieve the name of the property */
  public String getName() {
    return name;
  }

  /** Set the value of the property */
  public void setValue(Object value) {
    this.propValue = value;
  }

  /** Retrieve the value of the property */
  public Object getValue() {
    return propValue;
  }

  /** Link with the relative property description */
  public void setPropDesc(PropDesc propDesc) {
    this.propDesc = propDesc;
  }

  /** Retrieve the relative property description */
  public PropDesc getPropDesc() {
    return propDesc;
  }

  /** Retrieve if this property value is a table */
  public boolean isTable() {
    // Any value that is not a String counts as a table.
    return !(propValue instanceof String);
  }

  /** Compare two property values for ordering. */
  public int compareTo(Object o) {
    PropValue pdo = (PropValue) o;
    // Values are ordered by module, then public before private, then by instance, then by name.
    int offset = module.compareTo(pdo.getModule());
    if (offset != 0)
      return offset;
    if (instance == null) {
      if (pdo.getInstance() != null)
        return -1;
    }
    else {
      if (pdo.getInstance() == null)
        return 1;
      offset = instance.compareTo(pdo.getInstance());
      if (offset != 0)
        return offset;
    }
    return name.compareTo(pdo.getName());
  }

  /** Return the printable version of this property value with path */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    if (instance == null) {
      buffer.append('/');
      buffer.append(module);
    }
    else {
      buffer.append(module);
      buffer.append('/');
      buffer.append(instance);
    }
    buffer.append('/');
    buffer.append(name);
    return buffer.toString();
  }

  /* Private members */
  private String module, instance, name;
  private Object propValue;
  private PropDesc propDesc = null;

}
