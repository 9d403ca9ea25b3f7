/*
 * Carries the form data for the instance group creation page: the group name, an application name
 * and its instances, the instances inside and outside the group, all applications, and a tips flag
 * that starts as "no". Every set starts empty and is a TreeSet, so getters return a non-null set
 * unless a setter was given null, and elements kept in the default sets must be mutually
 * comparable.
 */
package com.caltarex.mgmt.servlet.instances;

import com.caltarex.mgmt.servlet.ResponseBean;

import java.util.Set;
import java.util.TreeSet;

public class QueryGroupBean implements ResponseBean
{
  
  private Set groupIns = new TreeSet();
  private Set otherIns = new TreeSet();
  private Set appIns = new TreeSet();
  private String appName = null;
  private String tips = "no";
  private String groupName = null;
  private Set applications = new TreeSet();

  public String getGroupName()
  {
    return groupName;
  }

  public Set getApplications()
  {
    return applications;
  }

  public void setApplications(Set applications)
  {
    this.applications = applications;
  }

  public void setGroupName(String groupName)
  {
    this.groupName = groupName;
  }

  public String getTips()
  {
    return tips;
  }

  public void setTips(String tips)
  {
    this.tips = tips;
  }

  // return the page file to include to handle this responce
  public String getPageFile()
  {
    return "/jsp/instances/instancegroupcreate.jsp";
  }
  
  public Set getGroupIns()
  {
    return groupIns;
  }

  public void setGroupIns(Set groupIns)
  {
    this.groupIns = groupIns;
  }

  public Set getOtherIns()
  {
    return otherIns;
  }

  public void setOtherIns(Set otherIns)
  {
    this.otherIns = otherIns;
  }

  public String getAppName()
  {
    return appName;
  }

  public void setAppName(String appName)
  {
    this.appName = appName;
  }

  public Set getAppIns()
  {
    return appIns;
  }

  public void setAppIns(Set appIns)
  {
    this.appIns = appIns;
  }
}
