/*
 * Stand-in for the licence manager, which cannot be had: see README. It grants no licence.
 */
package com.caltarex.licensemgr.interfaces;

/**
 * Told of the events of the licences it holds, and asked for the throughput of a counter.
 */
public interface ThroughputListener {

  public void handleEvent(LicenseMgrEvent event);

  public long getThroughputCounter(String counter);
}
