package alcatel.tess.hometop.gateways.logger;

import alcatel.tess.hometop.gateways.tracer.TracerManager;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

/**
 * This class allow to configure the logger (it is a wrapper of the tracer
 * manager, provided as an abstraction layer in order to be platform-specific
 * configuration itf).
 */

public class LoggerConfig {

  /**
   * Inits the tracers classes
   * 
   * @param config
   *          the configuration (access to registry)
   * @param dbPath
   *          the base dbpath for tracers conf
   */
  public static void initialize(Config config, String dbPath) {
    try {
      // ConfigException is rethrown unchecked with only its toString() text, so callers need not
      // declare it. The original is not kept as cause.
      TracerManager.init(config, dbPath);
    } catch (ConfigException e) {
      throw new RuntimeException(e.toString());
    }
  }

}
