/*
 * Stand-in for the licence manager, which cannot be had: see README. It grants no licence.
 */
package com.caltarex.licensemgr.utils;

/**
 * Names the proxylets of licensed components.
 */
public class PxletLicenseHelper {

  /**
   * Returns the class name of the proxylet of a component: here the component id itself.
   */
  public static String getClassNameForComponantId(String componantId) {
    return componantId;
  }
}
