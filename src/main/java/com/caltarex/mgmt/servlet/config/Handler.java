/*
 * Serves the Global Properties tab. It reports the tab's label, images and entry URL, decides
 * which right a request needs, and turns each request into a page bean. processClientRequest keeps
 * one MainBean per session under config_MainBean, reads the Request found under the configRequest
 * attribute, and dispatches on its command code to list modules, view a property or update one. An
 * update can pass through a confirm page, so the request being applied is parked in the session as
 * initialRequest and read back by the later apply, cancel and error-return commands.
 * acceptClientRequest maps command codes the same way to pick one of the three operation names
 * that getOperationList reports.
 */
package com.caltarex.mgmt.servlet.config;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.mgmt.servlet.ConfBean;
import com.caltarex.mgmt.servlet.Confirm;
import com.caltarex.mgmt.servlet.ErrorBean;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.PluginInterface;
import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.mgmt.servlet.properties.PropBean;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Handler for the 'Global Properties' page. This page lists the modules for
 * whom public properties can be set and displays the list of those properties
 */
public class Handler implements PluginInterface {
	/**
	 * The four getters below expose the constants in Codes that draw this page's tab and point to
	 * its entry page.
	 */
	public String getLabel() {
		return Codes.LABEL;
	}

	public String getOnTab() {
		return Codes.ON_TAB;
	}

	public String getOffTab() {
		return Codes.OFF_TAB;
	}

	public String getUrl() {
		return Codes.CLIENT_URL;
	}

