/*
 * Builds a per-request snapshot of every host known to the manager, with the application instances
 * on each, and carries host and instance control requests to the manager. The constructor creates
 * one HostBean per known host; each HostBean gathers its instances, the active states and the
 * startable set, and arranges them into InstanceBeans, with the descendants of an instance kept in
 * that bean's child list. Lookups by name walk these vectors linearly, and the control methods
 * report failure as a message string, returning null on success.
 */
package com.caltarex.mgmt.servlet.hosts;

import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class HostList
  implements ResponseBean
{

  /**
   * Holds HostBean objects in the iteration order of the manager's known hosts; filled only in the
   * constructor.
   */
  private Vector hostBeans;


  /**
   * Any exception while reading a host, including from HostBean's constructor, aborts the whole
   * build, and Handler turns it into an error page.
   */
  public HostList()
    throws Exception
  {
    this.hostBeans = new Vector();
    for (Iterator it = MgmtServlet.getManager().getKnownHosts().iterator(); it.hasNext();)
    {
      this.hostBeans.add(new HostBean((String) it.next()));
    }
  }


  public String getPageFile()
  {
    return "/jsp/hosts/hosts.jsp";
  }


  public int getHostCount()
  {
    return this.hostBeans.size();
  }


  public HostBean getHostBean(int i)
  {
    return (HostBean) this.hostBeans.elementAt(i);
  }


  /**
   * Fails with a message if the host is missing from this snapshot; otherwise any exception from
   * the manager comes back as its text.
   */
  String hostControl(String host, int code)
  {
    if (getHostBean(host) == null)
    {
      return "Host " + host + " is not known anymore";
    }
    try
    {
      // The first flag is true for codes 11, 12, 14 and 15 and the second for 10, 12, 13 and 15,
      // so 12 and 15 set both, 10 and 13 only the second, and 11 and 14 only the first.
      MgmtServlet.getManager().monitorControl(host, (code == 11 || code == 14 || code == 12 || code == 15), (code == 10 || code == 13 || code == 12 || code == 15));
      return null;
    }
    catch (Exception e)
    {
      return e.toString();
    }
  }


  /**
   * Both host and instance must exist in the snapshot; the instance may be a top-level bean or a
   * child found through HostBean's lookup.
   */
  String instanceControl(String host, String instance, int code)
  {
    HostBean hostBean = getHostBean(host);
    if (hostBean == null)
    {
      return "Host " + host + " is not known anymore";
    }
    InstanceBean instanceBean = hostBean.getInstanceBean(instance);
    if (instanceBean == null)
    {
      return "Instance " + instance + " is not known anymore";
    }
    try
    {
      // Codes pair up so a first step and its confirmed form act alike: 31/36 and 32/37 start the
      // instance with false and true, 33/38 stop it with true, and any other code stops it with
      // false.
      switch (code)
      {
      case 31:
      case 36:
        MgmtServlet.getManager().startInstance(instance, false);
        break;

      case 32:
      case 37:
        MgmtServlet.getManager().startInstance(instance, true);
        break;

      case 33:
      case 38:
        MgmtServlet.getManager().stopInstance(instance, true);
        break;

      default:
        MgmtServlet.getManager().stopInstance(instance, false);
        break;

      }

      return null;
    }
    catch (Exception e)
    {
      return e.toString();
    }
  }


  /**
   * Matches the configured host name exactly, not the real host name.
   */
  private HostBean getHostBean(String host)
  {
    for (Iterator it = this.hostBeans.iterator(); it.hasNext();)
    {
      HostBean hostBean = (HostBean) it.next();
      if (hostBean.getHostName().equals(host))
      {
        return hostBean;
      }
    }
    return null;
  }


  InstanceBean getInstanceBean(String host, String instance)
  {
    HostBean hostBean = getHostBean(host);
    if (hostBean == null)
    {
      return null;
    }
    InstanceBean bean = hostBean.getInstanceBean(instance);
    if (bean == null)
    {
      return null;
    }
    // The flag is recomputed on each lookup and is true whenever an active state is attached; a
    // known instance with no matching active state reads false.
    if (bean.getState() == null)
    {
      bean.setAppStateIsStart(false); // APPSTATE STOP
    }
    else
    {
      bean.setAppStateIsStart(true); // APPSTATE START
    }
    return bean;
  }


  public class HostBean
  {
    private String hostName;
    private String realHostName;
    private boolean active;
    private Vector instanceBeans;


    public HostBean(String hostName)
      throws Exception
    {
      this.instanceBeans = new Vector();
      this.hostName = hostName;
      // The real name starts as the configured one and is replaced only for an active host whose
      // state lookup succeeds; a failed lookup is ignored.
      this.realHostName = hostName;
      this.active = MgmtServlet.getManager().isHostActive(hostName);
      if (this.active)
      {
        try
        {
          this.realHostName = MgmtServlet.getManager().getActiveHostState(hostName).getRealHost();
        }
        catch (Exception e)
        {
        }
      }
      Set instances = MgmtServlet.getManager().getInstances(hostName);
      Set actives = MgmtServlet.getManager().getActiveInstances(hostName);
      // Inactive hosts get an empty set, so none of their instances is marked startable.
      Set startables = this.active ? MgmtServlet.getManager().getStartableInstances(hostName) : new TreeSet();
      // Active top-level instances that are not among the known instances
      for (Iterator it = actives.iterator(); it.hasNext();)
      {
        AppState appState = (AppState) it.next();
        // Only states with an empty parent are top-level here; states with a parent are attached
        // as children in the second loop.
        if (appState.getParent().length() > 0)
          continue;
        boolean knownInstance = false;
        for (Iterator it2 = instances.iterator(); it2.hasNext();)
        {
          AppInstance instance = (AppInstance) it2.next();
          if (instance.getInstance().equals(appState.getInstance()))
          {
            knownInstance = true;
            break;
          }
        }
        if (knownInstance)
        {
          continue;
        }
        // Active top-level states not matched by any known instance get a built AppInstance and
        // are added first, ahead of the known instances.
        AppInstance unknownInstance = new AppInstance(appState.getHost(), appState.getName(), appState.getInstance(), false);
        InstanceBean instanceBean = new InstanceBean(unknownInstance, MgmtServlet.getManager().getApplication(appState.getName()));
        instanceBean.setAppState(appState);
        this.instanceBeans.add(instanceBean);
      }
      for (Iterator it = instances.iterator(); it.hasNext();)
      {
        AppInstance instance = (AppInstance) it.next();
        InstanceBean instanceBean = new InstanceBean(instance, MgmtServlet.getManager().getApplication(instance.getName()));
        this.instanceBeans.add(instanceBean);
        for (Iterator it2 = actives.iterator(); it2.hasNext();)
        {
          AppState appState = (AppState) it2.next();
          if (appState.getInstance().equals(instance.getInstance()))
          {
            instanceBean.setAppState(appState);
          }
          // A prefix match on the parent name finds candidates, and depth is one more than that of
          // an already-added child whose instance equals the parent, else 1. For instance "web", a
          // parent of "web" gives depth 1 and "web-a" gives 2 once "web-a" is a child; a parent of
          // "web2", or a descendant seen before its parent, stays at 1 and is skipped.
          if (appState.getParent().startsWith(instance.getInstance()))
          {
            int depth = 1;
            for (int n = 0; n < instanceBean.getNumChilds(); n++)
            {
              InstanceBean childBean = instanceBean.getChild(n);
              if (appState.getParent().equals(childBean.getState().getInstance()))
              {
                depth = childBean.getDepth() + 1;
                break;
              }
            }
            if ((depth == 1) && !appState.getParent().equals(instance.getInstance()))
            {
              continue;
            }
            // All descendants go into the top-level bean's single child list, with depth telling
            // their level.
            instanceBean.addChild(appState, MgmtServlet.getManager().getApplication(appState.getName()), depth);
          }
        }
        for (Iterator it2 = startables.iterator(); it2.hasNext();)
        {
          AppInstance startable = (AppInstance) it2.next();
          if (startable.getInstance().equals(instance.getInstance()))
          {
            instanceBean.setStartable();
          }
        }
      }
    }


    public String toString()
    {
      // Shows the real name in parentheses only when it differs, e.g. "h1 (node7)".
      if (this.hostName.equals(this.realHostName))
      {
        return this.hostName;
      }
      return new StringBuffer().append(this.hostName)
          .append(" (")
          .append(this.realHostName)
          .append(")")
          .toString();
    }


    public String getHostName()
    {
      return this.hostName;
    }


    public boolean isActive()
    {
      return this.active;
    }


    public int getNumInstanceBeans()
    {
      return this.instanceBeans.size();
    }


    public InstanceBean getInstanceBean(int i)
    {
      return (InstanceBean) this.instanceBeans.elementAt(i);
    }


    /**
     * Searches top-level beans by their AppInstance name and, for each, its flat child list by
     * state instance name, returning the first match.
     */
    private InstanceBean getInstanceBean(String instance)
    {
      for (Iterator it = this.instanceBeans.iterator(); it.hasNext();)
      {
        InstanceBean instanceBean = (InstanceBean) it.next();
        if (instanceBean.getInstance().getInstance().equals(instance))
        {
          return instanceBean;
        }
        InstanceBean childBean;
        if ((childBean = instanceBean.getChild(instance)) != null)
        {
          return childBean;
        }
      }
      return null;
    }
  }

}
