package com.caltarex.mgmt.servlet.users.comparator;

import com.caltarex.mgmt.bos.SysUser;

import java.util.Comparator;

public class WtlsComparator implements Comparator {

	/**
	 * Compares two SysUser objects based on their wtls secured status
	 */
	public int compare(Object o1, Object o2) {
		SysUser a = (SysUser) o1;
		SysUser b = (SysUser) o2;
		// Unsecured users sort before secured ones. Equal status gives 0, so the stable
		// Collections.sort keeps their relative order.
		if (a.isSecured() && b.isSecured()) {
			return 0;
		} else if (!(a.isSecured()) && !(b.isSecured())) {
			return 0;
		} else if (!(a.isSecured()) && b.isSecured()) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * Always reports equality, regardless of the given object.
	 */
	public boolean equals(Object o) {
		return true;
	}
}
