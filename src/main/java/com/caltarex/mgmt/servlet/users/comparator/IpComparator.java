package com.caltarex.mgmt.servlet.users.comparator;

import com.caltarex.mgmt.bos.SysUser;

import java.util.Comparator;

public class IpComparator implements Comparator {

	/**
	 * Compares two SysUser objects based on their ip Addresses
	 */
	public int compare(Object o1, Object o2) {
		SysUser a = (SysUser) o1;
		SysUser b = (SysUser) o2;
		// Sorts ascending by IP address string; a null address on the first user throws
		// NullPointerException.
		return (a.getIpAddress()).compareTo(b.getIpAddress());
	}

	/**
	 * Always reports equality, regardless of the given object.
	 */
	public boolean equals(Object o) {
		return true;
	}
}
