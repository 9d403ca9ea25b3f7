package com.caltarex.mgmt.servlet.users.comparator;

import com.caltarex.mgmt.bos.SysUser;

import java.util.Comparator;

public class TypeComparator implements Comparator {

	/**
	 * Compares two SysUser objects based on their types
	 */
	public int compare(Object o1, Object o2) {
		SysUser a = (SysUser) o1;
		SysUser b = (SysUser) o2;
		// Both users need a user interface; a null type on the first user throws
		// NullPointerException.
		return (a.getUserInterface().getType()).compareTo(b.getUserInterface().getType());
	}

	/**
	 * Always reports equality, regardless of the given object.
	 */
	public boolean equals(Object o) {
		return true;
	}
}
