/*
 * Holds the data for the Global Properties page: the modules that have public properties, the
 * selected module, and the PropListBean for that module. refresh rebuilds all three from the
 * manager and returns this bean, or an ErrorBean on failure; getPropBean refreshes and then looks
 * up one property. The page named by getPageFile reads the results through the public getters.
 */
package com.caltarex.mgmt.servlet.config;

import com.caltarex.mgmt.servlet.ErrorBean;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.mgmt.servlet.properties.PropBean;
import com.caltarex.mgmt.servlet.properties.PropListBean;

import java.util.Set;
import java.util.Vector;

/**
 * Bean for the 'Global Properties' page
 * 
 */
public class MainBean implements ResponseBean {

	/**
	 * Builds an empty bean; the lists are filled only by refresh.
	 */
	public MainBean(String clientIP, String x) throws Exception {
		
	}

	ResponseBean refresh(String clientIP, String userLanguage) {
		try {
			// The list is cleared first so that repeated refreshes do not pile up duplicates; a
			// module is kept only if the manager reports public properties for it.
			moduleList.clear();
			Set<String> configModules = (Set<String>) MgmtServlet.getManager()
					.getConfigurableModules();
			for (String module : configModules) {
				if (MgmtServlet.getManager().hasPublicProperties(module)) {
					moduleList.add(module);
				}
			}
			// A null first argument selects the first module; with no qualifying module,
			// elementAt(0) throws, and the catch turns that into the ErrorBean.
			moduleName = (clientIP == null) ? ((String) moduleList.elementAt(0))
					: clientIP;
			propListBean = new PropListBean(moduleName, "",
					Codes.CLIENT_URL, userLanguage);
		} catch (Exception e) {
			e.printStackTrace();
			return new ErrorBean(Codes.CLIENT_URL,
					"Unable to setup module/property list. Check for eventual alarms");
		}
		return this;
	}

	public String getPageFile() {
		return Codes.PROP_PAGE;
	}

	public int getNumModules() {
		return moduleList.size();
	}

	public String getModuleName(int index) {
		return (String) moduleList.elementAt(index);
	}

	public String getModuleName() {
		return moduleName;
	}

	public PropListBean getPropListBean() {
		return propListBean;
	}

	ResponseBean getPropBean(String moduleName, String property,
			String userLanguage) {
		ResponseBean mainBean = refresh(moduleName, userLanguage);
		// Any result other than this is the ErrorBean from refresh, passed through unchanged.
		if (mainBean != this)
			return mainBean;
		PropBean propBean = propListBean.getPropBean(property);
		// An unknown property name yields an ErrorBean naming it.
		if (propBean == null) {
			return new ErrorBean(Codes.CLIENT_URL,
					"Unable to retrieve property information for " + property);
		}
		return propBean;
	}

	// -- Vector to store the modules for which properties can be accessed.
	private Vector moduleList = new Vector();
	// -- the selected module name
	private String moduleName;
	// -- List of its properties
	private PropListBean propListBean;
}
