/*
 * Represents one property of a module, either public or tied to one instance, for the property
 * pages. getPageFile picks the page from the descriptor's type, viewProperty and updateProperty
 * forward to the manager, and getPropDesc and getString supply texts localized through resource
 * bundles named after the module. An empty instName selects the public manager calls and any other
 * value the private, per-instance ones.
 */
package com.caltarex.mgmt.servlet.properties;

import com.caltarex.mgmt.bos.PropDesc;
import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.bos.TableValue;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;

import java.util.Locale;
import java.util.ResourceBundle;

public class PropBean implements ResponseBean {
	private String moduleName;

	private String instName;

	private PropDesc propDesc;

	private PropValue propValue;

	private String clientUrl;

	private String lang;

	// return the page file to include to handle this response
	public String getPageFile() {
		// Types 0, 2, 3 and 7 share the string page; type 1 and any type not listed fall back to
		// the select page, like type 6.
		switch (propDesc.getType()) {
		case 0:
		case 2:
		case 3:
		case 7:
			return PropCodes.PROP_STR_PAGE;
		case 4:
			return PropCodes.PROP_MSEL_PAGE;
		case 5:
			return PropCodes.PROP_ORD_PAGE;
		case 6:
			return PropCodes.PROP_SEL_PAGE;
		case 8:
			return PropCodes.PROP_FILE_PAGE;
		case 9:
			return PropCodes.PROP_TABLE_PAGE;
		default:
			return PropCodes.PROP_SEL_PAGE;
		}
	}

	public PropBean(String moduleName, String instName, PropDesc propDesc,
			PropValue propValue, String clientUrl, String lang)
			throws Exception {
		this.moduleName = moduleName;
		this.instName = instName;
		this.propDesc = propDesc;
		this.propValue = propValue;
		this.clientUrl = clientUrl;
		this.lang = lang;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getInstName() {
		return instName;
	}

	public String getClientUrl() {
		return clientUrl;
	}

	// returns an error message in case of failure
	public String viewProperty(String dummy) {
		MgmtServlet.logEvent("viewing property value");
		try {
			if (instName.equals("")) {
				MgmtServlet.getManager().viewPublicPropertyValue(
						moduleName, propDesc.getName());
			} else {
				MgmtServlet.getManager()
						.viewPrivatePropertyValue(moduleName, instName,
								propDesc.getName());
			}
			MgmtServlet.logEvent("Property value viewed");
		} catch (Exception e) {
			MgmtServlet.logEvent("Got exception, returning: " + e);
			// The exception text is the error message; null from the end of the method means
			// success.
			return e.toString();
		}
		return null;
	}

	// returns an error message in case of failure
	public String updateProperty(String[] values) {
		// translate the values from string[] into object according the property
		// type
		Object value = null;
		switch (propDesc.getType()) {
		case 0:
		case 2:
		case 3:
		case 7:
		case 8:
			// Single-valued types use only the first entry; type 8 is handled here although its
			// page is the file page.
			value = values[0];
			break;
		case 4:
		case 5:
		case 6:
		default: {
			// Types 4, 5, 6 and every unlisted type join all entries with single spaces, so {"a",
			// "b", "c"} becomes "a b c"; a null array gives the empty string.
			StringBuffer buf = new StringBuffer();
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					if (i != 0)
						buf.append(' ');
					buf.append(values[i]);
				}
			}
			value = buf.toString();
		}
			break;
		case 9: {
			int i = 0;
			TableValue table = (TableValue) propValue.getValue();
			// Fills the table row by row from the flat array: with 2 rows and 3 columns,
			// values[0..2] go to row 0 and values[3..5] to row 1, so the array needs at least rows
			// times columns entries.
			for (int row = 0; row < propDesc.getRows(); row++)
				for (int col = 0; col < propDesc.getColumns(); col++)
					table.setTableEntry(row, col, values[i++]);
			value = table;
		}
			break;
		}

		MgmtServlet.logEvent("Updating property value");
		try {
			if (instName.equals("")) {
				MgmtServlet.getManager().updatePublicPropertyValue(moduleName,
						propDesc.getName(), value);
			} else {
				MgmtServlet.getManager().updatePrivatePropertyValue(moduleName,
						instName, propDesc.getName(), value);
			}
			MgmtServlet.logEvent("Property value updated");
		} catch (Exception e) {
			MgmtServlet.logEvent("Got exception, returning: " + e);
			return e.toString();
		}
		return null;
	}

	public PropDesc getPropDesc() {
		try {
			// Works on a copy so the localized title and help do not overwrite the stored
			// descriptor; keys are the name plus ".title" or ".help", with the current text as
			// fallback. Any exception returns the stored descriptor unchanged.
			PropDesc ret = propDesc.copy();
			ret.setTitle(getString(ret.getName() + ".title", lang, ret
					.getModule(), ret.getTitle()));
			ret.setHelp(getString(ret.getName() + ".help", lang, ret
					.getModule(), ret.getHelp()));
			return ret;
		} catch (Exception e) {
			return propDesc;
		}
	}

	public PropValue getPropValue() {
		return propValue;
	}

	public static String getString(String property, String lang, String module,
			String defaultvalue) {
		try {
			// replace whitespaces with '_', just in case
			String rbname = module.replace(' ', '_');
			property = property.replace(' ', '_').replace('/', '_');
			Locale locale = null;
			if (lang != null) {
				// A language such as "en_US" splits at the first underscore into language "en" and
				// country "US"; one without an underscore, such as "cn", becomes a language-only
				// locale, and null uses the JVM default.
				if (lang.indexOf("_") > 0) {
					locale = new Locale(lang.substring(0, lang.indexOf("_")),
							lang.substring(lang.indexOf("_") + 1));
				} else {
					locale = new Locale(lang);
				}
			} else {
				locale = Locale.getDefault();
			}
			ResourceBundle rb;
			rb = ResourceBundle.getBundle(rbname, locale);
			return rb.getString(property);
		} catch (Exception e) {
			return defaultvalue;
		}
	}
}
