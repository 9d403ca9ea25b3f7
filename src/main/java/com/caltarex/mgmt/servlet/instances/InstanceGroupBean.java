package com.caltarex.mgmt.servlet.instances;

import java.util.Vector;

/**
 * An instance group of the Deployment tab: its name and its instances (AppInstance).
 */
public class InstanceGroupBean {

  private String groupName;
  private Vector instanceBeans = new Vector();

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  public String getGroupName() {
    return groupName;
  }

  public Vector getInstanceBeans() {
    return instanceBeans;
  }
}
