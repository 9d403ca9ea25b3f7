package alcatel.tess.hometop.gateways.utils;

/**
 * Constants shared by the gateway classes.
 */
public interface Constants {

  public final static String LINE_SEPARATOR = System.getProperty("line.separator");
}
