/*
 * Stand-in for the licence manager, which cannot be had: see README. It grants no licence.
 */
package com.caltarex.licensemgr.interfaces;

/**
 * An event of a licence: 1 expired, 2 cancelled.
 */
public class LicenseMgrEvent {

  public LicenseMgrEvent(int eventType, Integer licenseId, String msg) {
    this.eventType = eventType;
    this.licenseId = licenseId;
    this.msg = msg;
  }

  public int getEventType() {
    return eventType;
  }

  public Integer getEventLicenseId() {
    return licenseId;
  }

  public String getEventMsg() {
    return msg;
  }

  private final int eventType;
  private final Integer licenseId;
  private final String msg;
}
