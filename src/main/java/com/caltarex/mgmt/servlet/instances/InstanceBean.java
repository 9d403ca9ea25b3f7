/*
 * Wraps one application instance for the instance update page, pairing it with a property list
 * loaded at construction and the list of known hosts. Only isInstanceActive goes back to the
 * manager afterwards; the other getters return what the constructor stored.
 */
package com.caltarex.mgmt.servlet.instances;

import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.mgmt.servlet.properties.PropListBean;

import java.util.Vector;

public class InstanceBean
    implements ResponseBean
{

    private Vector knownHosts = null;
    private AppInstance inst = null;
    private PropListBean propListBean;

    /**
     * The instance name is passed as the module name and the instance identifier as the instance
     * name, so an empty identifier would load the public properties instead of private ones. The
     * hosts Vector is kept by reference, not copied.
     */
    public InstanceBean(AppInstance inst, Vector knownHosts, String lang)
        throws Exception
    {
        this.inst = inst;
        this.knownHosts = knownHosts;
        this.propListBean = new PropListBean(inst.getName(), inst.getInstance(),
                "/webadmin/jsp/instances/input.jsp", lang);
    }

    public String getPageFile()
    {
        return "/jsp/instances/update.jsp";
    }

    public AppInstance getAppInstance()
    {
        return inst;
    }

    public boolean isInstanceActive()
    {
        // first let's see if the instance is active
        try
        {
            // Asked on every call, so the answer is current rather than from construction time;
            // any exception is reported as inactive.
            return MgmtServlet.getManager().isInstanceActive(inst.getInstance());
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public PropListBean getPropListBean()
    {
        return propListBean;
    }

    public int getNumKnownHosts()
    {
        return knownHosts.size();
    }

    public String getKnownHost(int i)
    {
        return (String) knownHosts.elementAt(i);
    }
}
