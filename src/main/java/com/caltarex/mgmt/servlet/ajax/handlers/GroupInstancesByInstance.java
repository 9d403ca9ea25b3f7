/*
 * Answers an AJAX request with an XML list of the instances that share a group with the instance
 * named by instName. It marks each instance whose private property propName differs from the value
 * most of them hold. A first pass reads each instance's property and counts repeats of each
 * string. A second pass writes one name element per instance and, if the first pass read at least
 * one plain value, reads each value again and compares it with the winner. The DOM is returned
 * serialized by Tools.domToString, or null after any exception.
 */
package com.caltarex.mgmt.servlet.ajax.handlers;

import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ajax.Tools;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GroupInstancesByInstance implements IAjaxHandler {

	public GroupInstancesByInstance() {

	}

	public String Process(HttpServletRequest req, HttpServletResponse res) {
		// Missing parameters become empty strings, so these variables never pass null to the
		// manager calls below.
		String moduleName = (req.getParameter("moduleName") == null) ? "" : req
				.getParameter("moduleName");
		String instName = (req.getParameter("instName") == null) ? "" : req
				.getParameter("instName");
		String propName = (req.getParameter("propName") == null) ? "" : req
				.getParameter("propName");
		Set instances = null;
		try {
			instances = MgmtServlet.getManager().getAllGroupInstancesByInstance(instName);
			Document document = null;
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("root");
			document.appendChild(root);
			if (instances == null) {
				root.setAttribute("nums", 0 + "");
			} else {
				String compareValue[] = new String[instances.size()];
				int countValue[] = new int[instances.size()];
				int mostValueIndex;
				for (int ig = 0; ig < countValue.length; ig++)
					countValue[ig] = 0;
				int index = 0;
				boolean compare = false;
				Hashtable table = new Hashtable();
				for (Iterator iter = instances.iterator(); iter.hasNext();) {
					AppInstance ap = (AppInstance) iter.next();
					PropValue value = MgmtServlet.getManager().getPrivatePropertyValue(moduleName,
							ap.getInstance(), propName);
					// A table-valued property has no single string to count, so counting stops at
					// the first one; if that is the first instance, compare stays false and no
					// diff attribute is written.
					if (value.isTable()) {
						break;
					}
					compareValue[index] = (String) value.getValue();
					// Only repeats are counted: a value's first occurrence stores its index in
					// table and leaves its count at 0, so for values A, B, A the counts become [1,
					// 0, 0].
					if (table.containsKey(value.getValue())) {
						countValue[((Integer) table.get(value.getValue())).intValue()]++;
					} else {
						table.put((String) value.getValue(), new Integer(index));
					}
					index++;
					compare = true;
				}
				// find the value shared by the most instances
				mostValueIndex = 0;
				// Strict greater-than keeps the lowest index on ties, so with all values distinct
				// index 0 wins; with A, B, A index 0 wins and the B instance is marked.
				for (int ig = 0; ig < countValue.length; ig++) {
					if (countValue[ig] > countValue[mostValueIndex])
						mostValueIndex = ig;
				}

				root.setAttribute("nums", instances.size() + "");
				for (Iterator iter = instances.iterator(); iter.hasNext();) {
					Element e;
					AppInstance ap = (AppInstance) iter.next();
					e = document.createElement("name");
					e.setAttribute("option", ap.getInstance());
					e.setAttribute("value", ap.getInstance());
					if (compare) {
						PropValue value = MgmtServlet.getManager().getPrivatePropertyValue(moduleName,
								ap.getInstance(), propName);
						String realValue = value.isTable() ? null : (String) value.getValue();
						// Unlike the case-sensitive counting in table, this comparison ignores
						// case, and a table value always counts as different.
						if (value.isTable() || !realValue.equalsIgnoreCase(compareValue[mostValueIndex])) {
							e.setAttribute("diff", "true");
						}
					}
					root.appendChild(e);
				}
			}
			return Tools.domToString(document);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}
}
