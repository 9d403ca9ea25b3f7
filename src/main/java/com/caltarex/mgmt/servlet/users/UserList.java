/*
 * Keeps a sortable, pageable list of active users. Handler.initPlugin creates one full instance,
 * and a background thread fills it by listening to a FastCache and rebuilding its vector about
 * once a second. Each session holds another instance that points to the full one through allList.
 * On each getStats call a session instance copies the matching users from the full list and sorts
 * them with the comparator chosen by setSortOrder. It then clamps the offset and fills
 * displayList, which getUserCount and getUser read.
 */
package com.caltarex.mgmt.servlet.users;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.bos.SysUserInterface;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;
import com.caltarex.mgmt.servlet.users.comparator.ClidComparator;
import com.caltarex.mgmt.servlet.users.comparator.DateComparator;
import com.caltarex.mgmt.servlet.users.comparator.InfoComparator;
import com.caltarex.mgmt.servlet.users.comparator.IpComparator;
import com.caltarex.mgmt.servlet.users.comparator.LocationComparator;
import com.caltarex.mgmt.servlet.users.comparator.TypeComparator;
import com.caltarex.mgmt.servlet.users.comparator.WtlsComparator;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class UserList
	implements ResponseBean
{
	/**
	 * Page size: paging moves by this many lines, and getStats shows at most this many.
	 */
	private final static int LINES = 15;
	/**
	 * The field is static, so stopListener on any instance stops the thread of the latest start()
	 * call.
	 */
	private static UserListener listener;
	private Vector userList = new Vector();
	private boolean listChanged = true;
	private int sortOrder = Codes.CLID;
	private Comparator comparator;
	private int listOffset = 0;
	private Vector displayList = new Vector();

	// Search criteria
	private int queryType = 0;
	private String queryValue = "";

	// Reference to the complete user list
	private UserList allList = null;

	/** Constructor for the full list. */
	public UserList()
			throws Exception
	{
		comparator = new ClidComparator();
	}

	/** Constructor for a search list */
	public UserList(UserList allList, int queryType, String queryValue)
	{
		this.queryType = queryType;
		this.queryValue = queryValue;
		this.allList = allList;
		comparator = new ClidComparator();
		if (this.queryValue != null) this.queryValue = this.queryValue.trim();
	}

	/** Updates the content of the list, according to the filter */
	public void refreshList()
	{
		if (allList == null) // This was the complete list
			return;
		if (userList == null)
			userList = new Vector();
		else
			userList.removeAllElements();
		try
		{
			// The full list is filled only by the listener and returns above. Query type 0, or a
			// null or empty value, copies the whole full list unfiltered.
			if (queryType > 0 && queryValue != null && queryValue.length() != 0)
			{
				// Copies the full vector before the loop, so the scan works on a snapshot while
				// the listener may clear and refill the original.
				Vector ul = new Vector(allList.userList);
				for (int i = 0; i < ul.size(); i++)
				{
					boolean ok = false;
					// Each matcher compares case-insensitively. An exception such as a null field
					// leaves ok false, so that user is dropped. DATE has no case here and lands in
					// the default branch, which logs and matches nobody.
					switch (queryType)
					{
						case Codes.TYPE:
							try
							{
								ok = ((SysUser) ul.elementAt(i)).getUserInterface().getType().equalsIgnoreCase(queryValue);
							}
							catch (Exception e)
							{}
							break;
						case Codes.CLID:
							try
							{
								ok = ((SysUser) ul.elementAt(i)).getClid().equalsIgnoreCase(queryValue);
							}
							catch (Exception e)
							{}
							break;
						case Codes.IP:
							try
							{
								ok = ((SysUser) ul.elementAt(i)).getIpAddress().equalsIgnoreCase(queryValue);
							}
							catch (Exception e)
							{}
							break;
						case Codes.WTLS:
							try
							{
								// Boolean.valueOf yields true only for "true" in any letter case,
								// so a value such as "yes" selects unsecured users.
								ok = ((SysUser) ul.elementAt(i)).isSecured() == Boolean.valueOf(queryValue).booleanValue();
							}
							catch (Exception e)
							{}
							break;
						case Codes.LOCATION:
							try
							{
								ok = ((SysUser) ul.elementAt(i)).getUserInterface().getLocation().equalsIgnoreCase(queryValue);
							}
							catch (Exception e)
							{}
							break;
						case Codes.INFO:
							try
							{
								ok = ((SysUser) ul.elementAt(i)).getUserInterface().getInfo().equalsIgnoreCase(queryValue);
							}
							catch (Exception e)
							{}
							break;
						default:
							MgmtServlet.logEvent("Illegal query type: " + queryType);
					}
					if (ok) this.userList.add(ul.elementAt(i));
				}

			}
			else
				this.userList.addAll(allList.userList);
		}
		catch (Exception e)
		{}

	}

	// Updates the data
	public void start()
			throws Exception
	{
		// UserListener is an inner class bound to this instance, so it rebuilds this object's
		// userList; Handler calls start only on the full list.
		listener = new UserListener();
		listener.start();
	}

	// Called by destroyPlugin()
	void stopListener()
	{
		listener.stopNow();
	}

	//--------------------------------------------
	// ResponseBean interface implementation
	//--------------------------------------------
	public String getPageFile()
	{
		return Codes.USER_PAGE;
	}

	// Returns the stats string
	public String getStats()
	{
		int min, max;

		// Locks this instance's vector. For a session view that vector is its own copy; for the
		// full list, the lock keeps the listener from rebuilding it during the sort.
		synchronized (userList)
		{
			refreshList();
			try
			{
				if (userList == null || comparator == null) return "No active users";
				Collections.sort(userList, comparator);
			}
			catch (Exception e)
			{
				return "No active users";
			}

			// Clamps the offset to the last full page, then to 0. Example: with 40 users at offset
			// 30, 30 + 15 = 45 > 40, so the offset becomes 25 and users 25 to 40 show. With 10
			// users it becomes -5, then 0, showing users 0 to 10.
			if (listOffset + LINES > userList.size()) listOffset = userList.size() - LINES;
			if (listOffset < 0) listOffset = 0;
			min = listOffset;
			if (listOffset + LINES > userList.size())
				max = userList.size();
			else
				max = listOffset + LINES;
			// Update internal vector
			displayList.clear();
			for (int i = min; i < max; i++)
				displayList.add(userList.elementAt(i));

			if (displayList.size() == 0) return "No active users";
			// min is zero-based and max is exclusive, so the text reads, for example, "Users 0 to
			// 15 of 40".
			return "Users " + min + " to " + max + " of " + userList.size();
		}
	}

	// Offset management
	public int getOffset()
	{
		return listOffset;
	}

	// Returns the number of elements to display
	public int getUserCount()
	{
		return displayList.size();
	}

	// Returns the nth user of the list to display
	public SysUser getUser(int i)
	{
		return (SysUser) displayList.elementAt(i);
	}

	/**
	 * No bounds check here; an offset below 0 or past the end is clamped by the next getStats.
	 */
	void updateOffset(boolean positive)
	{
		if (positive)
			listOffset += LINES;
		else
			listOffset -= LINES;
	}

	void updateOffset(int offset)
	{
		// MAX_VALUE means the last page. Subtracting 25 keeps listOffset + LINES in getStats at
		// MAX_VALUE - 10, with no overflow, and getStats then clamps it to size - 15.
		if (offset == Integer.MAX_VALUE) offset = offset - 25;
		listOffset = offset;
	}

	public void setSortOrder(int code)
	{

		// Repeating the current order returns early and keeps the page offset; a new order
		// restarts at offset 0. Unknown codes get the date comparator.
		if (sortOrder == code)
		{
			// No change
			return;
		}
		sortOrder = code;
		listChanged = true;
		listOffset = 0;

		// Create new comparator
		switch (code)
		{
			case Codes.TYPE:
				comparator = new TypeComparator();
				break;
			case Codes.CLID:
				comparator = new ClidComparator();
				break;
			case Codes.IP:
				comparator = new IpComparator();
				break;
			case Codes.WTLS:
				comparator = new WtlsComparator();
				break;
			case Codes.LOCATION:
				comparator = new LocationComparator();
				break;
			case Codes.INFO:
				comparator = new InfoComparator();
				break;
			case Codes.DATE:
				comparator = new DateComparator();
				break;
			default:
				comparator = new DateComparator();
				break;
		}
	}

	SysUser findUser(String type, String location, String info)
	{
		synchronized (userList)
		{
			for (int i = 0; i < userList.size(); i++)
			{
				SysUser user = (SysUser) userList.elementAt(i);
				SysUserInterface sui = user.getUserInterface();

				// Exact, case-sensitive match on all three fields; the first match wins, and null
				// means no such user.
				if (sui.getType().equals(type) && sui.getLocation().equals(location)
						&& sui.getInfo().equals(info)) return user;
			}
			return null;
		}
	}

	//-----------------------------------------------
	// Thread for notifying the user list and updating the information
	//-----------------------------------------------
	private class UserListener
			extends Thread
	{

		private FastCache handle = null;

		UserListener()
				throws Exception
		{
			handle = new FastCache();
		}

		public void run()
		{
			SysUser newUser;
			long date = System.currentTimeMillis();
			Hashtable users = new Hashtable(10000);
			MgmtServlet.logEvent("User listener thread starting");
			while (interrupted == false)
			{
				try
				{
					// Sets the criteria and activates listening on each pass of the outer loop, so
					// listening starts afresh after an error.
					handle.setListenCriteria(27, 37, null);
					handle.activateListener();
					while (true)
					{
						// Waits at most a second, so the last events of a burst are shown too.
						FastCache.Entry e = handle.getEvent(1000);
						// Event code 4 removes the user. Any other code adds or replaces the user
						// for that key; none (null) only lets the rebuild below catch up.
						if (e != null && e.getEvent() == 4)
							users.remove(new String(e.getKey()));
						else if (e != null)
						{
							newUser = new SysUser(e.getKey(), e.getValue());
							users.put(new String(e.getKey()), newUser);
						}
						// Rebuilds the visible list at most once a second, also when no event came.
						if (System.currentTimeMillis() - date > 1000)
						{
							date = System.currentTimeMillis();
							// userList here is the enclosing full list's vector. Clearing and
							// refilling it under its own lock keeps readers that lock the same
							// vector from seeing a half-built list.
							synchronized (userList)
							{
								userList.clear();
								userList.addAll(users.values());
							}
							listChanged = true;
						}
					}
				}
				catch (Exception e)
				{
					// After an error while running, the visible list is cleared, the handle
					// disconnected, and listening retried after two seconds. The users map
					// outlives the retry, so the next rebuild restores known users. After stopNow
					// the handle is disconnected and the loop ends.
					if (interrupted == false)
					{
						MgmtServlet.logEvent("User listener: database connection lost");
						handle.disconnect();
						userList.clear();
						try
						{
							if (!interrupted) sleep(2000);
						}
						catch (Exception ex)
						{}
					}
					else
					{
						handle.disconnect();
						break;
					}
				}
			}
			MgmtServlet.logEvent("User listener thread: stopped");
		}

		private boolean interrupted = false;

		private void stopNow()
		{
			// The flag is set first so the catch block treats the resulting exception as a stop;
			// the interrupt then cuts short the two-second sleep.
			interrupted = true;
			interrupt();
		}

	}

	public int getQueryType()
	{
		return queryType;
	}

	public void setQueryType(int queryType)
	{
		this.queryType = queryType;
	}

	public String getQueryValue()
	{
		return queryValue;
	}

	public void setQueryValue(String queryValue)
	{
		this.queryValue = queryValue;
	}

}
