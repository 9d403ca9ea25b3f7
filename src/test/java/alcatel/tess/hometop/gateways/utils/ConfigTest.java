/*
 * Checks Config: loading a properties resource from the classpath, lookups with and without
 * defaults and their ConfigException on errors, listeners told of changed keys matching their
 * patterns, private values hiding public ones, and getClass creating an instance of a named class,
 * either new or shared.
 */
package alcatel.tess.hometop.gateways.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

public class ConfigTest {

  @Test
  public void loadsClasspathResourceAndReportsMissingValues() throws Exception {
    Config c = new Config("com/caltarex/utils/config/CountryCodes.properties");
    assertEquals("86", c.getString("CN_CODE"));
    assertEquals(34, c.getInt("ES_CODE"));
    // A key that is present with an empty value returns "", not the default.
    assertEquals("", c.getString("ES_NAT_PREFIX", "x"));
    assertEquals("x", c.getString("XX_CODE", "x"));
    try {
      // With no default, an absent key throws instead of returning null.
      c.getString("XX_CODE");
      fail();
    } catch (ConfigException expected) {
    }
    try {
      // A value that is not a number makes getInt throw.
      c.getInt("CN_COUNTRYNAME");
      fail();
    } catch (ConfigException expected) {
    }
    try {
      new Config("no/such/file.properties");
      fail();
    } catch (ConfigException expected) {
    }
  }

  @Test
  public void listenersGetTheChangedKeysMatchingTheirPattern() throws Exception {
    final Vector calls = new Vector();
    Config c = new Config(new Properties(), "test");
    // Listeners match "*" for every key, a trailing ".*" for a prefix, or one exact key name.
    c.registerListener(new Recorder(calls, "all"), "*");
    c.registerListener(new Recorder(calls, "test"), "test.*");
    c.registerListener(new Recorder(calls, "one"), "system.timerPeriod");
    c.setProperty("test.a", "1");
    c.setPrivateProperty("system.timerPeriod", "2");
    c.setPublicProperty("system.timerPeriod", "3");
    assertEquals("2", c.getString("system.timerPeriod")); // private hides public
    c.notifyListeners();
    // Each listener is called once with its matching keys in change order, in the order it was
    // registered; system.timerPeriod, set twice, is listed once.
    assertEquals("[all [test.a, system.timerPeriod], test [test.a], one [system.timerPeriod]]", calls.toString());

    calls.clear();
    // Forgets the changes already reported, so the next notify sees only what follows.
    c.clearChangeHistory();
    c.removePublicProperty("unknown");
    c.notifyListeners();
    // Removing a key that was never set records no change, so no listener is called.
    assertEquals(0, calls.size());
    c.removePrivateProperty("system.timerPeriod");
    // With the private value gone, the public "3" shows through again.
    assertEquals("3", c.getString("system.timerPeriod"));
  }

  @Test
  public void getClassInstantiatesTheNamedClass() throws Exception {
    Config c = new Config();
    c.setProperty("k", "java.util.Vector");
    assertEquals(Vector.class, c.getClass("k", null, false).getClass());
    // With the last argument true the instance is shared, so a second call returns the same
    // object.
    Object shared = c.getClass("k", null, true);
    assertSame(shared, c.getClass("k", null, true));
    // An absent key falls back to the class named by the default.
    assertEquals(java.util.Hashtable.class, c.getClass("none", "java.util.Hashtable", false).getClass());
    try {
      c.getClass("none", "no.Such", false);
      fail();
    } catch (ConfigException expected) {
    }
  }

  /**
   * Appends "name [keys]" for each call, so the order of all calls can be checked in one string.
   */
  private static class Recorder implements ConfigListener {
    Recorder(Vector calls, String name) {
      this.calls = calls;
      this.name = name;
    }

    public void propertyChanged(Config cnf, String[] props) {
      calls.add(name + " " + java.util.Arrays.asList(props));
    }

    private final Vector calls;
    private final String name;
  }
}
