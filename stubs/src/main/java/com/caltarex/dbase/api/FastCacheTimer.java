/*
 * Stand-in for the FastCache database client, which cannot be had: see README.
 */
package com.caltarex.dbase.api;

import java.io.Serializable;

/**
 * The expiry timer of an entry, as it stood when it was read.
 */
public class FastCacheTimer implements Serializable {

  public FastCacheTimer(long timeToExpiration) {
    this.timeToExpiration = timeToExpiration;
  }

  /**
   * Returns the milliseconds left before the entry expires, 0 when it never does.
   */
  public long getTimeToExpiration() {
    return timeToExpiration;
  }

  private final long timeToExpiration;
}
