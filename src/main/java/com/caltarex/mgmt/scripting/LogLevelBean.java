/*
 * Holds one application's entry from LogProperties.csv as LogManager.listLogLevels reads it: the
 * application name, whether its properties are read as "public" or otherwise as private, and the
 * property names to look up.
 */
package com.caltarex.mgmt.scripting;

import java.util.ArrayList;
import java.util.Iterator;

public class LogLevelBean {
  
	private String _applicationName;
	private String _visibility;
	private ArrayList _properties;
	
	/**
	 * This form leaves properties null. LogManager calls setProperties before it stores the bean.
	 */
	public LogLevelBean(String applicationName, String visibility) {
		setApplicationName(applicationName);
		setVisibility(visibility);
	}
	
	public LogLevelBean(String applicationName, String visibility, ArrayList properties) {
		setApplicationName(applicationName);
		setVisibility(visibility);
		setProperties(properties);
	}
	
	public void setApplicationName(String nameOfApplication) {
		_applicationName = nameOfApplication;
	}
	
	public void setVisibility(String visibility) {
		_visibility = visibility;
	}

	public void setProperties(ArrayList properties) {
		_properties = properties;
	}

	public String getApplicationName() {
		return _applicationName;
	}
	
	public String getVisibility() {
		return _visibility;
	}

	public ArrayList getProperties() {
		return _properties;
	}
	
	/**
	 * Lists each property on its own line after the name and visibility. Every element must be a
	 * String because of the cast, and properties must be set first.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("application name: " + getApplicationName() + "\n");
		buffer.append("visibility: " + getVisibility() + "\n");
		buffer.append("properties:" + "\n");
		
		Iterator it = getProperties().iterator();
		String property;
		
		while (it.hasNext()) {
			property = (String)it.next();
			buffer.append(property + "\n");
		}
		
		return buffer.toString();
	}

}
