/*
 * Loads all properties of a module, public when the instance name is empty and otherwise private
 * with values for that instance, and groups them into sections for the property pages. The
 * constructor makes all manager calls and builds a PropBean per property with its value at that
 * moment; later getters only read that snapshot. sectionNames and propBeans are parallel:
 * getSectionName(i) names the Vector returned by getSection(i).
 */
package com.caltarex.mgmt.servlet.properties;

import com.caltarex.mgmt.bos.PropDesc;
import com.caltarex.mgmt.servlet.MgmtServlet;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class PropListBean {
	private String moduleName;

	private String instName = null;

	private Vector sectionNames = new Vector();

	private Vector propBeans = new Vector();

	private String lang;

	public PropListBean(String moduleName, String instName, String clientUrl)
			throws Exception {
		this(moduleName, instName, clientUrl, "EN");
	}

	/**
	 * Loads the public properties with the language fixed to "cn"; the three-argument form uses
	 * "EN".
	 */
	public PropListBean(String moduleName, String clientUrl) throws Exception {
		this(moduleName, "", clientUrl, "cn");
	}

	public PropListBean(String moduleName, String instName, String clientUrl,
			String lang) throws Exception {
		this.lang = lang;
		this.moduleName = moduleName;
		this.instName = instName;
		Set propDescs = null;
		if (instName.equals("")) {
			propDescs = MgmtServlet.getManager().getPublicProperties(moduleName);
		} else {
			propDescs = MgmtServlet.getManager().getPrivateProperties(
					moduleName);
		}
		Vector secNamesVec = new Vector();
		Iterator iter = propDescs.iterator();
		while (iter.hasNext()) {
			PropDesc pd = (PropDesc) iter.next();
			// Each section name is kept once, in the order the descriptor set first yields it.
			if (!secNamesVec.contains(pd.getSection())) {
				secNamesVec.add(pd.getSection());
			}
		}
		sectionNames.addAll(secNamesVec);
		Iterator sections = secNamesVec.iterator();
		while (sections.hasNext()) {
			String secname = (String) sections.next();
			Vector sec = new Vector();
			propBeans.add(sec);
			iter = propDescs.iterator();
			while (iter.hasNext()) {
				PropDesc pd = (PropDesc) iter.next();
				// Properties with level 2 are left out; a section whose properties all have level
				// 2 still gets an empty Vector, so the indexes stay aligned.
				if (pd.getSection().equals(secname) && pd.getLevel() != 2) {
					if (instName.equals("")) {
						sec.add(new PropBean(moduleName, instName, pd,
								MgmtServlet.getManager()
										.getPublicPropertyValue(moduleName,
												pd.getName()), clientUrl, lang));
					} else {
						sec.add(new PropBean(moduleName, instName, pd,
								MgmtServlet.getManager()
										.getPrivatePropertyValue(moduleName,
												instName, pd.getName()),
								clientUrl, lang));
					}
				}
			}
		}

	}

	public PropBean getPropBean(String name) {
		for (int i = 0; i < propBeans.size(); i++) {
			Vector sec = (Vector) propBeans.elementAt(i);
			for (int j = 0; j < sec.size(); j++) {
				PropBean pb = (PropBean) sec.elementAt(j);
				// Each comparison goes through getPropDesc, which copies the descriptor and does
				// bundle lookups; null is returned when no listed property has that name.
				if (pb.getPropDesc().getName().equals(name))
					return pb;
			}
		}
		return null;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getInstName() {
		return instName;
	}

	public int getNumSections() {
		return sectionNames.size();
	}

	public Vector getSection(int i) {
		return (Vector) propBeans.elementAt(i);
	}

	public String getSectionName(int i) {
		String ret = (String) sectionNames.elementAt(i);
		if (ret.startsWith("/") && ret.length() > 1) {
			// A name wrapped in slashes loses its first and last characters, so "/General/"
			// becomes "General", is looked up as "section.General", and comes back re-wrapped as
			// "/General/" or its translation.
			ret = ret.substring(1, ret.length() - 1);
		}
		ret = "/" + PropBean.getString("section." + ret, lang, moduleName, ret)
				+ "/";
		return ret;
	}

}
