/*
 * Decodes a plugin definition from FastCache. The key holds the plugin's number as an int. The
 * value holds its type, group, handler class and a count of name/value parameter pairs. Sorting
 * orders plugins by group, then by number.
 */
package com.caltarex.mgmt.bos;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class Plugin implements Comparable {
	
  private int group;
  private int number;
  private String type;
  private String handlerClass;
  Vector params;

  public Plugin (byte[] key, byte[] val) throws Exception {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(key));
    number = in.readInt();
    in.close();
    in = new DataInputStream(new ByteArrayInputStream(val));
    type = in.readUTF();
    group = in.readInt();
    handlerClass = in.readUTF();
    params = new Vector();
    int n = in.readInt();
    for (int i=0; i<n; i++) {
      params.add(new Param(in));
    }
    in.close();
  }

	public int getGroup() {
		return group;
	}

	public int getNumber() {
		return number;
	}

	public String getType() {
		return type;
	}

	public String getHandlerClass() {
		return handlerClass;
	}

	public Vector getParams() {
		return params;
	}

	/**
	 * A linear search that returns the value of the first parameter with that name, or null when
	 * none matches.
	 */
	public String getParameter(String name) {
		for (int i=0; i<params.size(); i++) {
			Param param = (Param) params.elementAt(i);
			if (param.getName().equals(name)) {
				return param.getValue();
			}
		}
		return null;
	}

	public int compareTo (Object o) {
		int x = group - ((Plugin)o).getGroup();
		if (x == 0) {
			x = number - ((Plugin)o).getNumber();
		}
		return x;
	}
  
	/**
	 * Each Param reads two UTF strings from the stream, so the constructor loop must create them
	 * in the order they were stored.
	 */
	public class Param {
		
		private String name, value;

		Param (DataInputStream in) throws Exception {
			name = in.readUTF();
			value = in.readUTF();
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

	}

}
