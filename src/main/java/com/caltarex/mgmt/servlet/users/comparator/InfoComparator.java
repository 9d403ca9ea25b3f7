package com.caltarex.mgmt.servlet.users.comparator;

import com.caltarex.mgmt.bos.SysUser;

import java.util.Comparator;

public class InfoComparator implements Comparator {

	/**
	 * Compares two SysUser objects based on their infos
	 */
	public int compare(Object o1, Object o2) {
		SysUser a = (SysUser) o1;
		SysUser b = (SysUser) o2;
		// Both users need a user interface; a null info on the first user throws
		// NullPointerException.
		return (a.getUserInterface().getInfo()).compareTo(b.getUserInterface().getInfo());
	}

	/**
	 * Always reports equality, regardless of the given object.
	 */
	public boolean equals(Object o) {
		return true;
	}
}
