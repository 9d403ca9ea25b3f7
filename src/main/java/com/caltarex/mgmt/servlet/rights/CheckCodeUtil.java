/*
 * Stores short-lived check codes in a FastCache table under a caller-chosen key: store writes one,
 * check_sRand compares a given code with it and del_sRand removes it. All three share the one
 * handle created when the class loads.
 */
package com.caltarex.mgmt.servlet.rights;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;

public class CheckCodeUtil {
	private static int USER_SRAND_TABLE = 0x5b;
	/**
	 * Stays null if creation fails; store then throws NullPointerException and the other two
	 * methods return false.
	 */
	static FastCache handle = null;
	static{
		try {
			if(handle==null){
				handle = new FastCache();
			}
		} catch (FastCacheException e) {
			e.printStackTrace();
		}
	}
	public static void store(String sRand, String code) {
		try {
			handle.update(USER_SRAND_TABLE,sRand.getBytes(),code.getBytes(), 60, true);
		} catch (FastCacheException e) {
			e.printStackTrace();
		}
	}

	public static boolean check_sRand(String sRand, String code) {
		try {
			// A missing entry or a null argument throws, and the catch returns false.
			byte[] bb = handle.get(USER_SRAND_TABLE, sRand.getBytes());
			String value = new String(bb, "utf-8");
			if (!code.equals(value)) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		
   	}
    
    public static boolean del_sRand(String sRand) {
   		try {
   			byte[] r = handle.get(USER_SRAND_TABLE, sRand.getBytes());
   			if (r == null) {
   				return false;
   			} else {
   				handle.remove(USER_SRAND_TABLE, sRand.getBytes());
   				return true;
   			}
   		} catch (Exception e) {
   			return false;
   		}
   		
   	}
}
