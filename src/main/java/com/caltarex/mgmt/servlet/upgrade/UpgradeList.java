/*
 * Page bean for the upgrade tab: refresh asks the manager for the upgradable applications and, for
 * each one, the hosts getUpgradeHosts returns, and the JSP reads them back by index.
 */
package com.caltarex.mgmt.servlet.upgrade;

import com.caltarex.mgmt.servlet.ErrorBean;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;

import java.util.Iterator;
import java.util.Vector;

public class UpgradeList implements ResponseBean
{

    ResponseBean refresh ()
    {
        try
        {
            // Cleared first so each refresh shows only the current list; if a lookup then fails,
            // the list keeps the apps added before the failure and an ErrorBean is returned.
            apps.clear ();
            Iterator i = MgmtServlet.getManager ().getUpgradeList ().iterator ();
            while (i.hasNext ())
            {
                apps.add (new AppInfo ((String) i.next ()));
            }
            return this;
        }
        catch (Exception e)
        {
            return new ErrorBean (Codes.CLIENT_URL, "Unable to setup upgrade list. Check for eventual alarms");
        }
    }

    public String getPageFile ()
    {
        return Codes.APP_PAGE;
    }

    private Vector apps = new Vector ();

    public int getAppCount ()
    {
        return apps.size ();
    }

    /**
     * Valid for 0 to getAppCount() - 1; elementAt throws outside that range.
     */
    public AppInfo getApp (int i)
    {
        return (AppInfo) apps.elementAt (i);
    }

    public class AppInfo
    {
        private String app;

        private Vector hosts = new Vector ();

        public AppInfo (String app) throws Exception
        {
            this.app = app;
            // Hosts are read once, when the entry is built during refresh.
            Iterator j = MgmtServlet.getManager ().getUpgradeHosts (app).iterator ();
            while (j.hasNext ())
            {
                this.hosts.add (j.next ());
            }
        }

        public String getApp ()
        {
            return app;
        }

        public int getHostCount ()
        {
            return hosts.size ();
        }

        public String getHost (int i)
        {
            return (String) hosts.elementAt (i);
        }
    }

}
