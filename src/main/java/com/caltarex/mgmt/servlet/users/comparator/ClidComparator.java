/*
 * Orders SysUser objects by calling compareTo on their getClid() values, so a sort using it
 * follows that value's natural order.
 */
package com.caltarex.mgmt.servlet.users.comparator;

import com.caltarex.mgmt.bos.SysUser;

import java.util.Comparator;

public class ClidComparator implements Comparator {

	/**
	 * Compares two SysUser objects based on their clids
	 */
	@Override
	public int compare(Object o1, Object o2) {
		SysUser a = (SysUser) o1;
		SysUser b = (SysUser) o2;
		return (a.getClid()).compareTo(b.getClid());
	}

	@Override
	public boolean equals(Object o) {
		return true;
	}

}
