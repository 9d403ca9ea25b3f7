package alcatel.tess.hometop.gateways.utils;

/**
 * Notified of the properties that changed in a Config.
 */
public interface ConfigListener {

  /**
   * @param cnf the config that changed
   * @param props the names of the changed properties that match the listener's pattern
   */
  public void propertyChanged(Config cnf, String[] props) throws ConfigException;
}
