/*
 * Stand-in for the legacy database client, which cannot be had: see README.
 */
package com.caltarex.dbase.api;

/**
 * A failure of the legacy database API, with a status of its own code table (0 to -27: -4 cannot
 * connect, -6 connection lost, -13 not found, -14 exists, -19 no event, -21 locked by another,
 * -22 not locked, -26 time-out, -31 other).
 */
public class DbaseException extends Exception {

  public DbaseException(int status) {
    this(status, "database status " + status);
  }

  public DbaseException(int status, String msg) {
    super(msg);
    this.status = status;
  }

  /**
   * Wraps a FastCache failure, its code turned into a status of this table.
   */
  public DbaseException(FastCacheException e) {
    this(status(e.getCode()), e.getMessage());
  }

  public int getStatus() {
    return status;
  }

  public String getString() {
    return getMessage();
  }

  public String toString() {
    return "DbaseException(" + status + "): " + getMessage();
  }

  private static int status(int fastCacheCode) {
    switch (fastCacheCode) {
      case FastCacheException.CONNECTION:
        return -6;
      case FastCacheException.NO_DATA:
        return -13;
      case FastCacheException.EXISTS:
        return -14;
      case FastCacheException.LOCKED:
        return -21;
      case FastCacheException.NOT_LOCKED:
        return -22;
      case FastCacheException.INTERRUPTED:
        return -19;
      default:
        return -31;
    }
  }

  private final int status;
}
