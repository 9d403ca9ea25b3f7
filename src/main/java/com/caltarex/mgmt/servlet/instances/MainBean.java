/*
 * Holds the hosts/instances page data and answers lookups against it. refresh gathers application
 * names and known hosts from the manager and builds one HostBean per host, then getHostBean,
 * getInstanceBean and getPropBean search that snapshot. Each lookup returns either the found bean
 * or an ErrorBean pointing back to the input page, so callers test with instanceof rather than for
 * null.
 */
package com.caltarex.mgmt.servlet.instances;

import com.caltarex.mgmt.bos.AppDesc;
import com.caltarex.mgmt.servlet.ErrorBean;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.mgmt.servlet.properties.PropBean;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

//a bean holding the data for the hosts/instances page.
public class MainBean
    implements ResponseBean
{

    private Vector hostBeans = new Vector();

    // constructor.
    public MainBean(String lang)
    {
    }

    //read the data from the servlet
    // parameter: the language passed on to the host beans.
    ResponseBean refresh(String lang)
    {
        try
        {
            hostBeans.clear();
            // collect the application names
            Vector appnames = new Vector();
            Set set = MgmtServlet.getManager().getApplications();
            Iterator iter = set.iterator();
            while (iter.hasNext())
            {
                AppDesc ad = (AppDesc) iter.next();
                appnames.add(ad.getName());
            }
            // The known hosts are copied into a new Vector, and that same Vector is given to every
            // HostBean along with the application names.
            Vector hosts = new Vector(MgmtServlet.getManager().getKnownHosts());

            for (int i = 0; i < hosts.size(); i++)
            {
                hostBeans.add(new HostBean((String) hosts.elementAt(i), hosts, appnames, lang));
            }
            return this;
        }
        catch (Exception ex)
        {
            return new ErrorBean("/webadmin/jsp/instances/input.jsp",
                    "Unable to setup instance list. Check for eventual alarms");
        }
    }

    // return the page file to include to handle this responce
    public String getPageFile()
    {
        return "/jsp/instances/hosts.jsp";
    }

    public int getNumHostBeans()
    {
        return hostBeans.size();
    }

    public HostBean getHostBean(int i)
    {
        return (HostBean) hostBeans.elementAt(i);
    }

    ResponseBean getHostBean(String hostName)
    {
        for (int i = 0; i < hostBeans.size(); i++)
        {
            HostBean hostBean = (HostBean) hostBeans.elementAt(i);
            if (hostBean.getHostName().equals(hostName))
                return hostBean;
        }
        // Also reached when refresh has not yet run, because hostBeans is then empty.
        return new ErrorBean("/webadmin/jsp/instances/input.jsp",
                "Unable to retrieve host information for " + hostName);
    }

    ResponseBean getInstanceBean(String instanceName)
    {
        for (int i = 0; i < hostBeans.size(); i++)
        {
            HostBean hostBean = (HostBean) hostBeans.elementAt(i);
            ResponseBean instanceBean = hostBean.getInstanceBean(instanceName);
            // The first host whose answer is not an ErrorBean wins, so if two hosts report the
            // same instance name the one earlier in the list is returned.
            if (!(instanceBean instanceof ErrorBean))
                return instanceBean;
        }
        return new ErrorBean("/webadmin/jsp/instances/input.jsp",
                "Unable to retrieve instance information for " + instanceName);
    }

    ResponseBean getPropBean(String instanceName, String propName)
    {
        ResponseBean ret = getInstanceBean(instanceName);
        if (ret instanceof ErrorBean)
            return ret;
        // A non-error result is cast to InstanceBean before its property list is searched by name.
        PropBean ppb = ((InstanceBean) ret).getPropListBean().getPropBean(propName);
        if (ppb == null)
        {
            return new ErrorBean("/webadmin/jsp/instances/input.jsp",
                    "Unable to retrieve property information for " + propName);
        }
        return ppb;
    }
}
