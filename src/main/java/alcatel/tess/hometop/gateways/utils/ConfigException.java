package alcatel.tess.hometop.gateways.utils;

/**
 * Thrown when a configuration cannot be loaded, or when a property is missing or holds a bad
 * value.
 */
public class ConfigException extends Exception {

  public ConfigException(String msg) {
    super(msg);
  }

  public ConfigException(String msg, Throwable cause) {
    super(msg, cause);
  }

  public ConfigException(String config, String key, String msg) {
    this(config, key, msg, null);
  }

  public ConfigException(String config, String key, String msg, Throwable cause) {
    super("config " + config + ", property " + key + ": " + msg, cause);
  }
}
