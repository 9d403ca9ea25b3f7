/*
 * Stand-in for the FastCache database client, which cannot be had: see README.
 */
package com.caltarex.dbase.api;

/**
 * A FastCache failure. Codes: -1 the server cannot be reached or the connection was lost, -2 the
 * waiting thread was interrupted, -7 no data under that key, -8 the key exists, -9 the entry is
 * locked by another handle, -10 the entry is not locked by this handle, -11 bad request.
 */
public class FastCacheException extends Exception {

  public static final int CONNECTION = -1;
  public static final int INTERRUPTED = -2;
  public static final int NO_DATA = -7;
  public static final int EXISTS = -8;
  public static final int LOCKED = -9;
  public static final int NOT_LOCKED = -10;
  public static final int BAD_REQUEST = -11;

  public FastCacheException(int code, String msg) {
    super(msg);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public String toString() {
    return "FastCacheException(" + code + "): " + getMessage();
  }

  private final int code;
}
