/*
 * Plugin for the rights tab. acceptClientRequest turns the request's command code into the
 * operation name to check, and processClientRequest answers with the MainBean, whose page is the
 * rights JSP. Both read the Request stored under the request attribute rightsRequest and return
 * null when it is absent. initPlugin must run before processClientRequest, since it creates the
 * bean that method uses.
 */
package com.caltarex.mgmt.servlet.rights;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.mgmt.servlet.ErrorBean;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.PluginInterface;
import com.caltarex.mgmt.servlet.ResponseBean;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class Handler implements PluginInterface
{

    public String getLabel ()
    {
        return Codes.LABEL;
    }

    public String getOnTab ()
    {
        return Codes.ON_TAB;
    }

    public String getOffTab ()
    {
        return Codes.OFF_TAB;
    }

    public String getUrl ()
    {
        return Codes.CLIENT_URL;
    }

    public void initPlugin (Plugin plugin) throws ServletException
    {
        mainBean = new MainBean ();
    }

    public void destroyPlugin ()
    {
    }

    /**
     * Every path past the missing-request check returns mainBean.refresh(), which is the MainBean
     * itself, so the command code only decides whether an unknown code gets logged.
     */
    public ResponseBean processClientRequest (ServletConfig context, HttpSession session, HttpServletRequest request)
    {
        System.out.println ("process operation: --------1---------");
        Request rightsRequest = (Request) request.getAttribute ("rightsRequest");
        if (rightsRequest == null)
            return null;
        System.out.println ("process operation: --------2---------");
        // A code of -1 is treated as RIGHTS_LIST.
        int commandCode = rightsRequest.getCode ();
        if (commandCode == -1)
        {
            commandCode = Codes.RIGHTS_LIST;
        }

        // Parameters
        Object role = null;

        // Response
        ResponseBean response = null;

        // List if failure on refresh
        response = mainBean.refresh ();
        // Returns at once if refreshing produced an ErrorBean rather than the page bean.
        if (response instanceof ErrorBean)
        {
            return response;
        }

        // Main switch : Config list
        switch (commandCode)
        {

            // Config Output Operations
            case Codes.RIGHTS_LIST:
                System.out.println ("process operation: --------3---------");
                return mainBean.refresh ();

            case Codes.RIGHTS_UPDATE:
                return mainBean.refresh ();

            default:
                // Unknown operation
                MgmtServlet.logEvent ("ConfigHandler: Unknown command code received: " + commandCode);
                return mainBean.refresh ();
        }
    }

    /**
     * Maps code 1 to rights.update and 0, -1 or any other value to rights.list; for example code 7
     * gives rights.list. These are the names in Codes.rightsoperations and in getOperationList.
     */
    @Override
    public RightsOperation acceptClientRequest (ServletConfig config, HttpSession session, HttpServletRequest request)
    {

        System.out.println ("before get user operation: ");
        Request rightsRequest = (Request) request.getAttribute ("rightsRequest");
        if (rightsRequest == null)
            return null;
        int commandCode = rightsRequest.getCode ();
        if (commandCode == -1)
        {
            commandCode = Codes.RIGHTS_LIST;
        }
        RightsOperation operation = new RightsOperation ();
        switch (commandCode)
        {
            case Codes.RIGHTS_LIST:

                operation.setName ("rights.list");
                break;
            case Codes.RIGHTS_UPDATE:

                operation.setName ("rights.update");
                break;
            default:
                operation.setName ("rights.list");
                break;
        }
        System.out.println ("after get user operation: " + operation.getName ());
        return operation;

    }

    /**
     * Null until initPlugin runs.
     */
    private MainBean mainBean;

	/**
	 * Ignores the code and lists both rights operation names, comma-separated.
	 */
	@Override
	public String getOperationList(String code) {
		return "rights.list,rights.update";
	}
	
	public boolean getHidden() {
    	return false;
    }
}
