package com.caltarex.mgmt.servlet.users.comparator;

import com.caltarex.mgmt.bos.SysUser;

import java.util.Comparator;

public class LocationComparator implements Comparator {

	/**
	 * Compares two SysUser objects based on their locations
	 */
	public int compare(Object o1, Object o2) {
		SysUser a = (SysUser) o1;
		SysUser b = (SysUser) o2;
		// Both users need a user interface; a null location on the first user throws
		// NullPointerException.
		return (a.getUserInterface().getLocation()).compareTo(b.getUserInterface().getLocation());
	}

	/**
	 * Always reports equality, regardless of the given object.
	 */
	public boolean equals(Object o) {
		return true;
	}
}
