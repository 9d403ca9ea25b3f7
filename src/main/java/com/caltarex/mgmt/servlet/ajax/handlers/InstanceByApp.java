/*
 * Answers an AJAX request with an XML list of each instance whose application name matches
 * appName, ignoring case, as name elements carrying the instance in both option and value; any
 * exception is printed and null is returned.
 */
package com.caltarex.mgmt.servlet.ajax.handlers;

import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ajax.Tools;

import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class InstanceByApp implements IAjaxHandler {

	public InstanceByApp() {

	}

	public String Process(HttpServletRequest req, HttpServletResponse res) {
		String appName = (req.getParameter("appName") == null) ? "" : req
				.getParameter("appName");
		Set instances = null;
		try {
			instances = MgmtServlet.getManager().getInstances();
			Document document = null;
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("root");
			document.appendChild(root);
			if (instances == null) {
				root.setAttribute("nums", 0 + "");
			} else {
				// nums is the size of the whole instance set, not of the matched subset, so it can
				// exceed the number of name elements appended below.
				root.setAttribute("nums", instances.size() + "");
				for (Iterator iter = instances.iterator(); iter.hasNext();) {
					Element e;
					AppInstance ap = (AppInstance) iter.next();
					// An empty or missing appName matches only instances whose name is empty.
					if (ap.getName().equalsIgnoreCase(appName)) {
						e = document.createElement("name");
						e.setAttribute("option", ap.getInstance());
						e.setAttribute("value", ap.getInstance());
						root.appendChild(e);
					}
				}
			}
			return Tools.domToString(document);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
}
