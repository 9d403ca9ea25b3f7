/*
 * Stand-in for the legacy database client, which cannot be had: see README.
 */
package com.caltarex.dbase.api;

/**
 * An event of the legacy database API: 1 create, 2 update, 4 remove, 8 ping.
 */
public class DbaseEvent {

  public DbaseEvent(int event) {
    this.event = event;
  }

  public int getEvent() {
    return event;
  }

  public byte[] getKey() {
    return key;
  }

  public void setKey(byte[] key) {
    this.key = key;
  }

  public byte[] getValue() {
    return value;
  }

  public void setValue(byte[] value) {
    this.value = value;
  }

  private final int event;
  private byte[] key;
  private byte[] value;
}
