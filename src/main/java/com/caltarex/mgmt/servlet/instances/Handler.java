/*
 * Serves the Deployment tab of the management servlet. It turns each request's command code,
 * overridden by whichever image button was pressed, into a response bean for a JSP page, and it
 * reports the rights operation needed to run that command. Instance create, update and remove, and
 * property updates, use a two-step confirmation: the parsed request is stored in the session under
 * initialRequest and read back when the matching *_YES or follow-up code arrives. Instance group
 * commands change group membership through the manager and report into one shared
 * InstanceGroupsBean. Code resolution in processClientRequest and acceptClientRequest must stay in
 * step so the authorized operation matches the command that runs.
 */
package com.caltarex.mgmt.servlet.instances;

import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.mgmt.manager.ManagerException;
import com.caltarex.mgmt.servlet.ConfBean;
import com.caltarex.mgmt.servlet.Confirm;
import com.caltarex.mgmt.servlet.ErrorBean;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.PageRefresh;
import com.caltarex.mgmt.servlet.PluginInterface;
import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.mgmt.servlet.properties.PropBean;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Handler implements PluginInterface {

  /**
   * Both beans are created once per Handler with locale en and reused by every request; mainBean
   * is refreshed with the session's language on every request, instanceGroupsBean only in the
   * group list, submit and remove cases.
   */
  private MainBean mainBean = new MainBean("en");
  private InstanceGroupsBean instanceGroupsBean = new InstanceGroupsBean("en");
  /**
   * Because the field is static, one value is shared by every Handler and session. The apply
   * button and group property updates (code 29) set it, and only a successful global apply clears
   * it.
   */
  public static boolean blinkSaveButton = false;

  public String getLabel() {
    return Codes.LABEL;
  }

  public String getOnTab() {
    return Codes.ON_TAB;
  }

  public String getOffTab() {
    return Codes.OFF_TAB;
  }

  public String getUrl() {
    return Codes.CLIENT_URL;
  }

  public void initPlugin(Plugin plugin) throws ServletException {
  }

  public void destroyPlugin() {
  }

  /**
   * accepts one of several client requests, and the underlying commands that
   * they generate.
   */
  public ResponseBean processClientRequest(ServletConfig sc, HttpSession hs, HttpServletRequest request) {
    Request instReq = (Request) request.getAttribute("instancesRequest");
    String locale = (String) hs.getAttribute("language");

    // Without the instancesRequest attribute there is no command to run, so null is returned.
    if (instReq == null) {
      return null;
    }
    ResponseBean bean;
    // Default action
    int code = instReq.getCode();
    // A code of -1 means no command was given, so the host list is shown.
    if (code == -1) {
      code = Codes.HOST_LIST;
    }

    // Button overrides come in two chains. The first picks among crdone, updone and global_apply.
    // The second then replaces that result if apply, prcancel, remove or default is present. For
    // example, updone.x plus apply.x still calls doneWithProperties but ends with code 22.
    if (request.getParameter("crdone.x") != null) {
      code = Codes.CREATE_INST;
    } else if (request.getParameter("updone.x") != null) {
      // indicate when "done" and finished updating
      // properties
      try {
        MgmtServlet.getManager().doneWithProperties();
      } catch (Exception me) {
        MgmtServlet.logEvent("Unable to notify of end of property updates");
      }
      code = Codes.UPDATE_INST;
    } else if (request.getParameter("global_apply.x") != null) {
      // apply all pending property updates
      try {
        // Cleared after the call, so the flag stays set when doneWithProperties fails.
        MgmtServlet.getManager().doneWithProperties();
        blinkSaveButton = false;
      } catch (Exception me) {
        MgmtServlet.logEvent("Unable to notify of end of property updates");
      }
      code = Codes.HOST_LIST;
    }
    if (request.getParameter("apply.x") != null) {
      blinkSaveButton = true;
      // The flag is set here, before any confirmation, so it stays set whether code 23 or cancel
      // code 25 follows.
      code = 22;
    } else if (request.getParameter("prcancel.x") != null) {
      code = 25;
    } else if (request.getParameter("remove.x") != null) {
      code = Codes.REMOVE_INST;
    } else if (request.getParameter("default.x") != null) {
      code = 27;
    }
    // optimize : do it here as we need it but avoid
    // duplicating code everywhere
    ResponseBean result = mainBean.refresh(locale);
    if (result instanceof ErrorBean) {
      return result;
    }
    String rc = null;
    switch (code) {
    case Codes.HOST_LIST:
      bean = mainBean;
      break;
    case Codes.HOST_SELECT:
      MgmtServlet.logEvent("Host " + instReq.getHostName() + " selected, displaying instance creation screen");
      bean = mainBean.getHostBean(instReq.getHostName());
      break;
    case Codes.INST_SELECT:
      MgmtServlet.logEvent("Instance " + instReq.getInstName() + " selected, displaying instance update screen");
      bean = mainBean.getInstanceBean(instReq.getInstName());
      break;
    case Codes.CREATE_INST:
      // Needs confirmation?
      hs.setAttribute("initialRequest", instReq);
      if (Confirm.needConfirm(6)) {
        MgmtServlet.logEvent("Confirming creation of instance '" + instReq.getInstName() + "' of '" + instReq.getAppName()
            + "' on Host " + instReq.getHostName());
        // The yes link carries CREATE_INST_YES; the no link returns to the plain entry URL.
        bean = new ConfBean(Codes.CLIENT_URL + "?code=" + Codes.CREATE_INST_YES, Codes.CLIENT_URL, Confirm
            .getQueryString(6));
        break;
      }
      // Otherwise no break here -- process
    case Codes.CREATE_INST_YES:
      // Create instance
      Request lastRequest;
      // A missing initialRequest returns the host list rather than an error; the same check guards
      // every later step that reads it.
      if ((lastRequest = (Request) hs.getAttribute("initialRequest")) == null) {
        MgmtServlet.logEvent("Unable to retrieve initial request information");
        return mainBean;
      }
      MgmtServlet.logEvent("Creating instance '" + lastRequest.getInstName() + "' of '" + lastRequest.getAppName()
          + "' on Host " + lastRequest.getHostName());
      try {
        // Only the text true, in any letter case, asks for sudo; a null value throws inside the
        // try and ends in the ErrorBean below.
        boolean sudo = (lastRequest.getUseSudo().equalsIgnoreCase("true"));
        MgmtServlet.getManager().createInstance(lastRequest.getHostName(), lastRequest.getAppName(),
            lastRequest.getInstName(), sudo);
        // After a change the page is told to refresh to CLIENT_URL, and mainBean is refreshed
        // again so the returned view shows the new state.
        PageRefresh.setRefresh(hs, 5, 5, Codes.CLIENT_URL);
        bean = mainBean.refresh(locale);
      } catch (Exception e) {
        MgmtServlet.logEvent("Failed to create instance '" + lastRequest.getInstName() + "' of '"
            + lastRequest.getAppName() + "' on Host " + lastRequest.getHostName() + ": " + e);
        return new ErrorBean(Codes.CLIENT_URL, "Failed to create instance '" + lastRequest.getInstName() + "' of '"
            + lastRequest.getAppName() + "' on Host " + lastRequest.getHostName() + ": " + e);
      }
      break;
    case Codes.UPDATE_INST:
      MgmtServlet.logEvent("Instance " + instReq.getInstName() + " updated");
      // Needs confirmation?
      boolean subNet = false;
      boolean name = false;
      // A field counts as changed only when it is present and differs from the current value; a
      // null new host or name means no change.
      if ((instReq.getNewHostName() != null) && (!instReq.getNewHostName().equals(instReq.getHostName()))) {
        subNet = true;
      }
      if ((instReq.getNewInstName() != null) && (!instReq.getNewInstName().equals(instReq.getInstName()))) {
        name = true;
      }
      // When nothing changes, no confirmation is asked and the session keeps whatever
      // initialRequest it already held.
      if (!(subNet || name)) {
        MgmtServlet.logEvent("No change for instance " + instReq.getInstName());
        return mainBean.refresh(locale);
      }

      hs.setAttribute("initialRequest", instReq);
      // When both host and name change, the host-change key decides whether confirmation is
      // needed.
      int auth = subNet ? 8 : 7;
      if (Confirm.needConfirm(auth)) {
        MgmtServlet.logEvent("Confirming instance update command for Host " + instReq.getHostName() + ", instance "
            + instReq.getInstName());
        bean = new ConfBean(Codes.CLIENT_URL + "?code=" + Codes.UPDATE_INST_YES, Codes.CLIENT_URL, Confirm
            .getQueryString(auth));
        break;
      }
      // Otherwise no break here -- process

    case Codes.UPDATE_INST_YES:
      if ((lastRequest = (Request) hs.getAttribute("initialRequest")) == null) {
        MgmtServlet.logEvent("Unable to retrieve initial request information");
        return mainBean;
      }
      MgmtServlet.logEvent("Instance " + lastRequest.getInstName() + " update confirmed");
      try {
        String newHost = lastRequest.getNewHostName();
        String newName = lastRequest.getNewInstName();
        // The new host and name are passed as received, so when only one of them changed, the
        // other may be null or equal to its current value.
        MgmtServlet.getManager().updateInstance(lastRequest.getInstName(), newHost, newName);
        PageRefresh.setRefresh(hs, 5, 5, Codes.CLIENT_URL);
        bean = mainBean.refresh(locale);
      } catch (Exception e) {
        return new ErrorBean(Codes.CLIENT_URL, "Unable to update instance " + lastRequest.getInstName() + ": " + e);
      }
      break;

    case Codes.REMOVE_INST:
      hs.setAttribute("initialRequest", instReq);
      if (Confirm.needConfirm(9)) {
        MgmtServlet.logEvent("Confirming instance destruction request for instance " + instReq.getInstName());
        bean = new ConfBean(Codes.CLIENT_URL + "?code=" + Codes.REMOVE_INST_YES, Codes.CLIENT_URL, Confirm
            .getQueryString(9));
        break;
      }
      // Otherwise no break here -- process
    case Codes.REMOVE_INST_YES:
      if ((lastRequest = (Request) hs.getAttribute("initialRequest")) == null) {
        MgmtServlet.logEvent("Unable to retrieve initial request information");
        return mainBean;
      }
      MgmtServlet.logEvent("Instance " + lastRequest.getInstName() + " removal requested");
      try {
        MgmtServlet.getManager().destroyInstance(lastRequest.getInstName());
        PageRefresh.setRefresh(hs, 5, 5, Codes.CLIENT_URL);
        bean = mainBean.refresh(locale);
      } catch (Exception e) {
        return new ErrorBean(Codes.CLIENT_URL, "Unable to destroy instance " + lastRequest.getInstName() + ": " + e);
      }
      break;

    case 20:
      // Shows one property for editing; the request is saved so that codes 23, 24 and 25 can later
      // find the same instance and property.
      hs.setAttribute("initialRequest", instReq);
      MgmtServlet.logEvent("Showing update screen for property '" + instReq.getPropName() + "' of instance "
          + instReq.getInstName());
      bean = mainBean.getPropBean(instReq.getInstName(), instReq.getPropName());
      if (bean instanceof ErrorBean) {
        return bean;
      }
      // viewProperty and updateProperty report failure as a non-null message; the error's back
      // link uses code 24, which reopens the property screen from the saved request.
      if ((rc = ((PropBean) bean).viewProperty(instReq.getPropName())) != null) { // Unable
        // to
        // update
        // property
        return new ErrorBean(Codes.CLIENT_URL + "?code=24", "Unable to update property value: " + rc);
      }
      break;

    case 22:
      hs.setAttribute("initialRequest", instReq);
      if (Confirm.needConfirm(17)) {
        MgmtServlet.logEvent("Confirming property update from the user");
        // Yes goes to code 23, which applies the update; no goes to code 25, which returns to the
        // instance screen.
        bean = new ConfBean(Codes.CLIENT_URL + "?code=23", Codes.CLIENT_URL + "?code=25", Confirm
            .getQueryString(17));
        break;
      }
      // no break here
    case 23:
      if ((lastRequest = (Request) hs.getAttribute("initialRequest")) == null) {
        MgmtServlet.logEvent("Unable to retrieve initial request information");
        return mainBean;
      }
      MgmtServlet.logEvent("Updating property value for property '" + lastRequest.getPropName() + "' of instance "
          + lastRequest.getInstName());
      bean = mainBean.getPropBean(lastRequest.getInstName(), lastRequest.getPropName());
      // If the property cannot be found here, the instance screen is shown instead of an error.
      if (bean instanceof ErrorBean) {
        return mainBean.getInstanceBean(lastRequest.getInstName());
      }
      if ((rc = ((PropBean) bean).updateProperty(lastRequest.getPropValue())) != null) { // Unable
        // to
        // update
        // property
        return new ErrorBean(Codes.CLIENT_URL + "?code=24", "Unable to update property value: " + rc);
      }
      bean = mainBean.getInstanceBean(lastRequest.getInstName());
      break;

    case 24:
      // Reopens the property screen for the saved request; this is the target of the back link on
      // property errors.
      if ((lastRequest = (Request) hs.getAttribute("initialRequest")) == null) {
        MgmtServlet.logEvent("Unable to retrieve initial request information");
        return mainBean;
      }
      bean = mainBean.getPropBean(lastRequest.getInstName(), lastRequest.getPropName());
      break;

    case 25:
      // Cancel: returns to the instance screen of the saved request without changing anything.
      if ((lastRequest = (Request) hs.getAttribute("initialRequest")) == null) {
        MgmtServlet.logEvent("Unable to retrieve initial request information");
        return mainBean;
      }
      bean = mainBean.getInstanceBean(lastRequest.getInstName());
      break;
    case 27:
      // Acts on the current request directly, with no confirmation and no use of the session.
      MgmtServlet.logEvent("Instance " + instReq.getInstName() + ": Setting default properties");
      try {
        MgmtServlet.getManager().setDefaultInstanceProperties(instReq.getInstName());
        bean = mainBean.getInstanceBean(instReq.getInstName());
      } catch (Exception e) {
        // Unable to update property :
        return new ErrorBean(Codes.CLIENT_URL, "Unable to update property value: " + e);
      }
      break;

    case 28: // property update, same as 22, but save ALL instances of the
      // selection.
      hs.setAttribute("initialRequest", instReq);
      if (Confirm.needConfirm(17)) {
        MgmtServlet.logEvent("Confirming instance group property update from the user");
        bean = new ConfBean(Codes.CLIENT_URL + "?code=29", Codes.CLIENT_URL + "?code=25", Confirm
            .getQueryString(17));
        break;
      }
      // no break here
    case 29: // same as 23, but applied to every instance of the group
      // The flag is set before the saved request is checked, so it is set even when the update
      // below returns early.
      blinkSaveButton = true;
      if ((lastRequest = (Request) hs.getAttribute("initialRequest")) == null) {
        MgmtServlet.logEvent("Unable to retrieve instance group initial request information");
        return mainBean;
      }
      MgmtServlet.logEvent("Updating instance group property value for property '" + lastRequest.getPropName()
          + "' of instance " + lastRequest.getInstName());
      // All instances in the same group as the selected one
      Set groupBeans = MgmtServlet.getManager().getAllGroupInstancesByInstance(lastRequest.getInstName());
      // A null set skips the loop, and the selected instance's screen is shown.
      if (groupBeans != null) {
        Iterator it = groupBeans.iterator();
        while (it.hasNext()) {
          // Generate the PropBeans...
          AppInstance inst = (AppInstance) it.next();
          bean = mainBean.getPropBean(inst.getInstance(), lastRequest.getPropName());
          // The loop stops at the first instance whose property cannot be found or updated;
          // updates already made to earlier instances are not undone here.
          if (bean instanceof ErrorBean) {
            return mainBean.getInstanceBean(lastRequest.getInstName());
          }
          // Do the updates...
          if ((rc = ((PropBean) bean).updateProperty(lastRequest.getPropValue())) != null) { // Unable
            // to
            // update
            // the
            // property
            return new ErrorBean(Codes.CLIENT_URL + "?code=24", "instance group Unable to update property value: " + rc);
          }
        }
      }
      // return the same instance bean...
      bean = mainBean.getInstanceBean(lastRequest.getInstName());
      break;
    case Codes.INSTANCE_GROUP_LIST:
      instanceGroupsBean.refresh(locale);
      bean = instanceGroupsBean;
      break;
    case Codes.INSTANCE_GROUP_CREATE:
      CreateGroupBean cbean = new CreateGroupBean();
      // A missing groupName becomes an empty string, which is trimmed before the existence check;
      // tips becomes yes when a group with that name already exists.
      String groupname = (request.getParameter("groupName") == null) ? "" : request.getParameter("groupName");
      cbean.setGroupName(groupname.trim());
      cbean.setTips("no");
      boolean exist = MgmtServlet.getManager().isGroupExit(groupname.trim());
      if (exist) {
        cbean.setTips("yes");
      }
      try {
        Set applications = MgmtServlet.getManager().getApplications();
        cbean.setApplications(applications);
      } catch (ManagerException e) {
        e.printStackTrace();
      }
      bean = cbean;
      break;
    case Codes.INSTANCE_GROUP_SUBMIT:

      String gName = request.getParameter("groupName");
      String selectIns = request.getParameter("selectins");
      // Without a group name or a selection nothing changes, and the shared bean shows its
      // previous result and comment again.
      if (gName == null || selectIns == null) {
        //no parameters 
        return instanceGroupsBean;
      }
      gName = gName.trim();
      // Membership is replaced, not merged: every instance leaves the group first, then each
      // selected instance is added back.
      MgmtServlet.getManager().removeAllInstanceGroupName(gName);
      // The selection arrives as one string joined by &selectins=; for example, a&selectins=b
      // gives a and b, and empty pieces, such as those from a leading separator, are skipped.
      String[] selectins = selectIns.split("&selectins=");
      boolean updateFailed = false;
      for (int i = 0; i < selectins.length; i++) {
        String ins = selectins[i];
        if ("".equals(ins))
          continue;
        try {
          MgmtServlet.getManager().updateInstanceGroupName(ins, gName);
        } catch (ManagerException e) {
          // A failed instance is recorded and the loop continues with the rest; doneWithProperties
          // still runs after failures.
          updateFailed = true;
          e.printStackTrace();
        }
      }
      try {
        MgmtServlet.getManager().doneWithProperties();
      } catch (ManagerException e) {
        updateFailed = true;
        e.printStackTrace();
      }
      instanceGroupsBean.refresh(locale);
      if (updateFailed) {
        instanceGroupsBean.setResult("error");
        instanceGroupsBean.setComment("manager exception error");
      } else {
        instanceGroupsBean.setResult("ok");
        instanceGroupsBean.setComment("Operation success");
      }
      bean = instanceGroupsBean;
      break;

    case Codes.INSTANCE_GROUP_QUERY:
      cbean = new CreateGroupBean();
      // Same setup as INSTANCE_GROUP_CREATE, then the group's application and instance sets are
      // filled in.
      groupname = (request.getParameter("groupName") == null) ? "" : request.getParameter("groupName");
      cbean.setGroupName(groupname.trim());
      cbean.setTips("no");
      exist = MgmtServlet.getManager().isGroupExit(groupname);
      if (exist) {
        cbean.setTips("yes");
      }
      try {
        // 1. get app name
        String appNm = MgmtServlet.getManager().getGroupForApplication(groupname);
        cbean.setAppName(appNm);
        // 2. get apps 
        Set applications = MgmtServlet.getManager().getApplications();
        cbean.setApplications(applications);
        // 3. get app ins names by app name
        Set appInsNames = MgmtServlet.getManager().getInstancesByAppName(appNm);
        cbean.setAppIns(appInsNames);
        // 4. get group ins names by group name
        Set groupInsNames = MgmtServlet.getManager().getAllInstanceByGroup(groupname);
        cbean.setGroupIns(groupInsNames);
        // 5. app instances that are not in the group
        Set otherInsNames = new TreeSet();
        // Other instances are the application's instances whose instance name matches no group
        // member, ignoring case; for example, application A, B, C and group b gives A and C. If
        // either set is empty, the result stays empty.
        if (appInsNames.size() > 0 && groupInsNames.size() > 0) {
          boolean insFound = false;
          for (Iterator iter = appInsNames.iterator(); iter.hasNext();) {
            AppInstance ins = (AppInstance) iter.next();
            // Reset to true for each application instance and cleared when a group member matches
            // it.
            insFound = true;
            for (Iterator iterator = groupInsNames.iterator(); iterator.hasNext();) {
              AppInstance groupIns = (AppInstance) iterator.next();
              if (groupIns.getInstance().equalsIgnoreCase(ins.getInstance())) {
                insFound = false;
                break;
              }
            }
            if (insFound) {
              otherInsNames.add(ins);
            }
          }
        }
        cbean.setOtherIns(otherInsNames);
      } catch (ManagerException e) {
        e.printStackTrace();
      }
      bean = cbean;
      break;
    case Codes.INSTANCE_GROUP_REMOVE:
      gName = request.getParameter("groupName");
      boolean removeFailed = false;
      // With no groupName nothing is removed, yet the result still reads ok.
      if (gName != null) {
        MgmtServlet.getManager().removeAllInstanceGroupName(gName);
        try {
          MgmtServlet.getManager().doneWithProperties();
        } catch (ManagerException e) {
          removeFailed = true;
          e.printStackTrace();
        }
      }
      instanceGroupsBean.refresh(locale);
      if (removeFailed) {
        instanceGroupsBean.setResult("error");
        instanceGroupsBean.setComment("manager exception error");
      } else {
        instanceGroupsBean.setResult("ok");
        instanceGroupsBean.setComment("Success remove group");
      }
      bean = instanceGroupsBean;
      break;
    // Codes with no case here, such as INSTANCE_GROUP_SELECT and INSTANCE_GROUP_PROPERTIES_SUBMIT,
    // also end at the host list.
    default:
      MgmtServlet.logEvent("Unknown command code received: " + code);
      bean = mainBean;
      break;
    }
    return bean;
  }

  /**
   * Returns the operation name required to authorize the user for a given
   * client request.
   */
  public RightsOperation acceptClientRequest(ServletConfig sc, HttpSession hs, HttpServletRequest hsr) {
    Request instReq = (Request) hsr.getAttribute("instancesRequest");
    if (instReq == null) {
      return null;
    }
    RightsOperation operation = new RightsOperation();

    // Default action
    int code = instReq.getCode();
    if (code == -1) {
      code = Codes.HOST_LIST;
    }

    // Same code resolution as processClientRequest but without its side effects; the two must be
    // changed together.
    if (hsr.getParameter("crdone.x") != null) {
      code = Codes.CREATE_INST;
    } else if (hsr.getParameter("updone.x") != null) {
      code = Codes.UPDATE_INST;
    } else if (hsr.getParameter("global_apply.x") != null) {
      code = Codes.HOST_LIST;
    }
    if (hsr.getParameter("apply.x") != null) {
      code = 22;
    } else if (hsr.getParameter("prcancel.x") != null) {
      code = 25;
    } else if (hsr.getParameter("remove.x") != null) {
      code = Codes.REMOVE_INST;
    } else if (hsr.getParameter("default.x") != null) {
      code = 27;
    }

    switch (code) {
    case Codes.HOST_LIST:
      operation.setName("instance.listhost");
      break;
    case Codes.HOST_SELECT:
      operation.setName("instance.updatehost");
      break;
    case Codes.INST_SELECT:
      operation.setName("instance.listinstance");
      break;
    case Codes.CREATE_INST:
    case Codes.CREATE_INST_YES:
    case Codes.UPDATE_INST:
    case Codes.UPDATE_INST_YES:
    case Codes.REMOVE_INST:
    case Codes.REMOVE_INST_YES:
      operation.setName("instance.updateinstance");
      break;
    case 20:
      operation.setName("instance.listprop");
      break;
    case 21:
    case 22:
    case 23:
    case 24:
    case 26:
    case 27:
    case 28:
    case 29:
    case Codes.INSTANCE_GROUP_PROPERTIES_SUBMIT:
      operation.setName("instance.updateprop");
      break;
    case Codes.INSTANCE_GROUP_SUBMIT:
    case Codes.INSTANCE_GROUP_REMOVE:
      operation.setName("instance.updateinstance");
      break;
    // Group list, create and query have no case here and fall to the default, so they need only
    // instance.listhost.
    default:
      operation.setName("instance.listhost");
      break;
    }
    return operation;
  }

  /**
   * Returns a comma-seperated list of operations provided by this handler
   */
  public String getOperationList(String locale) {
    // Every name that acceptClientRequest can set appears in this list.
    return "instance.listhost,instance.updatehost,instance.listinstance,instance.updateinstance,instance.listprop,instance.updateprop";
  }

  public boolean getHidden() {
    return false;
  }
}