	/**
	 * Fills the instance field with a MainBean; if construction throws, the field stays null and
	 * no error reaches the caller.
	 */
	public void initPlugin(Plugin plugin) throws ServletException {
		try {
			mainBean = new MainBean("", "");
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Holds nothing to release, so it returns at once.
	 */
	public void destroyPlugin() {
		return;
	}

	/**
	 * Method invoked to process a request from this page. Checks if a different
	 * request (apply/cancel) has been triggered from a confirm page in which
	 * case the appropriate action is performed.
	 */
	public ResponseBean processClientRequest(ServletConfig config,
			HttpSession session, HttpServletRequest request) {
		// The session language is passed on to every MainBean call below.
		String userLanguage = (String) session.getAttribute("language");
		MainBean mainBean = (MainBean) session.getAttribute("config_MainBean");
		// One MainBean is created lazily per session; if that fails, an error page is returned and
		// nothing is stored, so the next request tries again.
		if (mainBean == null) {
			try {
				mainBean = new MainBean(null, userLanguage);
				session.setAttribute("config_MainBean", mainBean);
				
			} catch (Exception ex) {
				ex.printStackTrace();
				return new ErrorBean(Codes.CLIENT_URL,
						"Unable to build property list: " + ex.getMessage());
				
			}
		}
		Request clientRequest = (Request) request
				.getAttribute("configRequest");
		// Without a parsed Request there is nothing to dispatch, and null is returned.
		if (clientRequest == null) {
			
			return null;
		}
		int command = clientRequest.getCode();
		// -1 means no command was given and is handled as a plain listing.
		if (command == -1)
			command = Codes.PROP_LIST;
		
		// 26: apply/cancel from the confirm page, 22: apply, 25: cancel
		if (command == 26) {
			// Code 26 arrives from the confirm page's image buttons, and browsers send name.x for
			// the one clicked: apply.x becomes 22 and cancel.x becomes 25. If neither is present
			// the code stays 26 and falls to default.
			if (request.getParameter("apply.x") != null) {
				// The flag is static, so every session sees it; PROP_DONE clears it.
				blinkSaveButton = true;
				command = 22;
			} else if (request.getParameter("cancel.x") != null) {
				// -- Validation Cancelled
				command = 25;
			}
		}
		ResponseBean choice;
		ResponseBean currentPage = null;
		// Refreshing with a null module first checks that a module list can be built at all; if
		// not, its ErrorBean is returned before any command runs.
		choice = mainBean.refresh(null, userLanguage);
		if (choice instanceof ErrorBean) {
			return choice;
		}
		switch (command) {
		case Codes.PROP_LIST:
			// A null module name selects the first module in the list.
			return mainBean.refresh(clientRequest.getModuleName(), userLanguage);
		case Codes.PROP_DONE:
			MgmtServlet.logEvent("Notifying of end of property changes");
			try {
				blinkSaveButton = false;
				// A failing doneWithProperties is only logged, and the listing is still returned.
				MgmtServlet.getManager().doneWithProperties();
			} catch (Exception e) {
				// Couldn't send notification. Log and keep on.
				MgmtServlet.logEvent("Unable to notify of end of property updates");
			}
			return mainBean.refresh(clientRequest.getModuleName(), userLanguage);
		case 20:
			// -- Selection of a property to update
			MgmtServlet.logEvent("Property "
					+ clientRequest.getPropName()
					+ " of module "
					+ clientRequest.getModuleName()
					+ " selected, "
					+ "Language "
					+ " is " + userLanguage);
			// getPropBean refreshes to the requested module and looks up the property; an
			// ErrorBean here drops back to that module's listing.
			currentPage = mainBean.getPropBean(clientRequest.getModuleName(),
					clientRequest.getPropName(), userLanguage);
			if (currentPage instanceof ErrorBean) {
				return mainBean.refresh(clientRequest.getModuleName(),
						userLanguage);
			}
			String errorMessage = null;
			if ((errorMessage = ((PropBean) currentPage)
					.viewProperty(clientRequest.getPropName())) != null) {
				// viewProperty returns null when it succeeds, or a message that becomes an error
				// page linking back with code 24.
				return new ErrorBean(Codes.CLIENT_URL + "?code=24",
						"Unable to update property value: " + errorMessage);
			}
			// The bean is fetched again, which repeats the refresh and lookup done above.
			return mainBean.getPropBean(clientRequest.getModuleName(),
					clientRequest.getPropName(), userLanguage);
		case 22:
			Request initialRequest;
			
			// -- Apply button clicked : perform action if no confirm is needed,
			// or bring up confirm page.
			session.setAttribute("initialRequest", clientRequest);
			// The request is stored before the confirm check so that codes 23 and 25, sent back
			// from the confirm page, can recover the module, property and value.
			if (Confirm.needConfirm(17)) {
				MgmtServlet.logEvent("Confirming property update from the user");
				// The confirm page gets proceed and cancel URLs carrying codes 23 and 25.
				return new ConfBean(Codes.CLIENT_URL + "?code=23",
						Codes.CLIENT_URL + "?code=25",
						Confirm.getQueryString(17));
				
			}
			// When no confirm is needed, the request just stored is read back and applied at once,
			// with the same steps as case 23.
			if ((initialRequest = (Request) session
					.getAttribute("initialRequest")) == null) {
				MgmtServlet
						.logEvent("Unable to retrieve initial request information");
				return mainBean;
			}
			MgmtServlet.logEvent("Updating property "
					+ initialRequest.getPropName() + " of module "
					+ initialRequest.getModuleName());
			currentPage = mainBean.getPropBean(initialRequest.getModuleName(),
					initialRequest.getPropName(), userLanguage);
			if (currentPage instanceof ErrorBean) {
				return mainBean.refresh(initialRequest.getModuleName(),
						userLanguage);
			}
			// updateProperty returns null on success, or a message that becomes an error page
			// linking back with code 24.
			if ((errorMessage = ((PropBean) currentPage)
					.updateProperty(initialRequest.getPropValue())) != null) {
				return new ErrorBean(Codes.CLIENT_URL + "?code=24",
						"Unable to update property value: " + errorMessage);

			}
			// On success, the listing of the updated module is shown.
			return mainBean.refresh(initialRequest.getModuleName(),
					userLanguage);
		case 23:
			// -- Comes here once confirmation is OK
			// From confirm page - Proceed
			if ((initialRequest = (Request) session
					.getAttribute("initialRequest")) == null) {
				// Without a saved initialRequest, the MainBean is returned as refreshed above,
				// showing the first module.
				MgmtServlet
						.logEvent("Unable to retrieve initial request information");
				return mainBean;
			}
			MgmtServlet.logEvent("Updating property "
					+ initialRequest.getPropName() + " of module "
					+ initialRequest.getModuleName());
			// These are the same steps as the no-confirm path of case 22: look up the property,
			// then apply the saved value.
			currentPage = mainBean.getPropBean(initialRequest.getModuleName(),
					initialRequest.getPropName(), userLanguage);
			if (currentPage instanceof ErrorBean) {
				return mainBean.refresh(initialRequest.getModuleName(),
						userLanguage);
			}
			if ((errorMessage = ((PropBean) currentPage)
					.updateProperty(initialRequest.getPropValue())) != null) {
				return new ErrorBean(Codes.CLIENT_URL + "?code=24",
						"Unable to update property value: " + errorMessage);

			}
			return mainBean.refresh(initialRequest.getModuleName(),
					userLanguage);
		case 24:
			// From error page - back to the property of the initial request
			if ((initialRequest = (Request) session
					.getAttribute("initialRequest")) == null) {
				MgmtServlet
						.logEvent("Unable to retrieve initial request information");
				return mainBean;
			}
			// Code 24 is the return link of the error pages; it reopens the property named in the
			// saved request.
			return mainBean.getPropBean(initialRequest.getModuleName(),
					initialRequest.getPropName(), userLanguage);
		case 25:
			// From confirm page - Cancel
			if ((initialRequest = (Request) session
					.getAttribute("initialRequest")) == null) {
				MgmtServlet
						.logEvent("Unable to retrieve initial request information");
				return mainBean;
			}
			// Cancelling changes nothing; it only logs and lists the module.
			MgmtServlet.logEvent("Update of property "
					+ initialRequest.getPropName() + " of module "
					+ initialRequest.getModuleName() + " cancelled");
			return mainBean.refresh(initialRequest.getModuleName(),
					userLanguage);
		default:
			// Any other code, including a 26 with neither button, is logged and answered with the
			// listing.
			MgmtServlet.logEvent("ConfigHandler: Unknown command code received: "
					+ command);
			return mainBean.refresh(clientRequest.getModuleName(), userLanguage);
		}
	}

	@Override
	public RightsOperation acceptClientRequest(ServletConfig config,
			HttpSession session, HttpServletRequest request) {
		System.out.println("before get user operation: ");
		Request clientRequest = (Request) request
				.getAttribute("configRequest");
		// Returns null when there is no parsed Request, as processClientRequest does.
		if (clientRequest == null) {
			
			return null;
		}
		int command = clientRequest.getCode();
		if (command == -1)
			command = Codes.PROP_LIST;
		
		// Mirrors the -1 and 26 mapping of processClientRequest, so the right checked matches the
		// command that will run.
		if (command == 26) {
			if (request.getParameter("apply.x") != null) {
				command = 22;
			} else if (request.getParameter("cancel.x") != null) {
				// -- Validation Cancelled
				command = 25;
			}
		}
		RightsOperation rightsOperation = new RightsOperation();
		if (command == -1)
			command = Codes.PROP_LIST;
		// Only listing and done have their own operations; every other code, known or not, needs
		// prop.updateprop.
		switch (command) {
			case Codes.PROP_LIST:
				rightsOperation.setName("prop.listprop");
				break;
			case Codes.PROP_DONE:
				rightsOperation.setName("prop.updatedone");
				break;
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			default:
				rightsOperation.setName("prop.updateprop");
				break;
		}
		System.out.println("after get user operation: " + rightsOperation.getName());
		return rightsOperation;

	}

	@Override
	public String getOperationList(String node) {
		// The same three names that acceptClientRequest can assign, joined by commas.
		return "prop.listprop,prop.updateprop,prop.updatedone";
	}

	@Override
	public boolean getHidden() {
		// The tab is never hidden.
		return false;
	}

	/**
	 * Set by initPlugin; request handling uses the per-session MainBean instead.
	 */
	private MainBean mainBean;
	public static boolean blinkSaveButton = false;
}
