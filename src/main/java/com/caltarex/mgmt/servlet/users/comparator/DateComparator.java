package com.caltarex.mgmt.servlet.users.comparator;

import com.caltarex.mgmt.bos.SysUser;

import java.util.Comparator;

public class DateComparator implements Comparator {

	/**
	 * Compares two SysUser objects based on their dates
	 */
	public int compare(Object o1, Object o2) {
		SysUser a = (SysUser) o1;
		SysUser b = (SysUser) o2;
		// Sorts ascending by getDate(); a null date on the first user throws NullPointerException.
		return (a.getDate()).compareTo(b.getDate());
	}

	/**
	 * Always reports equality, regardless of the given object.
	 */
	public boolean equals(Object o) {
		return true;
	}
}
