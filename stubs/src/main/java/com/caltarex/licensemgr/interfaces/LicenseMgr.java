/*
 * Stand-in for the licence manager, which cannot be had: see README. It grants no licence.
 */
package com.caltarex.licensemgr.interfaces;

/**
 * The licence manager of the platform.
 */
public interface LicenseMgr {

  /**
   * Tells if the component is under licence control.
   */
  public boolean isLicensed(String componentId, String options);

  /**
   * Takes a licence for the component; returns its id, or null when none is granted.
   */
  public Integer haveLicenseFor(String componentId, String options, ThroughputListener listener);

  public void releaseLicenseFor(Integer licenseId);
}
