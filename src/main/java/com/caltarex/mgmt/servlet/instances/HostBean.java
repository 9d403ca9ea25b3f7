/*
 * Builds the view of one host: an InstanceBean for each instance the manager reports on that host,
 * plus the application names passed in by the caller. The page reaches entries by index through
 * the count and get methods, while the package-private getInstanceBean(String) looks up an
 * instance by name.
 */
package com.caltarex.mgmt.servlet.instances;

import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.servlet.ErrorBean;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;

import java.util.Iterator;
import java.util.Vector;

public class HostBean implements ResponseBean {
    private String hostName;
    private Vector instanceBeans = new Vector(); // contains

    // InstanceBeans
    // for every
    // instance on
    // this host
    private Vector applications = new Vector(); // contains application names

    /**
     * Creates a HostBean holding an InstanceBean for every instance of the
     * given host.
     */
    HostBean(String hostName, Vector instanceData, Vector applications, String language) throws Exception {
        // Any exception from the manager or from building an InstanceBean escapes the constructor;
        // the applications Vector is kept as the caller's reference.
        this.hostName = hostName;
        this.applications = applications;
        Iterator it = MgmtServlet.getManager().getInstances(hostName).iterator();
        while (it.hasNext()) {
            AppInstance inst = (AppInstance) it.next();
            instanceBeans.add(new InstanceBean(inst, instanceData, language));
        }
    }

    public String getPageFile() {
        return Codes.INST_CREATE_PAGE;
    }

    public String getHostName() {
        return hostName;
    }

    public boolean isHostActive() {
        // Asks the manager on each call; any exception is read as an inactive host.
        try {
            return MgmtServlet.getManager().isHostActive(hostName);
        } catch (Exception e) {
            return false;
        }
    }

    public int getNumInstanceBeans() {
        return instanceBeans.size();
    }

    public InstanceBean getInstanceBean(int index) {
        // An index outside 0 to getNumInstanceBeans() - 1 throws ArrayIndexOutOfBoundsException.
        return (InstanceBean) instanceBeans.elementAt(index);
    }

    public int getNumApplications() {
        return applications.size();
    }

    public String getApplication(int index) {
        return (String) applications.elementAt(index);
    }

    ResponseBean getInstanceBean(String instName) {
        // Linear, case-sensitive search where the first match wins; no match gives an ErrorBean
        // that links back to CLIENT_URL.
        for (Iterator it = instanceBeans.iterator(); it.hasNext();) {
            InstanceBean bean = (InstanceBean) it.next();
            if (bean.getAppInstance().getInstance().equals(instName)) {
                return bean;
            }
        }
        return new ErrorBean(Codes.CLIENT_URL, "Instance '" + instName + "' not found");
    }
}
