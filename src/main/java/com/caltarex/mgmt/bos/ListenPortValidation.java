/*
 * Checks a listen-address property given as "port" or "ip:port", and returns null when it is valid
 * or an error text otherwise.
 */
package com.caltarex.mgmt.bos;

import java.net.InetAddress;
import java.util.StringTokenizer;

public class ListenPortValidation implements PropValInterface {
	public String isValueValid(String prop, String desc, String type, Object val) {
		String s = (String) val;
		String ip = null;
		String port = null;
		StringTokenizer st = new StringTokenizer(s, ":");
		switch (st.countTokens()) {
			case 1:	s = st.nextToken(); break;
			case 2:	ip = st.nextToken(); 
							s = st.nextToken();
							break;
			default: return "Invalid property syntax, use ip_address:port";
		}
		if (ip != null) {
			// first check IP address syntax
			st = new StringTokenizer(ip, ".");
			if (st.countTokens() != 4) {
				return "IP address does not use the standard dot notation";
			}
			while (st.hasMoreTokens()) {
				try {
					Integer.parseInt(st.nextToken());
				} catch (Exception e) {
					return "Non numeric IP address component";
				}
			}
			// check if this IP really exists
			try {
				InetAddress.getByName(ip);
			} catch (Exception e) {
				return "Specified IP address is invalid";
			}
		}
		try {
			int portNum = Integer.parseInt(s);
			if (portNum < 0 || portNum > 65535) {
				return "Port number is out of range";
			}
			return null;
		} catch (Exception e) {
			return "Port number is not numeric";
		}
	}
}
