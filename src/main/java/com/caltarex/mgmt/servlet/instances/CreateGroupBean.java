/*
 * Carries the data for the instance group create page: the group name, whether that name is
 * already taken, the applications to choose from, and, for an existing group, its application,
 * that application's instances, the group's instances and the application instances outside the
 * group. Handler fills a new bean through the setters for each create or query request.
 */
package com.caltarex.mgmt.servlet.instances;

import com.caltarex.mgmt.servlet.ResponseBean;

import java.util.Set;
import java.util.TreeSet;

public class CreateGroupBean implements ResponseBean {
  /**
   * Every set starts empty, so the page sees no entries rather than null until a setter replaces
   * it; each setter keeps the reference it is given.
   */
  private Set groupIns = new TreeSet();

  private Set otherIns = new TreeSet();

  private Set appIns = new TreeSet();

  private String appName = null;

  private String tips = "no";

  private String groupName = null;

  private Set applications = new TreeSet();

  /**
   * @return Returns the groupName.
   */
  public String getGroupName() {
    return groupName;
  }

  /**
   * @return Returns the applications.
   */
  public Set getApplications() {
    return applications;
  }

  /**
   * @param applications
   *          The applications to set.
   */
  public void setApplications(Set applications) {
    this.applications = applications;
  }

  /**
   * @param groupName
   *          The groupName to set.
   */
  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  /**
   * @return Returns the tips.
   */
  public String getTips() {
    return tips;
  }

  /**
   * @param tips
   *          The tips to set.
   */
  public void setTips(String tips) {
    this.tips = tips;
  }

  public String getPageFile() {
    // Same path as Codes.INSTANCE_GROUP_CREATE_URL but written out here, so a change to one does
    // not carry over to the other.
    return "/jsp/instances/instancegroupcreate.jsp";
  }

  public Set getGroupIns() {
    return groupIns;
  }

  public void setGroupIns(Set groupIns) {
    this.groupIns = groupIns;
  }

  public Set getOtherIns() {
    return otherIns;
  }

  public void setOtherIns(Set otherIns) {
    this.otherIns = otherIns;
  }

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public Set getAppIns() {
    return appIns;
  }

  public void setAppIns(Set appIns) {
    this.appIns = appIns;
  }
}
