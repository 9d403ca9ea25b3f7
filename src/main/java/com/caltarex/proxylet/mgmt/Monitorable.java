package com.caltarex.proxylet.mgmt;

/**
 * A component that the engine monitors: its counters are reported with the statistics of the
 * engine, and it gets the management commands.
 */
public interface Monitorable {

  public int[] getCounters();

  public void commandEvent(CommandEvent event);

  public int getMajorVersion();

  public int getMinorVersion();
}
