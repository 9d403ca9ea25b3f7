/*
 * Builds the data for the instance groups page. refresh asks the manager for every group name,
 * then for each group's instances, and stores one InstanceGroupBean per group in hostBeans. Result
 * and comment strings travel with the bean for the page to show and are reset on each refresh.
 * Callers in this package must call refresh before the page reads the list, since the constructor
 * leaves it empty.
 */
package com.caltarex.mgmt.servlet.instances;

import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.servlet.ErrorBean;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class InstanceGroupsBean
    implements ResponseBean
{

    private Vector hostBeans = new Vector();

    public InstanceGroupsBean(String groupName)
    {
    }

    public Vector getHostBeans()
    {
        return hostBeans;
    }

    private String result = "";
    private String comment = "";

    ResponseBean refresh(String lang)
    {
        try
        {
            // Clearing first makes refresh rebuild the list instead of appending to the one from
            // the previous call.
            hostBeans.clear();

            setResult("");
            setComment("");
            // collect every instance group with its instances

            Set set = MgmtServlet.getManager().getAllInstanceGroup();
            // A null or empty group set leaves the list empty; a group with no instances still
            // gets a bean with an empty instance list.
            if (set != null && set.size() > 0)
            {
                Iterator iter = set.iterator();
                while (iter.hasNext())
                {
                    String groupName = (String) iter.next();
                    InstanceGroupBean bean = new InstanceGroupBean();
                    bean.setGroupName(groupName);
                    Set set1 = MgmtServlet.getManager().getAllInstanceByGroup(groupName);
                    if (set1 != null && set1.size() > 0)
                    {
                        Iterator iter1 = set1.iterator();
                        while (iter1.hasNext())
                        {
                            AppInstance inst = (AppInstance) iter1.next();
                            bean.getInstanceBeans().add(inst);
                        }
                    }
                    hostBeans.add(bean);
                }
            }

            return this;
        }
        catch (Exception ex)
        {
            // Any failure from the manager returns an error page instead of this bean; entries
            // added before the failure stay in hostBeans.
            return new ErrorBean("/webadmin/jsp/instances/input.jsp",
                    "Unable to setup instance list. Check for eventual alarms");
        }
    }

    // return the page file to include to handle this responce
    public String getPageFile()
    {
        return "/jsp/instances/instancegroups.jsp";
    }

    public int getNumHostBeans()
    {
        return hostBeans.size();
    }

    /**
     * @return Returns the result.
     */
    public String getResult()
    {
        return result;
    }

    /**
     * @param result
     *            The result to set.
     */
    public void setResult(String result)
    {
        this.result = result;
    }

    /**
     * @return Returns the comment.
     */
    public String getComment()
    {
        return comment;
    }

    /**
     * @param comment
     *            The comment to set.
     */
    public void setComment(String comment)
    {
        this.comment = comment;
    }
}
