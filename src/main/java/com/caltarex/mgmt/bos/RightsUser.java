/*
 * Holds a management-console user with its roles, password, last modify time and lock flag, and
 * keeps it in a FastCache under the username key with id 234. Each store path writes one writeUTF
 * string of slash-separated fields: the role count, each role, the password, the modify time and
 * the lock flag. The byte-array constructor and getConvertRightsUser split that string back apart.
 * getRightsUser uses the operating-system account to seed a manager user and manager role on first
 * use, and listOperation and getRoles resolve role names through RightsRole.
 */
package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.servlet.rights.Codes;
import com.caltarex.utils.CipherUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class RightsUser {
    /**
     * SimpleDateFormat is not thread-safe, so it is only used inside the static synchronized
     * getCurrentDate and isExpireUserPasswd, which both lock on the class.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
	    "yyyy-MM-dd HH:mm:ss");
    /**
     * Password age in whole days at or above which isExpireUserPasswd reports expiry.
     */
    private static final int MAX_EXPIRE_DAYS = 90;

    private String username;
    private String password;
    private String[] role;
    /**
     * Number of role entries that the encoders and addRole walk; callers of setRole must also call
     * setRoleNum, as getRightsUser does.
     */
    private int roleNum;
    private String lastModifyTime;
    private boolean lock;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public RightsUser(String name, String password, String[] role) {
	this.username = name;
	this.password = password;
	this.role = role;
	// A null role array leaves roleNum at 0, so the encoders write just the count, password, time
	// and lock.
	if (role != null)
	    this.roleNum = role.length;
        this.lastModifyTime = getCurrentDate();
        this.lock = false;
    }

    public RightsUser() {

    }

    /**
     * Parses a value written by store, storeNoMd5Pwd or encodeData; for example the text
     * 1/manager/P/T/false gives roleNum 1, role [manager], password P, modify time T and lock
     * false. Because it splits on slashes, no role, password or time may contain a slash, and a
     * missing token throws NoSuchElementException. The password keeps its stored form.
     */
    public RightsUser(byte[] keyBytes, byte[] valueBytes) throws Exception {
	// skip the two length bytes written by writeUTF
	StringTokenizer st = new StringTokenizer(new String(valueBytes, 2,
		valueBytes.length - 2), "/");
	this.roleNum = Integer.parseInt(st.nextToken());

	this.role = new String[this.roleNum];

	for (int i = 0; i < this.roleNum; i++) {
	    role[i] = st.nextToken();

	}

	this.password = st.nextToken();
	// The username is not part of the value; it is the cache key itself, decoded with the platform
	// charset.
	this.username = new String(keyBytes);
        this.lastModifyTime = st.nextToken();
        this.lock = Boolean.parseBoolean(st.nextToken());
	System.out.println("name = " + this.username);
    }

    public static RightsUser getRightsUser(String name, FastCache fc)
	    throws Exception {

	// Runs id -un to get the operating-system account name, which is the only name accepted while
	// no cache exists and the key checked for the default manager record.
	Process process = Runtime.getRuntime().exec("id -un");
	InputStream in = process.getInputStream();
	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	String systemUser;
	try {
	    systemUser = reader.readLine();
	} finally {
	    reader.close();
	    process.destroy();
	}

	// Without a cache, a matching name gets a manager user that is built in memory and never
	// stored; any other name throws.
	if (fc == null) {
	    //fast cache is not exist, so it's the first log in the management application
	    System.out.println("------------- first log in  wrong name");
	    if (name.equalsIgnoreCase(systemUser)) {
		// the admin logs in for the first time
		System.out.println("-------------admin first log in  ");

		// encode password
		RightsUser rightsUser = new RightsUser();
		rightsUser.setName(systemUser);
		// here use the admin system user password
		rightsUser.setPassword(CipherUtil.generatePassword(systemUser));
		rightsUser.setRole(new String[] { "manager" });
		rightsUser.setRoleNum(1);
                rightsUser.setLastModifyTime(getCurrentDate());
                rightsUser.setLock(false);

		System.out.println("-------------first login name "
			+ rightsUser.getName());

		return rightsUser;
	    }
	    throw new Exception("user " + name + " not found");
	}

	// The result of fc.get is discarded: only a FastCacheException for the system user's record
	// matters, and it triggers seeding the default manager user and role.
	try {
	    fc.get(234, systemUser.getBytes());
	    System.out.println("-------------admin second log in ok ");
	} catch (FastCacheException e) {

	    System.out.println("-------------admin second log in nok ");
	    System.out.println("add default user to fastcache");

	    // add the default user

	    RightsUser rightsUser = new RightsUser();
	    rightsUser.setName(systemUser);
	    // The plain account name is set here; store passes it through generatePassword before
	    // writing.
	    rightsUser.setPassword(systemUser);
	    rightsUser.setRole(new String[] { "manager" });
	    rightsUser.setRoleNum(1);
            rightsUser.setLastModifyTime(getCurrentDate());
            rightsUser.setLock(false);

	    rightsUser.store(fc);
	    // add the default role into fastcache
	    String[] opers = new String[Codes.hostoperations.length
		    + Codes.rightsoperations.length
		    + Codes.homepageoperations.length];

	    System.arraycopy(Codes.hostoperations, 0, opers, 0,
		    Codes.hostoperations.length);

	    System.arraycopy(Codes.rightsoperations, 0, opers,
		    Codes.hostoperations.length, Codes.rightsoperations.length);

	    System.arraycopy(Codes.homepageoperations, 0, opers,
		    Codes.hostoperations.length
			    + Codes.rightsoperations.length,
		    Codes.homepageoperations.length);

	    new RightsRole("manager", opers).store(fc);
	}

	// Loads the requested user; if fc.get fails for an unknown name, the exception reaches the
	// caller.
	return new RightsUser(name.getBytes(), fc.get(234, name
		.getBytes()));
    }

    public static int getRetryNum(FastCache fc) throws Exception {

	// The retry count is kept as a writeUTF string under cache id 4; a non-numeric value makes
	// parseInt throw NumberFormatException.
	byte[] retryBytes = fc.get(4,
		"/System Configuration/system.loginRetry".getBytes());
	DataInputStream valueStream = new DataInputStream(
		new ByteArrayInputStream(retryBytes));

	String retryNum = valueStream.readUTF();

	return Integer.parseInt(retryNum);

    }

    public void store(FastCache fc) throws Exception {

	StringBuffer buf = new StringBuffer();
	buf.append(String.valueOf(roleNum));

	for (int i = 0; i < roleNum; i++) {
	    buf.append('/');
	    buf.append(role[i]);

	}

	buf.append('/');
	// The password goes through generatePassword on every call, so storing a user loaded from the
	// cache encodes its already stored form again; storeNoMd5Pwd writes it unchanged.
	buf.append(CipherUtil.generatePassword(this.password));
        buf.append('/');
        buf.append(this.lastModifyTime);
        buf.append('/');
        buf.append(this.lock);

	System.out.println("store:" + username);

	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	DataOutputStream stream = new DataOutputStream(byteArrayOutputStream);
	stream.writeUTF(buf.toString());

	// put creates a new key and update overwrites an existing one, so existence is checked first.
	if (!fc.check(234, username.getBytes())) {
	    fc.put(234, username.getBytes(),
		    byteArrayOutputStream.toByteArray(), null);
	} else {
	    fc.update(234, username.getBytes(),
		    byteArrayOutputStream.toByteArray(), null, false);
	}
	stream.close();
    }

    /**
     * Writes the same record layout as store but takes the password as it is, for a user whose
     * password already holds its stored form.
     */
    public void storeNoMd5Pwd(FastCache fc) throws Exception {

	StringBuffer buf = new StringBuffer();
	buf.append(String.valueOf(roleNum));

	for (int i = 0; i < roleNum; i++) {
	    buf.append('/');
	    buf.append(role[i]);

	}

	buf.append('/');
	buf.append(this.password);
        buf.append('/');
        buf.append(this.lastModifyTime);
        buf.append('/');
        buf.append(this.lock);

	System.out.println("storeNoMd5Pwd:" + username);

	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	DataOutputStream stream = new DataOutputStream(byteArrayOutputStream);
	stream.writeUTF(buf.toString());

	if (!fc.check(234, username.getBytes())) {
	    fc.put(234, username.getBytes(),
		    byteArrayOutputStream.toByteArray(), null);
	} else {
	    fc.update(234, username.getBytes(),
		    byteArrayOutputStream.toByteArray(), null, false);
	}
	stream.close();
    }

    public byte[] toByteArray() throws Exception {
	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	DataOutputStream stream = new DataOutputStream(byteArrayOutputStream);
	encodeData(stream);
	stream.close();
	return byteArrayOutputStream.toByteArray();
    }

    /**
     * Writes the same writeUTF record as store, without touching the cache, so toByteArray yields
     * the bytes store would save.
     */
    protected void encodeData(DataOutputStream stream) throws Exception {

	StringBuffer buf = new StringBuffer();
	buf.append(String.valueOf(roleNum));

	for (int i = 0; i < roleNum; i++) {
	    buf.append('/');
	    buf.append(role[i]);

	}

	buf.append('/');
	buf.append(CipherUtil.generatePassword(this.password));
        buf.append('/');
        buf.append(this.lastModifyTime);
        buf.append('/');
        buf.append(this.lock);

	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

	stream.writeUTF(buf.toString());

    }

    public void remove(FastCache fc) throws Exception {
	fc.remove(234, username.toString().getBytes());

    }

    public String getName() {
	return username;
    }

    public String getPassword() {
	return password;
    }

    public String[] getRole() {
	return role;
    }

    public int getRoleNum() {
	return roleNum;
    }

    public void setName(String name) {
	this.username = name;
    }

    public void setPassword(String password) {
	this.password = password;
    }

    public void setRole(String[] role) {
	this.role = role;
    }

    public void setRoleNum(int roleNum) {
	this.roleNum = roleNum;
    }
    
    public String getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(String modifyTime) {
        this.lastModifyTime = modifyTime;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean isInRole(String role) {
	// Exact, case-sensitive match against the role array; false when no roles are set.
	return this.role != null && Arrays.asList(this.role).contains(role);
    }

    /**
     * Unions the operations of every role, and duplicates across roles collapse in the set. Any
     * failure is printed and the set is returned as filled so far, possibly empty, so a failed
     * lookup looks like a user with fewer operations.
     */
    public static Set listOperation(String rightsuser, FastCache fc) {
	Set operations = new HashSet();

	try {
	    RightsUser ru = getRightsUser(rightsuser, fc);
	    for (int i = 0; i < ru.getRoleNum(); i++) {

		RightsRole role = RightsRole.getRightsRole(ru.getRole()[i], fc);
		operations.addAll(Arrays.asList(role.getOperation()));
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	}

	System.out.println("user operations: " + operations.toString());

	return operations;
    }

    /**
     * Opens its own FastCache and leaves out any role whose lookup throws, so the iterator can
     * yield fewer roles than roleNum.
     */
    public Iterator getRoles() {

	System.out.println("get user roles length: " + role.length);
	Vector roles = new Vector();
	FastCache fc = null;
	try {
	    fc = new FastCache();
	} catch (FastCacheException e1) {

	    e1.printStackTrace();
	}

	for (int i = 0; i < roleNum; i++) {
	    RightsRole rightRole = null;
	    try {
		rightRole = RightsRole.getRightsRole(role[i], fc);
		System.out
			.println("get user role name: " + rightRole.getName());
	    } catch (Exception e) {

		e.printStackTrace();
	    }
	    if (rightRole != null)
		roles.add(rightRole);
	}

	return roles.iterator();

    }

    /**
     * Grows the array by one and appends; for example roleNum 1 with [viewer] becomes roleNum 2
     * with [viewer, newRole]. From roleNum 0 it creates a one-element array without copying.
     */
    public void addRole(String newRole) {

	String[] tmpRole = null;
	roleNum++;
	if (roleNum > 1) {
	    tmpRole = this.role;
	}
	role = new String[roleNum];

	if (roleNum > 1)
	    System.arraycopy(tmpRole, 0, role, 0, tmpRole.length);
	role[roleNum - 1] = newRole;

    }

    /**
     * With role null and roleNum 0, isInRole returns false and the encoders write only the count,
     * password, time and lock.
     */
    public void removeRoles() {
	roleNum = 0;
	role = null;

    }

    public static synchronized String getCurrentDate() {
        return dateFormat.format(new Date());
    }
    
    /**
     * Reads only the role count, roles and password and ignores any later tokens, so a value that
     * ends after the password is accepted; the modify time is reset to now and the lock is
     * cleared.
     */
    public static RightsUser getConvertRightsUser(byte[] keyBytes, byte[] valueBytes) {
        RightsUser rightsUser = new RightsUser();
        StringTokenizer st = new StringTokenizer(new String(valueBytes, 2,
                valueBytes.length - 2), "/");
        int roleNum = Integer.parseInt(st.nextToken());
        rightsUser.setRoleNum(roleNum);
        String[] role = new String[roleNum];
        for (int i = 0; i < roleNum; i++) {
            role[i] = st.nextToken();
        }
        rightsUser.setRole(role);
        rightsUser.setPassword(st.nextToken());
        rightsUser.setUsername(new String(keyBytes));
        rightsUser.setLastModifyTime(getCurrentDate());
        rightsUser.setLock(false);
        return rightsUser;
    }
    
    /**
     * Returns true once the given time is at least MAX_EXPIRE_DAYS whole days old; a time that
     * cannot be parsed counts as not expired.
     */
    public static synchronized boolean isExpireUserPasswd(String modifyTime) {
        try {
            Date time = dateFormat.parse(modifyTime);
            if (nDaysBetweenTwoDate(time, new Date()) >= MAX_EXPIRE_DAYS) {
                return true;
            }
        } catch (ParseException e) {
            return false;
        }
        return false;
    }
    
    public static int nDaysBetweenTwoDate(Date firstDay, Date secondDay) {
        // Divides the millisecond gap by 86400000, truncating toward zero, so 89 days and 23 hours
        // gives 89; a later firstDay gives a negative count.
        return (int) ((secondDay.getTime() - firstDay.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Stores name as both the username and the initial password with the manager role, and stores
     * the manager role with all operations, in a new FastCache; failures are only printed.
     */
    public void addDefaultUser(String name) {
	// add the default user
	try {
	    FastCache fc = new FastCache();
	    String[] role1 = new String[1];
	    role1[0] = "manager";

	    String[] opers = new String[Codes.hostoperations.length
		    + Codes.rightsoperations.length
		    + Codes.homepageoperations.length];

	    System.arraycopy(Codes.hostoperations, 0, opers, 0,
		    Codes.hostoperations.length);

	    System.arraycopy(Codes.rightsoperations, 0, opers,
		    Codes.hostoperations.length, Codes.rightsoperations.length);

	    System.arraycopy(Codes.homepageoperations, 0, opers,
		    Codes.hostoperations.length
			    + Codes.rightsoperations.length,
		    Codes.homepageoperations.length);

	    RightsUser rightsUser = new RightsUser(name, name, role1);
	    RightsRole rightsRole = new RightsRole("manager", opers);
	    rightsUser.store(fc);
	    rightsRole.store(fc);
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

}
