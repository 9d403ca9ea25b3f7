package alcatel.tess.hometop.gateways.utils;

/**
 * The gateways' hashtable (synchronized, cloneable).
 */
public class Hashtable extends java.util.Hashtable {
}
