/*
 * Stand-in for the licence manager, which cannot be had: see README. It grants no licence.
 */
package com.caltarex.licensemgr.interfaces;

/**
 * No licence is granted for a component.
 */
public class NoValidLicenseException extends Exception {

  public NoValidLicenseException(String msg) {
    super(msg);
  }
}
