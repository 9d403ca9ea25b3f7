package com.caltarex.mgmt.servlet;

import java.util.Vector;

/**
 * The list of plugin tabs associated with an instance of the Manager application<br>
 * For each request, the plugin list is first traversed to select a plugin that
 * will handle the request by selecting one operation to handle the request.
 * This tab list plays a more "visual" role by mapping a plugin to a tab in the
 * navigation bar.
 * <p>
 */
public class TabList
{
	/**
	 * Add an element to our list of tabs. Default state is off (not selected)
	 * 
	 * @param label -
	 *            the label attached to the tab
	 * @param onImage -
	 *            the name of the image to use when the tab is on
	 * @param offImage -
	 *            the name of the image to use when the tab is off
	 * @param url -
	 *            the name of the url to use when the tab is selected
	 * @param hidden -
	 *            true if the tab is hidden (not visible)
	 */
	void add (String label, String onImage, String offImage, String url, boolean hidden)
	{
		list.add(new Tab(label, onImage, offImage, url, hidden));
	}

	/**
	 * Add an element to our list of tabs. Default state is off (not selected)
	 * 
	 * @param label -
	 *            the label attached to the tab
	 * @param onImage -
	 *            the name of the image to use when the tab is on
	 * @param offImage -
	 *            the name of the image to use when the tab is off
	 * @param url -
	 *            the name of the url to use when the tab is selected
	 */
	void add (String label, String onImage, String offImage, String url)
	{
		list.add(new Tab(label, onImage, offImage, url));
	}

	/**
	 * Set the selection state of a particular tab. This turns on the
	 * associated image in the list
	 * 
	 * @param title -
	 *            the title of the tab to select
	 */
	void select (String title)
	{
		for (int i = 0; i < list.size(); i++)
		{
			Tab t = (Tab) list.elementAt(i);
			if (t.getLabel().equals(title))
			{
				t.setSelected(true);
				this.title = title;
			}
			else
				t.setSelected(false);
		}
	}

	/**
	 * Retrieve the title of the selected tab
	 * 
	 * @return the title of the selected tab
	 */
	public String getTitle ()
	{
		return title;
	}

	/**
	 * The total numbers of tabs we have
	 * 
	 * @return the total numbers of tabs
	 */
	public int getTabCount ()
	{
		return list.size();
	}

	/**
	 * Retrieve the tab image name of a particular tab
	 * 
	 * @param index -
	 *            The index of the tab we want
	 * 
	 * @return the tab image
	 */
	public String getImage (int index)
	{
		return ((Tab) list.elementAt(index)).getImage();
	}

	/** The image of a particular tab when it is on */
	String getOnImage (int index)
	{
		return ((Tab) list.elementAt(index)).on;
	}

	/** The image of a particular tab when it is off */
	String getOffImage (int index)
	{
		return ((Tab) list.elementAt(index)).off;
	}

	/**
	 * Retrieve the tab Url of a particular tab
	 * 
	 * @param index -
	 *            The index of the tab we want
	 * 
	 * @return the tab Url
	 */
	public String getUrl (int index)
	{
		return ((Tab) list.elementAt(index)).getUrl();
	}

	/**
	 * Retrieve the label attached to a particular tab
	 * 
	 * @param index -
	 *            The index of the tab we want
	 * 
	 * @return the tab label
	 */
	public String getLabel (int index)
	{
		return ((Tab) list.elementAt(index)).getLabel();
	}

	/**
	 * Retrieve the hidden attribute of this tab
	 * 
	 * @param index -
	 *            The index of the tab we want
	 * 
	 * @return true if the tab is hidden
	 */
	public boolean getHidden (int index)
	{
		return ((Tab) list.elementAt(index)).getHidden();
	}

	private class Tab
	{
	    Tab(String l, String im1, String im2, String u, boolean h)
	    {
			label = l;
			on = im1;
			off = im2;
			url = u;
			hidden = h;
	    }

	    Tab(String l, String im1, String im2, String u)
	    {
			label = l;
			on = im1;
			off = im2;
			url = u;
	    }

	    private String getImage()
	    {
			return selected ? on : off;
	    }

	    private String getLabel()
	    {
			return label;
	    }

	    private String getUrl()
	    {
			return url;
	    }

	    private void setSelected(boolean b)
	    {
			selected = b;
	    }

	    private boolean getHidden()
	    {
			return hidden;
	    }

	    private void setHidden(boolean b)
	    {
			hidden = b;
	    }

	    private String label;
	    private String on;
	    private String off;
	    private String url;
	    private boolean selected = false;
	    private boolean hidden = false;
	}

	private Vector list = new Vector();
	private String title;
}
