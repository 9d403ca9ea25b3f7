/*
 * Holds what the application page shows for one instance: its configured instance, description,
 * live state, descendants, and startable, autostart and log download fields. Top-level beans are
 * made from an AppInstance and get a state later, while child beans are made from an AppState with
 * a depth and have no AppInstance. Commands are looked up by code among the description's options
 * and sent to the manager for the state's instance.
 */
package com.caltarex.mgmt.servlet.hosts;

import com.caltarex.mgmt.bos.AppDesc;
import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.ResponseBean;

import java.util.Vector;

public class InstanceBean implements ResponseBean
{

	private AppInstance inst;
	private AppDesc desc;
	private AppState state;
	private Vector children;
	private boolean startable;
	private boolean autostart;
	private int depth;

	public String getPageFile()
	{
		return "/jsp/hosts/appctl.jsp";
	}

	/**
	 * A top-level bean has no state and depth 0 until setAppState is called.
	 */
	InstanceBean(AppInstance inst, AppDesc desc)
	{
		this.children = new Vector();
		this.startable = false;
		this.autostart = false;
		this.inst = inst;
		this.desc = desc;
	}

	/**
	 * Children always have a state, which getChild(String) and HostBean's depth search rely on.
	 */
	private InstanceBean(AppState state, AppDesc desc, int depth)
	{
		this.children = new Vector();
		this.startable = false;
		this.autostart = false;
		this.state = state;
		this.desc = desc;
		this.depth = depth;
	}

	void setAppState(AppState state)
	{
		this.state = state;
		try
		{
			// If the autostart query fails, the flag keeps its previous value, false for a new
			// bean.
			autostart = MgmtServlet.getManager()
					.isAutostart(state.getInstance());
		}
		catch (Exception e)
		{
		}
	}

	void addChild(AppState state, AppDesc desc, int depth)
	{
		this.children.add(new InstanceBean(state, desc, depth));
	}

	String getOptionWarning(int code)
	{
		AppDesc.Option option = getOptionDescriptor(code);
		if (option != null)
		{
			return option.getWarning();
		}
		return null;
	}

	/**
	 * Returns null on success or a message; any exception while sending, including one from a bean
	 * without a state, comes back as its text.
	 */
	String applicationCommand(int code)
	{
		AppDesc.Option option = getOptionDescriptor(code);
		if (option == null)
		{
			return "Instance not active anymore or invalid command code";
		}
		try
		{
			MgmtServlet.getManager().sendApplicationCommand(
					state.getInstance(), option.getCode());
			return null;
		}
		catch (Exception e)
		{
			return e.toString();
		}
	}

	/**
	 * Returns the first option whose code matches, or null when there is no description, no option
	 * list or no match.
	 */
	private AppDesc.Option getOptionDescriptor(int code)
	{
		if (desc == null)
		{
			return null;
		}
		Vector options = desc.getOptions();
		if (options == null)
		{
			return null;
		}
		for (int i = 0; i < options.size(); i++)
		{
			AppDesc.Option option = (AppDesc.Option) options.elementAt(i);
			if (option.getCode() == code)
			{
				return option;
			}
		}
		return null;
	}

	public AppInstance getInstance()
	{
		return this.inst;
	}

	public AppState getState()
	{
		return this.state;
	}

	public AppDesc getDesc()
	{
		return this.desc;
	}

	public int getNumChilds()
	{
		return this.children.size();
	}

	public InstanceBean getChild(int i)
	{
		return (InstanceBean) this.children.elementAt(i);
	}

	public InstanceBean getChild(String instance)
	{
		for (int i = 0; i < children.size(); i++)
		{
			InstanceBean bean = (InstanceBean) children.elementAt(i);
			// Matches on the child's state instance name, since children have no AppInstance.
			if (bean.getState().getInstance().equals(instance))
			{
				return bean;
			}
		}
		return null;
	}

	void setStartable()
	{
		this.startable = true;
	}

	public boolean isStartable()
	{
		return this.startable;
	}

	public boolean isAutostart()
	{
		return this.autostart;
	}

	public int getDepth()
	{
		return this.depth;
	}
	private Vector downloadFileVector = new Vector();

	public Vector getDownloadFileVector()
	{
		return downloadFileVector;
	}

	public void setDownloadFileVector(Vector downloadFileVector)
	{
		this.downloadFileVector = downloadFileVector;
	}
	private boolean appStateIsStart = false;

	public boolean isAppStateIsStart()
	{
		return appStateIsStart;
	}

	public void setAppStateIsStart(boolean appStateIsStart)
	{
		this.appStateIsStart = appStateIsStart;
	}
	private DLAppState dlAppState = null;

	public DLAppState getDlAppState()
	{
		return dlAppState;
	}

	public void setDlAppState(DLAppState dlAppState)
	{
		this.dlAppState = dlAppState;
	}

}
