/*
 * Keeps a process-wide snapshot of system users loaded from cache table 27 and serves filtered,
 * sorted pages of it. syncUserData rebuilds the shared USER_COLLECTION from batched cache reads
 * and runs at most once per REST_INTERVAL milliseconds. getDisplayList, findUser and destory lock
 * USER_COLLECTION while they read or change it. Each instance only holds the comparator for its
 * last page request, so all instances see the same snapshot. ManualHandler overwrites the public
 * static tuning fields from plugin parameters before the first sync.
 */
package com.caltarex.mgmt.servlet.users.manual;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.bos.SysUserInterface;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.users.comparator.ClidComparator;
import com.caltarex.mgmt.servlet.users.comparator.DateComparator;
import com.caltarex.mgmt.servlet.users.comparator.InfoComparator;
import com.caltarex.mgmt.servlet.users.comparator.IpComparator;
import com.caltarex.mgmt.servlet.users.comparator.LocationComparator;
import com.caltarex.mgmt.servlet.users.comparator.TypeComparator;
import com.caltarex.mgmt.servlet.users.comparator.WtlsComparator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class ManualUserList
{
	/**
	 * Rows per page, and also the step used for next and previous.
	 */
	public static final int LINES = 15;
	public static int ENTRIES_PER_FETCH = 1000;
	public static int TICK_TOCK = 20;
	/**
	 * Upper bound on entries read in one sync, even if the cache reports more.
	 */
	public static int MAX_NUMBERS_TO_FETCH = 200000;
	/**
	 * Minimum milliseconds between sync attempts; a call sooner returns "frozen".
	 */
	public static long REST_INTERVAL = 5000;
	public static String NUMBERS_PER_FETCH_KEY = "NUMBERS_PER_FETCH";
	public static String TICK_TOCK_KEY = "TICK_TOCK";
	public static String MAX_NUMBERS_TO_FETCH_KEY = "MAX_NUMBERS_TO_FETCH";
	public static String REST_INTERVAL_KEY = "REST_INTERVAL";
	private static Vector USER_COLLECTION = new Vector();
	private static SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * End time of the last sync attempt in milliseconds. It starts at 0, so the first call is
	 * never frozen.
	 */
	private static long SYNC_TIME = 0;
	private static Object syncObj = new Object();
	/**
	 * Checked before syncObj is taken, so a caller arriving during a sync returns "progress" at
	 * once instead of waiting.
	 */
	private static boolean processing = false;
	
	/**
	 * Null if the constructor throws FastCacheException; syncUserData then tries again.
	 */
	private static FastCache fastCache = null;
	static{
		try {
			fastCache = new FastCache();
		} catch (FastCacheException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Set on each page request by setSortComparator. It is instance state, so each ManualUserList
	 * keeps its own.
	 */
	private Comparator comparator;
	
	/**
	 * Returns "progress" while a sync is running, "frozen" if the last attempt ended within
	 * REST_INTERVAL ms, and otherwise reloads and returns "ok". Entries are read outside the
	 * USER_COLLECTION lock, so pages keep showing the old snapshot until the swap below.
	 */
	public static String syncUserData(){
		if(!processing){
			processing = true;
			synchronized (syncObj)
			{
				if(System.currentTimeMillis() - SYNC_TIME <= REST_INTERVAL){
					processing = false;
					return "frozen";
				}
				try{
					//fetch ENTRIES_PER_FETCH entries at a time,
					//sleeping TICK_TOCK milliseconds between two fetches
					Vector entryList = new Vector();
					
					try {
						if(fastCache == null){
							fastCache = new FastCache();
						}
						// listSetup gives the entry count. The loop then pulls ENTRIES_PER_FETCH
						// entries per call until that count is reached or a call returns none. For
						// example, 2,500 entries in batches of 1,000 take three calls. Whole
						// batches are added, so the list can pass the count by up to one batch.
						int currentSize = fastCache.listSetup(27, null, true);
						if(currentSize > MAX_NUMBERS_TO_FETCH){
							currentSize = MAX_NUMBERS_TO_FETCH;
						}
						System.out.println("Start to fetch " + currentSize +" entries from TABLE 27.");
						while(entryList.size() < currentSize){
							Vector count = fastCache.listEntries(ENTRIES_PER_FETCH);
							if(count.size() == 0){
								break;
							}
							entryList.addAll(count);
							System.out.println("Current size of entryList is " + entryList.size() + ".");
							Thread.sleep(TICK_TOCK);
						}
					} catch (FastCacheException e) {
						System.out.println("Error when fetch entries from TABLE 27.");
						e.printStackTrace();
					} catch (InterruptedException e) {
						System.out.println("Error when fetch entries from TABLE 27.");
						e.printStackTrace();
					} finally{
						// listDone is called on every path, including after a fetch exception.
						try {
							if(fastCache != null){
								fastCache.listDone();
							}
						} catch (FastCacheException e1) {
							System.out.println("Error when call list done at TABLE 27.");
							e1.printStackTrace();
						}
					}
					// After a fetch error the collection is still replaced by whatever was read,
					// which may be nothing.
					synchronized (USER_COLLECTION)
					{
						USER_COLLECTION.clear();
						for(Iterator it = entryList.iterator(); it.hasNext();){
							FastCache.Entry entry = (FastCache.Entry) it.next();
							// An entry that fails to build into a SysUser is skipped, and the rest
							// still load.
							try {
								SysUser sysuser = new SysUser(entry.getKey(), entry.getValue());
								USER_COLLECTION.add(sysuser);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						System.out.println("USER_COLLECTION LOAD SUCCESS: " + USER_COLLECTION.size());
					}
					return "ok";
				}finally{
					// Stamped in finally, so a failed attempt also starts the REST_INTERVAL wait.
					SYNC_TIME = System.currentTimeMillis();
					processing = false;
				}
			}
		}
		return "progress";
	}
	
	/**
	 * Empties the snapshot shared by every instance, not just this one.
	 */
	public void destory(){
		synchronized (USER_COLLECTION)
		{
			if(USER_COLLECTION != null){
				USER_COLLECTION.clear();
			}
		}
	}

	/**
	 * Filters, sorts the filtered copy, fixes the offset and copies up to LINES rows, all under
	 * the collection lock so a sync cannot swap the data midway.
	 */
	public DisplayUserListBean getDisplayList(int comparatorID, int offset, int queryType, String queryValue)
	{
		DisplayUserListBean dul;
		synchronized (USER_COLLECTION)
		{
			Vector queryList = filterUserList(queryType, queryValue);
			setSortComparator(comparatorID);
			if (queryList != null && comparator != null){
				Collections.sort(queryList, comparator);
			}
			if(offset < 0){
				offset = 0;
			}
			if(offset >= queryList.size()){
				// Moves the offset to the start of the last page. For 32 rows: 32 - 32 % 15 = 30,
				// which shows rows 30 and 31. For 30 rows the result is 30, and the check below
				// lowers it to 15. For an empty list it stays 0, and the page is empty.
				offset = queryList.size() - queryList.size() % LINES;
				// a full last page starts one page before the end
				if(offset == queryList.size() && offset > 0){
					offset -= LINES;
				}
			}
			// The bean reports the whole collection size and the sync time, not the filtered
			// count.
			dul = new DisplayUserListBean(FORMAT.format(new Date(SYNC_TIME)), USER_COLLECTION.size(), offset, comparatorID, queryType, queryValue);
			int length = offset + LINES;
			System.out.println("OFFSET: " + offset + ", USER LIST SIZE: " + queryList.size());
			if (length > queryList.size()){
				System.out.println("offset is over the length of filtered userList length.");
				for (int i = offset; i < queryList.size(); ++i){
					dul.addSysUser((SysUser) queryList.elementAt(i));
				}
			}else{
				for (int i = offset; i < offset + LINES; ++i){
					dul.addSysUser((SysUser) queryList.elementAt(i));
				}
			}
		}
		return dul;
	}
	
	/**
	 * Returns a new Vector in every case, so sorting the result never reorders USER_COLLECTION.
	 * Matches ignore case, and a user whose field throws, such as a null value, does not match.
	 * For type 4, "TRUE" selects secured users and any other text selects unsecured ones. An
	 * unknown type matches nothing and logs once per user.
	 */
	private Vector filterUserList(int queryType, String queryValue){
		Vector queryList = null;
		try{
			if (queryType > 0 && queryValue != null && queryValue.length() != 0){
				queryList = new Vector();
				for(int i = 0; i < USER_COLLECTION.size(); i++){
					boolean flag = false;
					switch(queryType){
						case 1:
							try {
								flag = ((SysUser) USER_COLLECTION.elementAt(i)).getUserInterface().getType().equalsIgnoreCase(queryValue);
							} catch (Exception e) {}
							break;
						case 2:
							try {
								flag = ((SysUser) USER_COLLECTION.elementAt(i)).getClid().equalsIgnoreCase(queryValue);
							} catch (Exception e) {}
							break;
						case 3:
							try {
								flag = ((SysUser) USER_COLLECTION.elementAt(i)).getIpAddress().equalsIgnoreCase(queryValue);
							} catch (Exception e) {}
							break;
						case 4:
							try {
								flag = (((SysUser) USER_COLLECTION.elementAt(i)).isSecured() == Boolean.valueOf(queryValue).booleanValue());
							} catch (Exception e) {}
							break;
						case 5:
							try {
								flag = ((SysUser) USER_COLLECTION.elementAt(i)).getUserInterface().getLocation().equalsIgnoreCase(queryValue);
							} catch (Exception e) {}
							break;
						case 6:
							try {
								flag = ((SysUser) USER_COLLECTION.elementAt(i)).getUserInterface().getInfo().equalsIgnoreCase(queryValue);
							} catch (Exception e) {}
							break;
						default:
							MgmtServlet.logEvent("Illegal query type: " + queryType);
							break;
					}
					if(flag){
						queryList.add(USER_COLLECTION.elementAt(i));
					}
				}
			}else{
				queryList = new Vector(USER_COLLECTION);
			}
		}catch(Exception e){}
		return queryList;
	}
	
	/**
	 * Uses the same codes as filterUserList's query types, 1 to 6. Any other value, including 0,
	 * sorts by date.
	 */
	private void setSortComparator(int sortOption)
	{
		switch (sortOption)
		{
		case 1:
			comparator = new TypeComparator();
			break;
		case 2:
			comparator = new ClidComparator();
			break;
		case 3:
			comparator = new IpComparator();
			break;
		case 4:
			comparator = new WtlsComparator();
			break;
		case 5:
			comparator = new LocationComparator();
			break;
		case 6:
			comparator = new InfoComparator();
			break;
		default:
			comparator = new DateComparator();
			break;
		}
	}
	
	/**
	 * Needs a case-insensitive match on all four fields. The first match is taken out of the
	 * shared collection, so a second call with the same values returns null until the next sync.
	 */
	public SysUser findUser(String ip, String userType, String devLoc, String info)
	{
		synchronized (USER_COLLECTION)
		{
			for (int i = 0; i < USER_COLLECTION.size(); ++i)
			{
				SysUser u = (SysUser) USER_COLLECTION.elementAt(i);
				SysUserInterface ui = u.getUserInterface();
				if (ui.getType().equalsIgnoreCase(userType) && ui.getLocation().equalsIgnoreCase(devLoc) && ui.getInfo().equalsIgnoreCase(info) && u.getIpAddress().equalsIgnoreCase(ip) && true)
				{
					// user found; remove it from the collection
					USER_COLLECTION.remove(i);
					return u;
				}
			}
		}
		return null;
	}
}
