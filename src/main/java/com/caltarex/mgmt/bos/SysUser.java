package com.caltarex.mgmt.bos;

import alcatel.tess.hometop.gateways.utils.Charset;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.dbase.api.FastCacheTimer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class SysUser {
	/**
	 * Builds a user from its client id and ip address. A null client id is
	 * replaced by an empty string.
	 */
	public SysUser(String clid, String ipAddress, boolean secured) {
		if (clid == null)
			clid = "";
		this.ipAddress = ipAddress;
		this.clid = clid;
		this.secured = secured;
		this.date = new Date();
	}

	protected SysUserInterface sysUserInt;

	/**
	 * This is called at load time to charge this object with data from the
	 * db.&nbsp;Data is read from the stream.&nbsp;It corresponds to the data
	 * written by the <code>toByteArray</code> function<br> The capacity of this
	 * object to synchronize correctly with the <code>toByteArray</code> method
	 * is fundamental for successfully loading and persisting this object.
	 */
	public SysUser(byte[] keyBytes, byte[] ifaceBytes) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				ifaceBytes));
		this.ipAddress = dis.readUTF();
		this.clid = dis.readUTF();
		this.secured = dis.readBoolean();
		this.date = new Date(dis.readLong());
		String classname = dis.readUTF();
		try {
			SysUserInterface sysUserInterface = (SysUserInterface) Utils
					.create(classname);
			this.sysUserInt = sysUserInterface;
		} catch (ClassNotFoundException ex) {
			throw new IOException("could not find class " + classname);
		}
		this.sysUserInt.decode(dis);
		this.key = new SysUserKey(keyBytes, makeClidKey(keyBytes, clid));
		dis.close();
	}

	/**
	 * This function is called to save the current object in the db.<br> the
	 * following information are written in the stream:
	 * <ul>
	 * <li>the ip address</li>
	 * <li>the client id</li>
	 * <li>the secured flag</li>
	 * <li>the date</li>
	 * <li>the name of the associated class</li>
	 * <li>the optional data of the current object</li>
	 * </ul>
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(this.ipAddress);
		dos.writeUTF(this.clid);
		dos.writeBoolean(this.secured);
		dos.writeLong(this.date.getTime());
		String classname = this.sysUserInt.getClass().getName();
		dos.writeUTF(classname);
		this.sysUserInt.toByteArray(dos);
		return baos.toByteArray();
	}

	public void setUserInterface(SysUserInterface si) {
		this.sysUserInt = si;
	}

	public SysUserInterface getUserInterface() {
		return this.sysUserInt;
	}

	public SysUserKey getKey() {
		return this.key;
	}

	public String getClid() {
		return this.clid;
	}

	public String getIpAddress() {
		return this.ipAddress;
	}

	public boolean isSecured() {
		return this.secured;
	}

	public Date getDate() {
		return this.date;
	}

	public String getDateString() {
		synchronized (df) {
			return df.format(this.date);
		}
	}

	/**
	 * Compare two sysUser objects
	 */
	public boolean equals(Object o) {
		SysUser user = (SysUser) o;
		if (user.getClid().equals(this.clid)
				&& user.getIpAddress().equals(this.ipAddress))
			return this.sysUserInt.matches(user.getUserInterface());
		return false;
	}

	public String getUserDesc() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append("ip=").append(this.ipAddress);
		sb.append(",");
		sb.append("clid=").append(this.clid);
		sb.append("]");
		return sb.toString();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		sb.append("ip=").append(this.ipAddress);
		sb.append(",");
		sb.append("clid=").append(this.clid);
		sb.append(",");
		sb.append("secured=").append(this.secured);
		sb.append(",");
		sb.append("date=").append(this.date);
		this.getUserInterface().toString(sb);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * This is a convenience function that stores the current instance in the
	 * cache.
	 */
	public SysUserKey store(String clid, int timer) throws Exception {
		StringBuffer key = new StringBuffer(this.ipAddress);
		key.append('/');
		if (clid != null) {
			key.append(clid);
			byte[] keyb = Charset.makeBytes(key.toString());
			this.key = new SysUserKey(keyb, makeClidKey(keyb, this.clid));
			this.fc.update(27, keyb, this.toByteArray(), timer,
					true, ipAddress);
		} else {
			String k = key.toString();
			byte[] keyb = this.fc.getKey(27, k, k.length() + 8,
					this.toByteArray(), timer, ipAddress);
			this.key = new SysUserKey(keyb, makeClidKey(keyb, this.clid));
		}
		if (this.key.getIpKey() != null)
			updateUserMsisdn(1, Charset.makeBytes(this.ipAddress), this.key
					.getIpKey(), timer, true);
		return this.key;
	}

	/**
	 * This is a convenience function that removes the user corresponding to the
	 * given key from the cache.
	 * 
	 * @throws FastCacheException
	 */
	public static void remove(SysUserKey key) throws Exception {
		if (key == null)
			return;
		// only throw an exception if the error is not -7 (no data)
		Exception ex = null;
		String skey = Charset.makeString(key.getIpKey(), 0, key.getIpKey().length);
		String nKey = skey.substring(0, skey.indexOf("/"));
		byte[] keyb = Charset.makeBytes(nKey);
		try {
			fc.remove(27, key.getIpKey(), nKey);
		} catch (FastCacheException ex1) {
			if (ex1.getCode() != -7)
				ex = ex1;
		}
		try {
			updateUserMsisdn(0, keyb, key.getIpKey(), 0, true);
		} catch (FastCacheException ex1) {
			if (ex1.getCode() != -7)
				ex = ex1;
		}
		if (ex != null)
			throw (Exception) ex;
	}

	/**
	 * Try to remove the user from the database and return true if the user was
	 * effectively removed and false otherwise throws an exception is a
	 * technical problem occured during removal
	 * 
	 * @throws FastCacheException
	 */
	public static boolean removeIfExists(SysUserKey key) throws Exception {
		if (key == null)
			return false;
		Exception ex = null;
		String skey = Charset.makeString(key.getIpKey(), 0, key.getIpKey().length);
		String nKey = skey.substring(0, skey.indexOf("/"));
		byte[] keyb = Charset.makeBytes(nKey);
		try {
			fc.remove(27, key.getIpKey(), nKey);
		} catch (FastCacheException ex1) {
			if (ex1.getCode() != -7)
				ex = ex1;
			else
				return false;
		}
		try {
			updateUserMsisdn(0, keyb, key.getIpKey(), 0, true);
		} catch (FastCacheException ex1) {
			if (ex1.getCode() != -7)
				ex = ex1;
			else
				return false;
		}
		if (ex != null)
			throw (Exception) ex;
		return true;
	}

	public static SysUser getUserByIp(String ip, String clid) throws Exception {
		StringBuffer sb = new StringBuffer(ip);
		sb.append('/');
		sb.append(clid);
		return getUserByIp(ip, Charset.makeBytes(sb.toString()));
	}

	/**
	 * Return all users that hold the specified local IP address.
	 */
	public static SysUser[] getAllUsersByIp(String ip) throws Exception {
		byte[] keyb = Charset.makeBytes((new StringBuffer(ip)).toString());
		SysUser[] users;
		if (fc.check(135, keyb)) {
			byte[] ifaceBytes = fc.get(135, keyb);
			String keys = Charset.makeString(ifaceBytes, 0,
					ifaceBytes.length);
			String[] keys_tab = keys.split(split);
			Vector vec = new Vector();
			for (int i = 0; i < keys_tab.length; i++) {
				SysUser user = getUserByIp(ip, Charset
						.makeBytes(keys_tab[i]));
				if (user != null)
					vec.add(user);
			}
			users = new SysUser[vec.size()];
			users = (SysUser[]) vec.toArray(users);
		} else
			users = null;
		return users;
	}

	/**
	 * Return all users that hold the specified client id.
	 */
	public static SysUser[] getAllUsersByClid(String clid) throws Exception {
		if (clid.length() == 0)
			return null;
		Vector entries;
		synchronized (fc) {
			if (fc.listSetup(27, null, true) == 0)
				return null;
			entries = fc.listEntries(0);
		}
		Vector vec = new Vector();
		for (int i = 0, size = entries.size(); i < size; i++) {
			FastCache.Entry entry = (FastCache.Entry) entries.elementAt(i);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					entry.getValue()));
			dis.readUTF();
			if (clid.equals(dis.readUTF())) {
				vec.add(new SysUser(entry.getKey(), entry.getValue()));
			}
		}
		SysUser[] ret = new SysUser[vec.size()];
		ret = (SysUser[]) vec.toArray(ret);
		return ret;
	}

	// Builds the key "clid/ipKey".
	static byte[] makeClidKey(byte[] ipKey, String clid) {
		if (clid == null && clid.length() == 0)
			return null;
		byte[] b = new byte[ipKey.length + 1 + clid.length()];
		int i = 0;
		for (i = 0; i < clid.length(); i++)
			b[i] = (byte) clid.charAt(i);
		b[i] = (byte) '/';
		System.arraycopy(ipKey, 0, b, i + 1, ipKey.length);
		return b;
	}

	/**
	 * This function is used to set the timer of the current user. It keeps
	 * alive the current user.
	 * 
	 * @param key
	 * @param value
	 * @throws Exception If a problem occurs on cache-server
	 */
	static boolean keepAlive(SysUserKey key, int value) throws Exception {
		boolean ret = true;
		// only throw an exception if the error is not -7 (no data)
		Exception ex = null;
		String skey = Charset.makeString(key.getIpKey(), 0, key.getIpKey().length);
		try {
			fc.setTimer(27, key.getIpKey(), value);
		} catch (FastCacheException ex1) {
			if (ex1.getCode() == -7)
				ret = false;
			else
				ex = ex1;
		}
		if (key.getIpKey() != null) {
			try {
				String[] cles = skey.split("/");
				if (cles.length > 0 && cles[0] != null && cles[0].length() > 0
						&& fc
								.check(135, Charset
										.makeBytes(cles[0])))
					fc.setTimer(135, Charset
							.makeBytes(cles[0]), value);
			} catch (FastCacheException ex1) {
				if (ex1.getCode() == -7)
					ret = false;
				else if (ex == null)
					ex = ex1;
			}
		}
		if (ex != null)
			throw (Exception) ex;
		return ret;
	}

	/**
	 * Loads the user stored under the given key.
	 * 
	 * @param lip
	 *            Local ip address
	 * @param key
	 *            Key of the entry
	 * @return SysUser Corresponding instance, or null if there is no data
	 * @throws Exception If a problem occurs on cache-server
	 */
	private static SysUser getUserByIp(String lip, byte[] key) throws Exception {
		try {
			return new SysUser(key, fc.get(27, key, lip));
		} catch (FastCacheException ex) {
			if (ex.getCode() != -7)
				throw ex;
			return null;
		}
	}

	private static synchronized void updateUserMsisdn(int operation, byte[] ipkey,
			byte[] sysuserkey, int timer, boolean create) throws Exception {

		if (ipkey == null)
			return;

		String val = Charset.makeString(ipkey, 0, ipkey.length);

		if (val.length() == 0)
			return;

		if (operation == 1) {
			// add the user key to the list kept for this ip
			if (fc.check(135, ipkey)) {
				byte[] ifaceBytes = fc.get(135, ipkey);
				String vals = Charset
						.makeString(ifaceBytes, 0, ifaceBytes.length);
				boolean inside = false;
				String[] vals_tab = vals.split(split);
				for (int i = 0; i < vals_tab.length; i++) {
					if (vals_tab[i].equals(Charset.makeString(sysuserkey, 0, sysuserkey.length))) {
						inside = true;
						break;
					}
				}
				if (!inside)
					vals = vals + split + Charset.makeString(sysuserkey, 0, sysuserkey.length);
				fc.update(135, ipkey, Charset
						.makeBytes(vals), timer, create);
			} else {
				fc.update(135, ipkey, sysuserkey, timer,
						create);
			}
		} else if (operation == 0) {
			// remove the user key from the list kept for this ip
			if (fc.check(135, ipkey)) {
				byte[] old = fc.get(135, ipkey);
				String oldval = Charset.makeString(old, 0, old.length);
				if (oldval.equals(Charset.makeString(sysuserkey, 0, sysuserkey.length))) {
					fc.remove(135, ipkey);
				} else {
					String[] oldval_tab = oldval.split(split);
					StringBuffer sb = new StringBuffer("");
					for (int i = 0; i < oldval_tab.length; i++) {
						if (!oldval_tab[i].equals(Charset.makeString(sysuserkey, 0, sysuserkey.length))) {
							sb.append(oldval_tab[i]).append(split);
						}
					}
					String newval = sb.toString();
					if (newval.lastIndexOf(split) > 0) {
						newval = newval.substring(0, newval.length() - 3);
					}
					FastCacheTimer fct = fc.getTimerObject(
							135, ipkey);
					fc.update(135, ipkey, Charset
							.makeBytes(newval), fct, create);
				}
			}
		}
	}

	private static final FastCache fc;
	private String ipAddress;
	private String clid;
	private boolean secured;
	private Date date;
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	static {
		try {
			fc = new FastCache();
		} catch (Throwable ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}
	private SysUserKey key;
	private static String split = "///";
}
