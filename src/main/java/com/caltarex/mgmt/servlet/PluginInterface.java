package com.caltarex.mgmt.servlet;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Interface for plugins. This is the interface that plugins should provide in order 
 * to cooperate with the Gateway Manager.
 * Objects managed by this interface are typically loaded when the management application
 * is initialized, and then get access to the manager.
 * <p>
 * The system design is as follows:
 * <ul>
 * <li> the PluginInterface objects are the handlers
 * <li> the Plugin objects (see Plugin) represent additional informations about the registered plugin
 * <li> OperationsHandlers objects handle the HTML operations and are handled by the plugin
 * <li> Pages are handled by ResponseBean objects, and are associated to operations, but are shared by
 * operations too.
 * <li> OperationsHandlers can access the Manager API to handle the remote application state
 * </ul>
 * <p>
 * A list of PluginInterface objects are associated with an instance of the management application. 
 * However, plugins *CAN* share resources.
 * <p>
 * Each plugin has tabs and URLs associated with. These tabs and URLs are used in the tabList (see
 * TabList) to display navigation tabs and handling navigation between them.
 * <p>
 * Each plugin contains (potentially) operations, each of them being accessed through tabs and pages.
 * For each application lifecycle, the plugin's acceptClientRequest method is called first and
 * makes a selection between all implemented operations that can handle this request following some strategy.
 * This strategy is plugin-implementation-specific (actually, each plugin reacts differently depending on
 * the URL that was targeted).
 * <p>
 * If an operation is selected, the plugin's processClientRequest method is then called in order to
 * process the request. When it returns, based on its processing job, it gives information on the 
 * next page to display depending on the processed request.
 * 
 *
 */
public interface PluginInterface
{
	/**
	 * Returns the label attached to this plugin. The user has to click on this
	 * label in the JSPs to select a plugin.
	 * 
	 * @return the plugin label
	 */
	public String getLabel ();

    /**
     * Give the list of operations managed by this plugin.
     * 
     * @param strLabel
     *            the label of the plugin
     * @return the plugin's operation list
     */
    public String getOperationList(String strLabel);

	/**
	 * Returns the tab ON image attached to this plugin. This image will be used
	 * when the tab - hence the selecting action - is activated.
	 * 
	 * @return the ON tab image
	 */
	public String getOnTab ();

	/**
	 * Returns the tab OFF image attached to this plugin. This image will be
	 * used when the tab - hence the selecting action - is deactivated.
	 * 
	 * @return the OFF tab image
	 */
	public String getOffTab ();

	/**
	 * Returns the URL to be used when the tab is selected.
	 * 
	 * @return the URL to be used when the tab is selected
	 */
	public String getUrl ();

	/**
	 * Returns whether or not this tab is hidden
	 * 
	 * @return true if the tab is hidden
	 */
	public boolean getHidden();

	/**
	 * Initialize the plugin. This method is typically called when the manager
	 * servlet is instantiated and prior to plugin operations
	 * 
	 * @param plugin
	 *            The object containing parameters (database address, etc) for
	 *            the plugin
	 * @exception ServletException
	 *                if initialization failed
	 */
	public void initPlugin (Plugin plugin) throws ServletException;

	/**
	 * Destroy the plugin and its resources. This method is typically called
	 * when the management servlet is being destroyed
	 */
	public void destroyPlugin ();

	/**
	 * Handle a request from a client. This method is typically called upon a
	 * click on the tab associated to this plugin. Or a new client session.
	 * <p>
	 * The operation is selected during the preceding acceptClientRequest() call.
	 * 
	 * This method  is also responsible for
	 * allocating an appropriate bean in session or request scope for the page to handle
	 * 
	 * @param sc
	 *            The servlet config
	 * @param session
	 *            The session associated with the client
	 * @param req
	 *            The client request
	 * 
	 * @return the PageBean to use to display the page requested
	 */
	public abstract ResponseBean processClientRequest (ServletConfig sc,
			HttpSession session, HttpServletRequest req);

	/**
	 * Handle a request from a client. This method is typically called to
	 * determine the operation to use depending on the request.
	 * <p>
	 * This method must first handle the request balancing between its operations and select
	 * the operation that should handle the request. Each operation can manage several pages
	 * depending on request. The balancing is based on the navigation parameters (see below)
	 * <p>
	 * The navigation parameters are :
	 * <ul>
	 * <li> the page to display: this information is given in the request using its name as a parameter, or
	 * the "current page" if nothing is specified.
	 * <li> the action to do for the page: this information is given in the request using its name as a parameter.
	 * Although within an operationhandler there is only one action for this request, the processRequest method
	 * can use this informaiton to dispatch its requesting handling internally.
	 * </ul>
	 * The following example shows how the page navigation information is retrieved:
	 * <pre>
	 * private static final String VIEW = "mypluginview.view";
	 *               ....
	 * String nextPage = req.getParameter(NEXT_PAGE_PARAM) ;
	 * String nextOp = null;
	 * if (nextPage == null)
	 *	if ((nextPage = (String) session.getAttribute(NEXT_PAGE_ATTR)) == null)
	 *		nextPage = VIEW;
	 *				...
	 * </pre>
	 * Additionally, this method transfers the request to the request scope bean and selects
	 * the first page to display. This will ensure that when processClientRequest() is called,
	 * the selected operationHandler object will have access to the bean registered in the request scope
	 * <pre>
	 * sc.getServletContext().log("Processing next op=" + nextOp); 
	 * if (VIEW.equals(nextPage))
	 * {
	 *		op.handleRequest();
	 *		...
	 *		MyPageBean mpb = MyPageBean.create(req,init_params);
	 *		req.setAttribute("pagebean", mpb); 
	 *		nextPage = mpb.getPageFile();
	 * </pre>
	 * Finally, configuration information is stored in the resulting bean - MyPageBean in this example.
	 * 
	 * @param sc
	 *            The servlet config
	 * @param session
	 *            The session associated with the client
	 * @param req
	 *            The client request
	 * 
	 * @return the operation selected to handle the request, or null if none
	 */
	public abstract RightsOperation acceptClientRequest (ServletConfig sc,
			HttpSession session, HttpServletRequest req);
}
