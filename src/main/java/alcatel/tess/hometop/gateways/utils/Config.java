package alcatel.tess.hometop.gateways.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A set of named properties, loaded from a property file (a path, else a classpath resource) or
 * wrapping given Properties. Private properties (of one instance) hide public ones of the same
 * name; table properties hold a Vector of rows. Changes are recorded until notifyListeners tells
 * the listeners whose key pattern matches ("*", "prefix.*" or an exact name).
 */
public class Config {

  public Config() {
    this(new Properties(), null);
  }

  public Config(Properties props, String name) {
    this.publicProps = props;
    this.name = name;
  }

  /**
   * Loads a property file, looked up first as a file path, then as a classpath resource.
   */
  public Config(String file) throws ConfigException {
    this(new Properties(), file);
    InputStream in = null;
    try {
      if (new File(file).isFile())
        in = new FileInputStream(file);
      else {
        URL url = getResource(file);
        if (url == null)
          throw new ConfigException("config file not found: " + file);
        in = url.openStream();
      }
      publicProps.load(in);
    } catch (IOException e) {
      throw new ConfigException("could not read config file " + file, e);
    } finally {
      try {
        if (in != null)
          in.close();
      } catch (IOException e) {}
    }
  }

  /**
   * Looks up a resource from the classpath.
   */
  public static URL getResource(String name) {
    URL url = Thread.currentThread().getContextClassLoader().getResource(name);
    return (url != null) ? url : Config.class.getClassLoader().getResource(name);
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the property value, or null if it is not set.
   */
  public synchronized String getProperty(String key) {
    String val = privateProps.getProperty(key);
    return (val != null) ? val : publicProps.getProperty(key);
  }

  public synchronized Enumeration getKeys() {
    Vector keys = new Vector(publicProps.keySet());
    for (Object k : privateProps.keySet())
      if (!keys.contains(k))
        keys.add(k);
    return keys.elements();
  }

  public String getString(String key) throws ConfigException {
    String val = getProperty(key);
    if (val == null)
      throw new ConfigException(name, key, "property not found");
    return val.trim();
  }

  public String getString(String key, String def) {
    String val = getProperty(key);
    return (val == null) ? def : val.trim();
  }

  public int getInt(String key) throws ConfigException {
    return (int) toLong(key, getString(key));
  }

  public int getInt(String key, int def) throws ConfigException {
    String val = getString(key, null);
    return (val == null) ? def : (int) toLong(key, val);
  }

  public long getLong(String key) throws ConfigException {
    return toLong(key, getString(key));
  }

  public boolean getBoolean(String key, boolean def) {
    String val = getString(key, null);
    return (val == null) ? def : Boolean.valueOf(val).booleanValue();
  }

  /**
   * Returns an instance of the class named by the property (or by defClass if it is not set).
   * 
   * @param shared true to get the same instance on each call for the same class
   */
  public Object getClass(String key, String defClass, boolean shared) throws ConfigException {
    String className = getString(key, defClass);
    if (className == null)
      throw new ConfigException(name, key, "property not found");
    synchronized (sharedInstances) {
      Object o = shared ? sharedInstances.get(className) : null;
      if (o == null) {
        try {
          o = Utils.create(className);
        } catch (Exception e) {
          throw new ConfigException(name, key, "could not instantiate class " + className, e);
        }
        if (shared)
          sharedInstances.put(className, o);
      }
      return o;
    }
  }

  public synchronized void setProperty(String key, String value) {
    setPublicProperty(key, value);
  }

  public synchronized void setPublicProperty(String key, String value) {
    publicProps.setProperty(key, value);
    changed(key);
  }

  public synchronized void setPrivateProperty(String key, String value) {
    privateProps.setProperty(key, value);
    changed(key);
  }

  public synchronized void removePublicProperty(String key) {
    if (publicProps.remove(key) != null | tables.remove(key) != null)
      changed(key);
  }

  public synchronized void removePrivateProperty(String key) {
    if (privateProps.remove(key) != null | tables.remove(key) != null)
      changed(key);
  }

  public synchronized void setPublicTable(String key, Vector rows) {
    tables.put(key, rows);
    changed(key);
  }

  public synchronized void setPrivateTable(String key, Vector rows) {
    setPublicTable(key, rows);
  }

  /**
   * Registers a listener for the keys matching the pattern: "*", "prefix.*" or an exact name.
   */
  public synchronized void registerListener(ConfigListener l, String pattern) {
    listeners.add(new Object[] { l, pattern });
  }

  /**
   * Tells each listener the changed properties that match its pattern.
   */
  public void notifyListeners() throws ConfigException {
    Vector calls = new Vector();
    synchronized (this) {
      for (int i = 0; i < listeners.size(); i++) {
        Object[] l = (Object[]) listeners.get(i);
        Vector props = new Vector();
        for (int j = 0; j < changes.size(); j++)
          if (matches((String) l[1], (String) changes.get(j)))
            props.add(changes.get(j));
        if (props.size() > 0)
          calls.add(new Object[] { l[0], props.toArray(new String[props.size()]) });
      }
    }
    for (int i = 0; i < calls.size(); i++) {
      Object[] call = (Object[]) calls.get(i);
      ((ConfigListener) call[0]).propertyChanged(this, (String[]) call[1]);
    }
  }

  public synchronized void clearChangeHistory() {
    changes.clear();
  }

  public String toString() {
    return "Config " + name;
  }

  private static boolean matches(String pattern, String key) {
    if (pattern.endsWith("*"))
      return key.startsWith(pattern.substring(0, pattern.length() - 1));
    return pattern.equals(key);
  }

  private void changed(String key) {
    if (!changes.contains(key))
      changes.add(key);
  }

  private long toLong(String key, String val) throws ConfigException {
    try {
      return Long.parseLong(val);
    } catch (NumberFormatException e) {
      throw new ConfigException(name, key, "not a number: " + val);
    }
  }

  private final String name;
  private final Properties publicProps;
  private final Properties privateProps = new Properties();
  private final java.util.Hashtable tables = new java.util.Hashtable();
  private final Vector listeners = new Vector();
  private final Vector changes = new Vector();
  private static final java.util.Hashtable sharedInstances = new java.util.Hashtable();
}
