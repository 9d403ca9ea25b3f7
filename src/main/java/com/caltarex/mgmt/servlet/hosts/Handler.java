/*
 * Serves the host and application control pages of a management plugin. acceptClientRequest maps
 * the request code, read from the "hostsRequest" request attribute, to one of four rights
 * operation names. processClientRequest acts on the same code and returns the bean that picks the
 * page to render, building a fresh HostList snapshot from the manager on each call. Start, stop,
 * restart and application commands run in two steps. The first step stores the request in the
 * session under "initialRequest" and may return a confirmation bean whose target code leads to a
 * second step, which reads the stored request back and performs the action; when no confirmation
 * is needed the switch falls straight through into that second step.
 */
package com.caltarex.mgmt.servlet.hosts;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.mgmt.servlet.ConfBean;
import com.caltarex.mgmt.servlet.Confirm;
import com.caltarex.mgmt.servlet.ErrorBean;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.PageRefresh;
import com.caltarex.mgmt.servlet.PluginInterface;
import com.caltarex.mgmt.servlet.ResponseBean;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Handler
  implements PluginInterface
{

  public String getLabel()
  {
    return "Application Control";
  }


  public String getOnTab()
  {
    return "/webadmin/jsp/hosts/hosttabon.gif";
  }


  public String getOffTab()
  {
    return "/webadmin/jsp/hosts/hosttaboff.gif";
  }


  /**
   * The same URL is the base for every confirmation, error and refresh target built in
   * processClientRequest.
   */
  public String getUrl()
  {
    return Codes.CLIENT_URL;
  }


  public void initPlugin(Plugin p)
    throws ServletException
  {

  }


  public void destroyPlugin()
  {

  }


  public ResponseBean processClientRequest(ServletConfig cfg, HttpSession s,
      HttpServletRequest req)
  {
    // The parsed request is expected as a request attribute; without it no bean is produced and
    // null is returned.
    Request request = (Request) req.getAttribute("hostsRequest");
    if (request == null)
    {
      return null;
    }
    int code = request.getCode();
    // -1 is treated as 0 here and in acceptClientRequest, so both methods pick the same case for
    // it.
    if (code == -1)
    {
      code = 0;
    }
    String warning = null;
    HostList hostList = null;
    try
    {
      // A new snapshot of hosts and instances is built for every call, so beans and the flags set
      // on them below come from this request's manager state.
      hostList = new HostList();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return new ErrorBean(Codes.CLIENT_URL,
          "Unable to setup host list. Check for eventual alarms");
    }
    String error = null;
    Request initialRequest;
    switch (code)
    {
    case Codes.HOST_LIST:
      MgmtServlet.logEvent("Host list display request");
      return hostList;

    case Codes.HOST_START: /* Start */
    case Codes.HOST_STOP: /* Stop */
    case Codes.HOST_RESTART: /* Restart */
      // Stored before the confirmation check so that both a later confirmed request and the
      // fall-through below read the same object; it is not removed in this method.
      s.setAttribute("initialRequest", request);
      // Confirm is indexed by the code minus 10 and the accept URL carries the code plus 3, so a
      // code of 10 would query index 0 and confirm with 13, which hostControl treats like 10.
      if (Confirm.needConfirm(code - 10))
      {
        MgmtServlet.logEvent("Confirming Start/Stop/Restart requested for host "
            + request.getHost());
        return new ConfBean(Codes.CLIENT_URL + "?code="
            + (code + 3), Codes.CLIENT_URL,
            Confirm.getQueryString(code - 10));
      }
    // Reached either directly from the confirmation URL or by falling through from the cases above
    // when no confirmation is needed.
    case Codes.HOST_START_YES:
    case Codes.HOST_STOP_YES:
    case Codes.HOST_RESTART_YES:
      // Codes 13-15 act on the request stored in the session, not the current one, so the host
      // chosen before confirmation is used.
      if ((initialRequest = (Request) s.getAttribute("initialRequest")) == null)
      {
        MgmtServlet.logEvent("Unable to retrieve initial request information");
        return hostList;
      }
      MgmtServlet.logEvent("Sending Start/Stop/Restart command for host "
          + initialRequest.getHost());
      if (initialRequest.getHost() == null)
      {
        return new ErrorBean(Codes.CLIENT_URL, "Host control ("
            + initialRequest.getHost()
            + ") command failure: no host select");
      }
      // The host field may list several hosts separated by commas, e.g. "a,b" controls a then b;
      // split drops trailing empty pieces, so the length is only zero for a value made only of
      // commas.
      String[] hostList_ = initialRequest.getHost().split(",");
      if (hostList_.length == 0)
      {
        return new ErrorBean(Codes.CLIENT_URL, "Host control ("
            + initialRequest.getHost()
            + ") command failure: no host select");
      }
      // Hosts are handled in order and the loop stops at the first failure, so the hosts before it
      // have already been acted on when the error page is shown.
      for (int i = 0; i < hostList_.length; i++)
      {
        error = hostList.hostControl(hostList_[i], code);
        if (error != null)
        {
          return new ErrorBean(Codes.CLIENT_URL, "Host control ("
              + hostList_[i] + ") command failure: " + error);
        }
      }
      PageRefresh.setRefresh(s, 5, 2, Codes.CLIENT_URL);
      return hostList;

    case Codes.APP_SELECT:
      InstanceBean appBean;
      MgmtServlet.logEvent("Application selected on host " + request.getHost()
          + ", instance = " + request.getInstance());
      // A null result means the host or instance is not listed in this request's snapshot.
      appBean = hostList.getInstanceBean(request.getHost(), request.getInstance());
      if (appBean == null)
      {
        MgmtServlet.logEvent("Application (" + request.getHost() + "/" + request.getInstance()
            + ") is not active anymore");
        return new ErrorBean(Codes.CLIENT_URL,
            "Application (" + request.getHost() + "/" + request.getInstance()
                + ") is not active anymore");
      }
      MgmtServlet.logEvent("Setting refresh");
      PageRefresh.setRefresh(s, 1, 30, Codes.CLIENT_URL);
      MgmtServlet.logEvent("Returning instance bean");
      initDownLoadAppLogBean(req, request, appBean);
      return appBean;

    case Codes.APP_START:
    case Codes.APP_AUTOSTART:
    case Codes.APP_RESTART:
    case Codes.APP_SHUTDOWN:
      s.setAttribute("initialRequest", request);
      // Application codes are shifted onto the Confirm index by code - 31 + 10 and confirmed with
      // the code plus 5, so a code of 33 would query index 12 and confirm with 38, which
      // instanceControl treats like 33.
      if (Confirm.needConfirm(code - 31 + 10))
      {
        MgmtServlet.logEvent("Confirming application control request");
        return new ConfBean(Codes.CLIENT_URL + "?code="
            + (code + 5), Codes.CLIENT_URL,
            Confirm.getQueryString(code - 31 + 10));
      }
    // As with hosts, both the confirmed code and the fall-through from the cases above arrive
    // here, and the stored request, not the current one, names the target.
    case Codes.APP_START_YES:
    case Codes.APP_AUTOSTART_YES:
    case Codes.APP_RESTART_YES:
    case Codes.APP_SHUTDOWN_YES:
      if ((initialRequest = (Request) s.getAttribute("initialRequest")) == null)
      {
        MgmtServlet.logEvent("Unable to retrieve initial request information");
        return hostList;
      }
      MgmtServlet.logEvent("Processing application control request on host "
          + initialRequest.getHost() + ", instance = "
          + initialRequest.getInstance() + ", code = " + code);
      if (initialRequest.getHost() == null)
      {
        if (initialRequest.getInstance() == null)
        {
          return new ErrorBean(Codes.CLIENT_URL, "Application control ("
              + initialRequest.getHost() + "/" + initialRequest.getInstance()
              + ") command failure: " + error);
        }
        // Without a host, the instance field holds host,instance pairs
        String[] instList = initialRequest.getInstance().split(",");
        // An odd count, e.g. "h1,i1,h2", is rejected before any instance is touched.
        if ((instList.length % 2) != 0)
        {
          return new ErrorBean(Codes.CLIENT_URL, "Application control ("
              + initialRequest.getHost() + "/" + initialRequest.getInstance()
              + ") command failure: " + error);
        }
        // Pairs run in order, e.g. "h1,i1,h2,i2" controls i1 on h1 then i2 on h2, stopping at the
        // first failure with earlier pairs already done.
        for (int i = 0; i < instList.length; i += 2)
        {
          error = hostList.instanceControl(instList[i], instList[i + 1],
              code);
          if (error != null)
          {
            return new ErrorBean(Codes.CLIENT_URL, "Application control ("
                + instList[i] + "/" + instList[i + 1]
                + ") command failure: " + error);
          }
        }
      }
      else
      {
        error = hostList.instanceControl(initialRequest.getHost(),
            initialRequest.getInstance(), code);
        if (error != null)
        {
          return new ErrorBean(Codes.CLIENT_URL, "Application control ("
              + initialRequest.getHost()
              + "/" + initialRequest.getInstance() + ") command failure: "
              + error);
        }
      }
      PageRefresh.setRefresh(s, 5, 5, Codes.CLIENT_URL);
      return hostList;

    case Codes.APP_COMMAND:
      // The instance must still be listed before anything is stored or confirmed.
      appBean = hostList.getInstanceBean(request.getHost(), request.getInstance());
      if (appBean == null)
      {
        return new ErrorBean(Codes.CLIENT_URL,
            "Application (" + request.getHost() + "/" + request.getInstance()
                + ") is not active anymore");
      }
      s.setAttribute("initialRequest", request);
      // The warning is only looked up when confirmation is on; it is null both for an unknown
      // option code and for an option without warning text, and both end in the invalid-code
      // error. With confirmation off the switch falls through and applicationCommand itself
      // rejects an unknown code.
      if (Confirm.needConfirm(14))
      {
        warning = appBean.getOptionWarning(request.getInfo());
        if (warning == null)
        {
          return new ErrorBean(Codes.CLIENT_URL,
              "Invalid application command code");
        }
        // Here the second URL carries APP_COMMAND_NO, which re-shows the application page from the
        // stored request, where the other confirmations pass the bare client URL.
        return new ConfBean(Codes.CLIENT_URL + "?code=" + Codes.APP_COMMAND_YES,
            Codes.CLIENT_URL + "?code=" + Codes.APP_COMMAND_NO, warning);
      }
    case Codes.APP_COMMAND_YES: /* Confirm application command */
      if ((initialRequest = (Request) s.getAttribute("initialRequest")) == null)
      {
        MgmtServlet.logEvent("Unable to retrieve initial request information");
        return hostList;
      }
      // The bean is looked up again from the stored request because the snapshot is rebuilt on
      // each call.
      appBean = hostList.getInstanceBean(initialRequest.getHost(), initialRequest.getInstance());
      if (appBean == null)
      {
        return new ErrorBean(Codes.CLIENT_URL,
            "Application (" + initialRequest.getHost()
                + "/" + initialRequest.getInstance()
                + ") is not active anymore");
      }
      error = appBean.applicationCommand(initialRequest.getInfo());
      if (error != null)
      {
        return new ErrorBean(Codes.CLIENT_URL,
            "Application command (" + initialRequest.getHost()
                + "/" + initialRequest.getInstance() + ") failure: " + error);
      }
      initDownLoadAppLogBean(req, initialRequest, appBean);
      return appBean;
    // Runs no command; it only rebuilds the application page for the stored request.
    case Codes.APP_COMMAND_NO: /* Cancel application command */
      if ((initialRequest = (Request) s.getAttribute("initialRequest")) == null)
      {
        MgmtServlet.logEvent("Unable to retrieve initial request information");
        return hostList;
      }
      appBean = hostList.getInstanceBean(initialRequest.getHost(), initialRequest.getInstance());
      if (appBean == null)
      {
        return new ErrorBean(Codes.CLIENT_URL,
            "Application (" + initialRequest.getHost()
                + "/" + initialRequest.getInstance()
                + ") is not active anymore");
      }
      initDownLoadAppLogBean(req, initialRequest, appBean);
      return appBean;

    default:
      MgmtServlet.logEvent("Unknown command code received: " + code);
      return hostList;
    }
  }


  /**
   * Maps the request code to one of the four operation names offered by getOperationList, or
   * returns null when there is no request to inspect.
   */
  public RightsOperation acceptClientRequest(ServletConfig cfg, HttpSession s,
      HttpServletRequest httpRequest)
  {
    if (httpRequest == null)
    {
      return null;
    }
    Request request = (Request) httpRequest.getAttribute("hostsRequest");
    if (request == null)
    {
      return null;
    }
    RightsOperation op = new RightsOperation();
    int code = request.getCode();
    if (code == -1)
    {
      code = 0;
    }
    switch (code)
    {
    case Codes.HOST_LIST:
      op.setName("host.listhost");
      break;
    case Codes.HOST_START:
    case Codes.HOST_STOP:
    case Codes.HOST_RESTART:
    case Codes.HOST_START_YES:
    case Codes.HOST_STOP_YES:
    case Codes.HOST_RESTART_YES:
      op.setName("host.updatehost");
      break;
    case Codes.APP_SELECT:
      op.setName("host.listapp");
      break;
    case Codes.APP_START:
    case Codes.APP_AUTOSTART:
    case Codes.APP_RESTART:
    case Codes.APP_SHUTDOWN:
    case Codes.APP_COMMAND:
    case Codes.APP_START_YES:
    case Codes.APP_AUTOSTART_YES:
    case Codes.APP_RESTART_YES:
    case Codes.APP_SHUTDOWN_YES:
    case Codes.APP_COMMAND_YES:
    case Codes.APP_COMMAND_NO:
      op.setName("host.updateapp");
      break;
    default:
      // Unknown codes need the list right, matching processClientRequest, which shows the host
      // list for them.
      op.setName("host.listhost");
      break;
    }
    return op;
  }


  public String getOperationList(String login)
  {
    // The names are the same for every login and match those set in acceptClientRequest.
    return "host.listhost,host.updatehost,host.listapp,host.updateapp";
  }


  public boolean getHidden()
  {
    return false;
  }
  
  /**
   * Clears the download directory and sets up the log download state and
   * remote log file list of the given application bean.
   */
  private void initDownLoadAppLogBean(HttpServletRequest request, Request requestObj, InstanceBean appBean) {
    // The directory is resolved under the web application's real WEB-INF path.
    AppLogFileOperate.delAppLogFile(request.getSession()
    .getServletContext().getRealPath("/WEB-INF")
    + "/downloadroot");
      String selectedHost = requestObj.getHost();
      String selectedInstance = requestObj.getInstance();
      appBean.setDlAppState(new DLAppState(selectedHost, selectedInstance));
      try {
        // If finding remote files fails, the error is only printed and the bean keeps its current
        // vector, which for a bean from a fresh snapshot is the empty one it was created with.
        appBean.setDownloadFileVector(AppLogFileOperate
            .FindRemoteFiles(selectedHost, selectedInstance));
      } catch (IOException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
  }

}
