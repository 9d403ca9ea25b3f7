package alcatel.tess.hometop.gateways.mgmt.bos;

import com.caltarex.mgmt.bos.Alarm;

/**
 * The Message class allows to send messages to the BOS.
 */

public class Message extends Alarm {

  /**
   * Constructor.
   * 
   * @param module
   *          the module ID.
   * @param instance
   *          the message instance ID.
   * @param observerName
   *          the class name of the object throwing this message.
   * @param severity
   *          the severity.
   * @param reason
   *          the reason of the message.
   */

  public Message(String module, String instance, String observerName,
      int severity, String reason) {
    // Same as the six-argument constructor with code 50.
    super(module, instance, observerName, severity, 50, reason);
  }

  /**
   * Constructor.
   * 
   * @param module
   *          the module ID.
   * @param instance
   *          the message instance ID.
   * @param observerName
   *          the name of the object throwing this message.
   * @param severity
   *          the severity.
   * @param code
   *          the code of the message.
   * @param reason
   *          the reason of the message.
   */

  public Message(String module, String instance, String observerName,
      int severity, int code, String reason) {
    super(module, instance, observerName, severity, code, reason);
  }

  /**
   * Constructor; internal method.
   */

  public Message(byte[] buf) throws Exception {
    // The fields are decoded by Alarm from buf; any decoding failure propagates as Exception.
    super(buf);
  }

}
