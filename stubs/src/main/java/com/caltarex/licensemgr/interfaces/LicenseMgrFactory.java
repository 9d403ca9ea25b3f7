/*
 * Stand-in for the licence manager, which cannot be had: see README. It grants no licence.
 */
package com.caltarex.licensemgr.interfaces;

/**
 * Gives the licence manager: here one that puts every component under licence control and grants
 * no licence.
 */
public class LicenseMgrFactory {

  public static LicenseMgr getLicenseManager() {
    return REFUSING;
  }

  private static final LicenseMgr REFUSING = new LicenseMgr() {
    public boolean isLicensed(String componentId, String options) {
      return true;
    }

    public Integer haveLicenseFor(String componentId, String options, ThroughputListener listener) {
      return null;
    }

    public void releaseLicenseFor(Integer licenseId) {
    }
  };
}
