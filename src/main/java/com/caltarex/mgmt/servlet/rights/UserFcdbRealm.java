/*
 * Tomcat realm that logs users in from RightsUser records read through FastCache, asking for a
 * one-time check code as well as the password. The login name carries the user name, the check
 * code and the key under which CheckCodeUtil stored that code, and on success the user's role
 * names become the principal's roles.
 */
package com.caltarex.mgmt.servlet.rights;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.RightsRole;
import com.caltarex.mgmt.bos.RightsUser;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

public class UserFcdbRealm extends RealmBase {
 
     /**
     * Return the Principal associated with the specified username, which
 * matches the specified password, if it exists; otherwise return
 * <code>null</code>.
 *
 * @param username user name, check code and check code key separated by '|'
 * @param password Password given by the user
 */
 
	public Principal authenticate(String username, String password) {
		try {
			// For input admin|1234|k9 the user is admin, the code 1234 and the key k9; fewer than
			// three parts throws, and the outer catch returns null.
			String[] name2 = username.split("\\|");
			String userName = name2[0];
			String sRand = name2[1];
			String skey = name2[2];
			String realCode = null;
			RightsUser user = null;
			FastCache handle = null;
			try {
				handle = new FastCache();
			} catch (FastCacheException e) {
				e.printStackTrace();
			}

			try {
				user = RightsUser.getRightsUser(userName, handle);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (user == null) {
				return null;
			}
			// Unknown and locked users return here, before the check code is consumed.
			if (user.isLock()) {
				return null;
			}
			boolean status = CheckCodeUtil.check_sRand(skey, sRand);
			// The code is removed whether or not it matched, so each key allows one attempt.
			CheckCodeUtil.del_sRand(skey);
			if (status == false) {
				return null;
			} else {
				if (!validate(password, user))
					return null;
				else {
					ArrayList grouplist = new ArrayList();
					if (handle != null) {
						Iterator list = user.getRoles();
						while (list.hasNext()) {
							RightsRole role = (RightsRole) list.next();
							String group = role.getName();
							if (!grouplist.contains(group))
								grouplist.add(group);
						}
					} else { 
						// Without a cache handle the principal gets the single role manager.
						grouplist.add("manager");
					}
					return new GenericPrincipal(this, user.getName(), user.getPassword(), grouplist);
				}
			}
		} catch (Exception e) {
			return null;
		}
	}

 
    private boolean validate(String password, RightsUser user) {
        boolean flag = false;
        // The comparison ignores case, and a null stored password gives false.
        if(password.equalsIgnoreCase(user.getPassword())){
        	flag = true;
        }else
        	flag = false;
        return flag;
    }
 
    protected String getName() {
        return null;
    }
 
    protected String getPassword(String arg0) {
        return null;
    }
 
    protected Principal getPrincipal(String arg0) {
        return null;
    }
}
