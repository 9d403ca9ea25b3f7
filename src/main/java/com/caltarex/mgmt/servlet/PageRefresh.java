package com.caltarex.mgmt.servlet;

import javax.servlet.http.HttpSession;

/**
 * Bean for pages with auto-refresh. This should be put in session scope. 
 * It determines the number of times a page should be refreshed depending on
 * whether or not the "auto-refresh" property is on or off.
 */
public class PageRefresh{
	private static boolean gotRefresh = false;
	private static boolean useRefresh = false;
	private int refreshTime = 0;
	private int iterations = 0;
	private String location = null;

	/**
	 * Check if auto-refresh is enabled
	 * 
	 * @return true if refresh is activated, false otherwise
	 */
	public boolean autoRefresh(){
	    try {
				useRefresh = Boolean.valueOf((String) MgmtServlet.getManager().getPublicPropertyValue("System Configuration","system.autoRefresh").getValue()).booleanValue();
			    gotRefresh = true;
		} catch (Exception e) {
		    //nothing
		}
	    
	    return useRefresh;
	}

	/**
	 * Set the refresh parameters for this bean. It checks the "autoRefresh" property
	 * and performs the appropriate actions.
	 * 
	 * @param nb -
	 *            The number of times this page should be refreshed. If value is negative,
	 *            we will refresh continuously if autoRefresh is activated
	 * @param time -
	 *            The number of seconds between two automatic refreshes
	 * @param url -
	 *            The url where we should head. The page refreshes context-relative to that
	 */
	public void setRefresh(int nb, int time, String url){
	    if(!gotRefresh){
			try {
				useRefresh = Boolean.valueOf((String) MgmtServlet.getManager().getPublicPropertyValue("System Configuration","system.autoRefresh").getValue()).booleanValue();
			    gotRefresh = true;
			} catch (Exception e) {
			    //nothing
			}
	    }
		refreshTime = time;
		iterations = nb;
		location = url;
	}

	/**
	 * Set the refresh parameters for this bean. It checks the "autoRefresh" property
	 * and performs the appropriate actions.
	 * 
	 * @param session -
	 *            The HTTP session where the bean should be put under the name "refreshBean". This
	 *            implies that only one auto-refreshing page by user is possible.
	 * @param nb -
	 *            The number of times this page should be refreshed. If value is negative,
	 *            we will refresh continuously if autoRefresh is activated
	 * @param time -
	 *            The number of seconds between two automatic refreshes
	 */
	public static void setRefresh(HttpSession session, int nb, int time){
		setRefresh(session, nb, time, null);
	}

	/**
	 * Set the refresh parameters for this bean. It checks the "autoRefresh" property
	 * and performs the appropriate actions.
	 * 
	 * @param session -
	 *            The HTTP session where the bean should be put under the name "refreshBean". This
	 *            implies that only one auto-refreshing page by user is possible.
	 * @param nb -
	 *            The number of times this page should be refreshed. If value is negative,
	 *            we will refresh continuously if autoRefresh is activated
	 * @param time -
	 *            The number of seconds between two automatic refreshes
	 * @param url -
	 *            The url where we should head. The page refreshes context-relative to that
	 */
	public static void setRefresh(HttpSession session, int nb, int time, String url){
		PageRefresh pr = (PageRefresh)session.getAttribute("refreshBean");
		if(pr==null){
			pr = new PageRefresh();
			session.setAttribute("refreshBean",pr);
		}
	    
		pr.setRefresh(nb, time, url);		
	}

	/**
	 * Retrieve the HTML code in order to enable auto-refresh
	 * 
	 * @return the code
	 */
	public String getRefresh(){
	    if(useRefresh && iterations!=0){
			String temp = "<META http-equiv=\"Refresh\" content=\"" + refreshTime + (location!=null?("; url="+location):"") +"\">";
			if(iterations>0){
			    --iterations;
			    location = null;
			}
			return temp;
		}
		location = null;
		return "";
	}

	/**
	 * Retrieve the HTML code in order to enable auto-refresh after setting the target url for the next auto-refresh
	 * 
	 * @param url -
	 *            The url where we should head. The page refreshes context-relative to that
	 * @return the HTML code
	 */
	public String getRefresh(String url){
	    location = url;
	    return getRefresh();
	}

	/**
	 * Retrieve the amount of time set between two consecutive auto-refreshes
	 * 
	 * @return the refresh time in seconds
	 */
	public int getRefreshTime(){
		return refreshTime;
	}

	/**
	 * Retrieve the url to navigate to at the next auto-refresh
	 * 
	 * @return the url
	 */
	public String getLocation(){
		return location;
	}
}
