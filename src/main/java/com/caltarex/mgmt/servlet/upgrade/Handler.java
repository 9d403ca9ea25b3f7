/*
 * Plugin for the upgrade tab. acceptClientRequest maps the command code in the request attribute
 * upgradeRequest to upgrade.listhost or upgrade.updatehost for the rights check, and
 * processClientRequest carries out the command. An upgrade of all, of one application, or of one
 * application on one host may first return a ConfBean, and the confirmed request then comes back
 * with the matching _YES code; the app and host steps keep the first Request in the session
 * between the two requests. Each completed command ends by returning the refreshed upgrade list.
 */
package com.caltarex.mgmt.servlet.upgrade;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.mgmt.servlet.ConfBean;
import com.caltarex.mgmt.servlet.Confirm;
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

    /**
     * Nothing to set up: the upgrade list is created along with the handler.
     */
    public void initPlugin (Plugin plugin) throws ServletException
    {

    }

    public void destroyPlugin ()
    {
    }

    public ResponseBean processClientRequest (ServletConfig context, HttpSession session, HttpServletRequest request)
    {

        Request upgradeRequest = (Request) request.getAttribute ("upgradeRequest");
        if (upgradeRequest == null)
            return null;
        int commandCode = upgradeRequest.getCode ();
        if (commandCode == -1)
        {
            commandCode = Codes.UPGRADE_LIST;
        }

        // Response
        ResponseBean response = null;

        // List if failure on refresh
        response = upgradeList.refresh ();
        if (response instanceof ErrorBean)
        {
            return response;
        }

        // Main switch
        switch (commandCode)
        {

            // List operation
            case Codes.UPGRADE_LIST:
                MgmtServlet.logEvent ("Upgrade list display request");
                break;

            case Codes.UPGRADE_ALL:
                // With no confirmation needed there is no break, so control falls into
                // UPGRADE_ALL_YES and the upgrade starts in this same request; otherwise the
                // ConfBean's confirm URL carries code 2.
                if (Confirm.needConfirm (3))
                {
                    MgmtServlet.logEvent ("Confirming upgrade request");
                    return new ConfBean (Codes.CLIENT_URL + "?code=" + Codes.UPGRADE_ALL_YES,
                        Codes.CLIENT_URL, Confirm.getQueryString (3));
                }
            case Codes.UPGRADE_ALL_YES:
                MgmtServlet.logEvent ("Upgrading all applications on all hosts");
                try
                {
                    MgmtServlet.getManager ().triggerUpgrade ();
                }
                catch (Exception e)
                {
                    // Any failure from the manager is shown as an ErrorBean carrying the exception
                    // text, skipping the final refresh.
                    return new ErrorBean (Codes.CLIENT_URL, "Upgrade request failure: " + e);
                }
                break;

            case Codes.UPGRADE_APP:
                // Saved before the confirmation check so that the later UPGRADE_APP_YES request,
                // or the fall-through below, reads app and host from this Request.
                session.setAttribute ("initialRequest", upgradeRequest);
                if (Confirm.needConfirm (4))
                {
                    MgmtServlet.logEvent ("Confirming upgrade request");
                    return new ConfBean (Codes.CLIENT_URL + "?code=" + Codes.UPGRADE_APP_YES,
                        Codes.CLIENT_URL, Confirm.getQueryString (4));
                }
            case Codes.UPGRADE_APP_YES :
                Request initialRequest;
                // If no Request was saved, for instance on a second post of the confirmed code,
                // only a log entry is made and the list is refreshed.
                if ((initialRequest = (Request) session.getAttribute ("initialRequest")) == null)
                {
                    MgmtServlet.logEvent ("Unable to retrieve initial request information");
                    break;
                }
                // Removed before the upgrade, so one confirmation triggers at most one upgrade.
                session.removeAttribute ("initialRequest");
                MgmtServlet.logEvent ("Upgrading application " + initialRequest.getApp () + " on all hosts");
                try
                {
                    MgmtServlet.getManager ().triggerUpgrade (initialRequest.getApp ());
                }
                catch (Exception e)
                {
                    return new ErrorBean (Codes.CLIENT_URL, "Upgrade request failure: " + e);
                }
                break;

            case Codes.UPGRADE_HST:
                // Uses the same session key as the app flow, so whichever Request was saved last
                // is the one either _YES code reads.
                session.setAttribute ("initialRequest", upgradeRequest);
                if (Confirm.needConfirm (5))
                {
                    MgmtServlet.logEvent ("Confirming upgrade request");
                    return new ConfBean (Codes.CLIENT_URL + "?code=" + Codes.UPGRADE_HST_YES,
                        Codes.CLIENT_URL, Confirm.getQueryString (5));
                }
            case Codes.UPGRADE_HST_YES :
                Request initialRequest2;
                if ((initialRequest2 = (Request) session.getAttribute ("initialRequest")) == null)
                {
                    MgmtServlet.logEvent ("Unable to retrieve initial request information");
                    break;
                }
                session.removeAttribute ("initialRequest");
                MgmtServlet.logEvent ("Upgrading application " + initialRequest2.getApp () + " on host "
                    + initialRequest2.getHost ());
                try
                {
                    MgmtServlet.getManager ().triggerUpgrade (initialRequest2.getApp (), initialRequest2.getHost ());
                }
                catch (Exception e)
                {
                    return new ErrorBean (Codes.CLIENT_URL, "Upgrade request failure: " + e);
                }
                break;
            // Unknown codes are only logged, then the list is shown again.
            default:
                // Unknown operation
                MgmtServlet.logEvent ("Unknown command code received: " + commandCode);
                break;
        }

        // Refresh display and return
        return upgradeList.refresh ();
    }

    /**
     * Codes 1 to 6 all need upgrade.updatehost, so the confirmation step is checked like the
     * upgrade itself; 0, -1 and any other code need only upgrade.listhost. For example code 4 maps
     * to upgrade.updatehost and code 9 to upgrade.listhost.
     */
    @Override
    public RightsOperation acceptClientRequest (ServletConfig config, HttpSession session, HttpServletRequest request)
    {
        Request upgradeRequest = (Request) request.getAttribute ("upgradeRequest");
        if (upgradeRequest == null)
            return null;
        RightsOperation operation = new RightsOperation ();
        int commandCode = upgradeRequest.getCode ();
        if (commandCode == -1)
        {
            commandCode = Codes.UPGRADE_LIST;
        }
        switch (commandCode)
        {
            case Codes.UPGRADE_LIST:
                operation.setName ("upgrade.listhost");
                break;
            case Codes.UPGRADE_ALL:
            case Codes.UPGRADE_ALL_YES:
            case Codes.UPGRADE_APP:
            case Codes.UPGRADE_APP_YES:
            case Codes.UPGRADE_HST:
            case Codes.UPGRADE_HST_YES:
                operation.setName ("upgrade.updatehost");
                break;
            default:
                operation.setName ("upgrade.listhost");
                break;
        }
        return operation;
    }

    /**
     * One list per handler, reused by every request and rebuilt by each refresh.
     */
    private UpgradeList upgradeList = new UpgradeList ();

	/**
	 * Ignores the code and lists both upgrade operation names.
	 */
	@Override
	public String getOperationList(String code) {
		return "upgrade.listhost,upgrade.updatehost";
	}
	
	public boolean getHidden() {
    	return false;
    }
}
