package alcatel.tess.hometop.gateways.proxylet.engine.criterion;

/**
 * A criterion that cannot be made. Codes: 10 unknown criterion name, 11 name defined twice or
 * defined by itself, 20 syntax error, 100 bad pattern, 210 bad month, 220 bad date, 230 bad time,
 * 310 bad attribute name, 1010 bad alphabet, 1020 bad message class, 1030 bad message type, 1040
 * bad side.
 */
public class CriterionException extends Exception {

  public CriterionException(int errorId, String value) {
    super(text(errorId) + ": " + value);
    this.errorId = errorId;
  }

  public int getErrorId() {
    return errorId;
  }

  private static String text(int errorId) {
    switch (errorId) {
      case 10:
        return "Unknown criterion";
      case 11:
        return "Criterion defined twice or by itself";
      case 20:
        return "Criterion syntax error";
      case 100:
        return "Invalid pattern";
      case 210:
        return "Invalid month";
      case 220:
        return "Invalid date";
      case 230:
        return "Invalid time";
      case 310:
        return "Invalid attribute name";
      case 1010:
        return "Invalid alphabet";
      case 1020:
        return "Invalid message class";
      case 1030:
        return "Invalid message type";
      case 1040:
        return "Invalid side";
      default:
        return "Criterion error " + errorId;
    }
  }

  private final int errorId;
}
