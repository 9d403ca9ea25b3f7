package alcatel.tess.hometop.gateways.mgmt.bos;

/**
 * These identifiers extend the inherited set. Values 10 to 17 except 12 are taken here; a new
 * identifier needs a value unused in this class and its parent.
 */
public class MonCodes extends com.caltarex.mgmt.bos.MonCodes {

  /** Identifier for Management monitor. */
  static public final int DB_SYSMON_ID = 10;
  /** Identifier for Management addresses. */
  static public final int DB_SYSADDR_ID = 11;
  /** Identifier for Auto application. */
  static public final int DB_AUTOAPP_ID = 13;
  /** Identifier for Informative messages. */
  static public final int DB_MESSAGE_ID = 14;
  /** Identifier for Management system. */
  static public final int DB_SYSTEM_ID = 15;
  /** Identifiet for Management instances. */
  static public final int DB_INSTANCE_ID = 16;
  /** Identifier for hosts IP addresses. */
  static public final int DB_SYSHOSTS_ID = 17;

}
