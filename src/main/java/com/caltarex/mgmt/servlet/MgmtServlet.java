package com.caltarex.mgmt.servlet;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.bos.HostState;
import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.mgmt.bos.RightsUser;
import com.caltarex.mgmt.manager.Manager;
import com.caltarex.mgmt.manager.ManagerException;
import com.caltarex.mgmt.manager.ManagerInterface;
import com.caltarex.mgmt.servlet.ajax.handlers.IAjaxHandler;
import com.caltarex.mgmt.servlet.alarms.AlarmList;
import com.caltarex.mgmt.servlet.properties.PropBean;

import java.beans.Beans;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet instantiates the manager which is then handed over to the
 * plugins, and instantiates plugins.
 */
public class MgmtServlet extends HttpServlet implements ManagerInterface
{
	/** The label of the main tab */
	public static final String MAIN_LABEL = "Application Control";

	/** The servlet context */
	private static ServletContext context;
	/** The servlet config */
	private static ServletConfig config;
	/** The manager which handles all monitoring */
	private static Manager manager;
	/** The list of tabs associated with this instance */
	public static TabList tabList;
	/** The list of authorized operations associated with this instance */
	public static OperationList operationList;

	/**
	 * The list of plugins, which actually hosts PluginInterface objects - ie:
	 * plugin handlers, and not plugin infos
	 */
	private static Vector plugins;

	/**
	 * Duration of the idle timer. This represents the amount of time a client's
	 * session can remain idle before it gets invalidated.
	 */
	private static int idleTimer;

	private static SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd' 'HH:mm:ss");

	private final String ajaxHandlerPackage = "com.caltarex.mgmt.servlet.ajax.handlers.";


	/**
	 * Initialize servlet
	 * 
	 * @param config
	 *            the configuration
	 * @exception ServletException
	 *                if failure
	 */
	public void init (ServletConfig config) throws ServletException
	{
		MgmtServlet.config = config;
		context = config.getServletContext();
                logEvent("Gateway management servlet initialization");

		Set pluginList = null;
		try
		{
			manager = new Manager(this);
			manager.start();
			manager.waitInit();
			pluginList = manager.getPluginList();
		}
		catch (Exception e)
		{
			manager = null;
			logEvent("Unable to start the manager (" + e + ")");
			throw new ServletException("Unable to start the manager (" + e + ")");
		}

		plugins = new Vector();
		tabList = new TabList();
		operationList = new OperationList();

		Iterator it = pluginList.iterator();
		while (it.hasNext())
		{
			Plugin p = (Plugin) it.next();
			if (!p.getType().equals("HTML"))
				continue;

			PluginInterface pi = null;
			try
			{
				logEvent("Instantiating plugin class (" + p.getHandlerClass() + ")");
				pi = (PluginInterface) Beans.instantiate(getClass().getClassLoader(), p.getHandlerClass());
			}
			catch (Exception e)
			{
				logEvent("Unable to instantiate plugin class (" + p.getHandlerClass() + "):" + e);
				destroy();
				throw new ServletException("Unable to instantiate plugin class (" + p.getHandlerClass() + ")");
			}

			try
			{
				pi.initPlugin(p);
			}
			catch (ServletException e)
			{
				logEvent("Unable to initialize plugin class (" + p.getHandlerClass() + "):" + e);
				destroy();
				throw e;
			}

			plugins.addElement(pi);
			tabList
					.add(pi.getLabel(), pi.getOnTab(), pi.getOffTab(), pi.getUrl(), pi.getHidden());
			operationList.add(pi.getOperationList(pi.getLabel())); 
			logEvent("o.getOperationList()o.getOperationList()o.getOperationList()"+pi.getOperationList(pi.getLabel()));
			
		}

		// The public property value is in minutes, so we translate it
		// in milliseconds (setMaxInactiveInterval itself takes seconds)
		idleTimer = 0;
		try
		{
			idleTimer = Integer.parseInt((String) manager.getPublicPropertyValue("System Configuration",
					"watcher.IdleTimer").getValue());
			idleTimer *= 60 * 1000;
			logEvent("idleTimer is " + idleTimer + " ms");
		}
		catch (Exception e)
		{
			logEvent("Unable to retrieve idle timer property value");
			destroy();
			throw new ServletException("Unable to retrieve idle timer property value");
		}
	}

	/**
	 * destroy servlet
	 */
	public void destroy ()
	{
		for (int i = 0; i < plugins.size(); i++)
		{
			PluginInterface pi = (PluginInterface) plugins.elementAt(i);
			logEvent("Destroy: Removing plugin " + pi.getClass().getName());
			pi.destroyPlugin();
		}
		if (manager != null)
		{
			logEvent("Destroy: Stopping manager threads");
			manager.stopNow();
		}
		logEvent("Destroy: Servlet destroyed");
	}

	/**
	 * Process an HTTP POST request
	 * 
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are producing
	 * 
	 * @exception IOException
	 *                if an I/O error occurs
	 * @exception ServletException
	 *                if servlet error occurs
	 */
	public void doPost (HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		doGet(request, response);
	}

	/**
	 * Process an HTTP GET request
	 * 
	 * @param request
	 *            The servlet request we are processing
	 * @param response
	 *            The servlet response we are producing
	 * 
	 * @exception IOException
	 *                if an I/O error occurs
	 * @exception ServletException
	 *                if servlet error occurs
	 * 
	 * 
	 *  Handle AJAX communications. Pass this request to the relevant handler
	 * 
	 */
	public void doGet (HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		String ajaxActionClassName = request.getParameter("ajaxaction");
		logEvent("ajaxActionClassName: "+ajaxActionClassName);
		
		// Process AJAX communications
		if(ajaxActionClassName != null && !ajaxActionClassName.equalsIgnoreCase("")){
			
			String ajaxResponse = "";
			
			Class ajaxActionClass = null;
			IAjaxHandler iAjaxHandler;
			try {
				ajaxActionClass = Class.forName(ajaxHandlerPackage+ajaxActionClassName);
				try {
					iAjaxHandler = ((IAjaxHandler) ajaxActionClass.newInstance());
					ajaxResponse = iAjaxHandler.Process(request, response);
				} catch (InstantiationException e) {
					e.printStackTrace();
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			//return the ajaxAresponse to client					
			response.setContentType("text/xml");
			response.setHeader("Cache-Control", "no-cache");
			logEvent("ajaxAresponse: "+ajaxResponse);
			response.getWriter().write((ajaxResponse == null) ? "" : ajaxResponse);
		}
		// Process other HTTP GET communications (typically, non AJAX communication)
		else{
			
			
			synchronized (this)
			{
				/*
				 * If authentication is required, it has been handled by the
				 * server - tomcat, and the user has been authenticated.
				 */
	
				manager.setUserId(request.getRemoteUser() + "@" + request.getRemoteHost() + "/"
						+ request.getRemoteAddr());
	
				/*
				 * In order to have other applications on the Web server working
				 * at the same time we have to use session tracking (JSESSIONID)to
				 * be able to store variables in internal buffers, and retrieve
				 * them when next invoked.
				 */
	
				HttpSession session = request.getSession();
				String language = (String)session.getAttribute("language"); 
				if(language == null){
					Cookie[] cookies = request.getCookies();
					if(cookies != null){
						for(int i = 0;i < cookies.length;i++){
							if(cookies[i].getName().equals("language")){
								language = cookies[i].getValue();
								session.setAttribute("language",language);
								break;
							}
						}
					}
				}
				
				session.setMaxInactiveInterval(idleTimer / 1000);
		
				/* we should get the rights of the current user */
				FastCache dbHandle = getManager().getDbHandle();
				Set operations=new HashSet();
		
				/* fill the operations array with rights */
				operations = RightsUser.listOperation(request.getRemoteUser(), dbHandle);
		
				ResponseBean pageBean = null;
		
				logEvent("create tab list for language: " + language);
				TabList tempTabList = getTableListByLang(tabList, language, true);
				// This is the end of initialization
		
				/*
				 * Go through the list of plugins to select one handler that will
				 * handle the request. The handler is searched and set by the
				 * acceptClientRequest method, and handled by the
				 * processClientRequest method.
				 */
				int isGeneric = 0;
				String nextPage = null;
				RightsOperation currentOperation = null;
				for (int i = 0; i < plugins.size(); i++)
				{
					PluginInterface pi = (PluginInterface) plugins.elementAt(i);
					
					currentOperation = pi.acceptClientRequest(config, session, request);			
					
					if (currentOperation != null)
					{
						/* we have an operation to check */
						String strOperation = currentOperation.getName();				
						if (strOperation.equals("alarm.list"))
						{
							/* attach the tool tip switch server to the request */
							try {
								request.setAttribute("proxysup.almsrv.chinesizeSwitch",
										(String) manager.getPublicPropertyValue("SNMP Agent",
												"proxysup.almsrv.chinesizeSwitch").getValue());
							} catch (ManagerException e) {
								e.printStackTrace();
							}
						}
						if (!operations.contains(strOperation))
						{
							logEvent("current operation is not in operations list2 "+currentOperation.getName());
							logEvent("current operation is not  in operations list "+ currentOperation.getNextPage());
							logEvent("current operation is not  in operations list "+ pi.toString());
							logEvent("current operation is not  in operations list "+ pi.getLabel());
		
							currentOperation.setNextPage("/jsp/root/norights.jsp");
							break;
						}
						/* here we check if we are from generic plug-in */
						if (pi.toString().indexOf("Generic") > 0)
						{
							isGeneric = 1;
							logEvent("current operation is in operations list ,   "+currentOperation.getName());							
							break;
						}					
						else
						{
							if ((pageBean = pi.processClientRequest(config, session, request)) != null)
							{
									logEvent("current operation is in operations list ,NOT GenericPlugin"+ pi.toString());
									tempTabList.select(PropBean.getString(pi.getLabel(), language, "Plug_In", pi.getLabel()));
									break;							
							}
							else 	{
								logEvent("current operation is in operations list "+ currentOperation.getName());
								logEvent("current operation is in operations list "+ currentOperation.getNextPage());
								logEvent("current operation is in operations list ");
								logEvent("current operation is in operations list "+ pi.getLabel());									
							}							
						}							
					}
				}
		    	
				request.setAttribute("tabBean", tempTabList);
		
				if (pageBean != null)
				{
					request.setAttribute("pageBean", pageBean);
					nextPage = pageBean.getPageFile();
				}
				else if (currentOperation != null)
				{
					request.setAttribute("pageBean", currentOperation);
					nextPage = currentOperation.getPageFile();
				}
				else
				{
					/* Ask to display selected page ... or load empty by default */
					nextPage = request.getRequestURI().endsWith("tabframe") ? "/jsp/root/tabframe.jsp"
							: "/jsp/root/index.jsp";
				}
		
				/*
				 * The context depends on who served the page: tomcat directly or a
				 * plugin
				 */
				if (isGeneric == 0)
				{
					context.getRequestDispatcher(nextPage).forward(request, response);
				}			
				else{
					/* here we have a plugin , so we have to forward a new request to the target application */
					ServletContext context = null;
					if ("operationlog.view".equals(currentOperation.getName()))
						context = MgmtServlet.context.getContext("/operationlog");
					if ("authentication.view".equals(currentOperation.getName()))
						context = MgmtServlet.context.getContext("/authProxyAdmin");
					if ("mmsview.view".equals(currentOperation.getName()))
						context = MgmtServlet.context.getContext("/useradmin");
					if (context == null)	throw new ServletException("Cannot retrieve context for "+currentOperation.getName());
					logEvent("current context is:     "+context.getServletContextName());
		
					context.getRequestDispatcher(nextPage).forward(request, response);
				}
			}
		}
	}

	/**
	 * Retrieve the Manager object associated with this application.
	 * 
	 * <p>
	 * Plugins - part of the client layer - must access this object in order to
	 * retrieve data to display on client screens.
	 * </p>
	 * 
	 * @return the Manager object associated with this application.
	 */
	public static Manager getManager ()
	{
		return manager;
	}

	/**
	 * Log a message. This just display the message on the Web server console.
	 * 
	 * @param text -
	 *            The text to log
	 */
	public static void logEvent (String text)
	{
		String stamp;
		synchronized (df)
		{
			stamp = df.format(new Date());
		}
		context.log(stamp + ": " + text);
	}

	/**
	 * Retrieve an ErrorBean object for a given error text. The ErrorPlugin uses
	 * the ErrorBean object to display error messages on client pages
	 * 
	 * @param id -
	 *            The id of the error
	 * @param text -
	 *            The text of the error
	 * 
	 * @return an ErrorBean object
	 */
	public static ErrorBean getErrorBean (String id, String text)
	{
		return new ErrorBean(id, text);
	}

	/**
	 * Get the address of the database for this application. The dbase
	 * connection is used to retrieve monitoring informations and display them
	 * on client pages.
	 * 
	 * @return the address of the database
	 */
	public static String getDbaseAddress ()
	{
		return "localhost";
	}

	/**
	 * Get the port of the database for this application. The dbase
	 * connection is used to retrieve monitoring informations and display them
	 * on client pages.
	 * 
	 * @return the port of the database
	 */
	public static int getDbasePort ()
	{
		return 2000;
	}

	// ManagerInterface methods

	/**
	 * Called whenever the Manager object loses its connection with the database
	 */
	public void databaseFailure ()
	{
		logEvent("Database has gone down. Monitoring not available");
		AlarmList.addAlarm(new Alarm(null, null, null, 4, 1,
				"Database has gone down. No monitoring possible"));
	}

	/**
	 * Called whenever a new known host is added to our list
	 * 
	 * @param host
	 *            The added host
	 */
	public void knownHostAdded (String host)
	{
	}

	/**
	 * Called whenever a known host is removed from our list
	 * 
	 * @param host
	 *            The host being removed
	 */
	public void knownHostRemoved (String host)
	{
		AlarmList.addAlarm(new Alarm(host, null, null, 4, 3,
				"Known host removed"));
	}

	/**
	 * Called whenever a host is added to our list of active/monitored hosts
	 * 
	 * @param hi
	 *            The HostState object
	 */
	public void activeHostAdded (HostState hi)
	{
	}

	/**
	 * Called whenever an active host is removed from our list
	 * 
	 * @param hi
	 *            The HostState object of the removed host
	 */
	public void activeHostRemoved (HostState hi)
	{
		AlarmList.addAlarm(new Alarm(hi.getHost(), null, null, 4, 8,
				"Host monitoring stopped"));
	}

	/**
	 * Called whenever a new Application Instance is created
	 * 
	 * @param ia
	 *            The AppInstance object
	 */
	public void instanceCreated (AppInstance ia, boolean flag)
	{
		if (flag)
			AlarmList.addAlarm(new Alarm(ia.getHost(), ia.getName(), ia.getInstance(),
					3, 9, "Instance created"));
	}

	/**
	 * Called whenever an Application Instance is updated
	 * 
	 * @param ia
	 *            The updated AppInstance object
	 */
	public void instanceUpdated (AppInstance ia)
	{
	}

	/**
	 * Called whenever an Application Instance is destroyed
	 * 
	 * @param ia
	 *            The destroyed AppInstance object
	 */
	public void instanceDestroyed (AppInstance ia)
	{
		AlarmList.addAlarm(new Alarm(ia.getHost(), ia.getName(), ia.getInstance(),
				4, 10, "Instance destroyed"));
	}

	/**
	 * Called whenever an active Application is added to our list
	 * 
	 * @param ai
	 *            The AppState object
	 */
	public void activeApplicationAdded (AppState ai)
	{
		AlarmList.addAlarm(new Alarm(ai.getHost(), ai.getName(), ai.getInstance(), 3,
				19, "Instance is up"));
	}

	/**
	 * Called whenever an active Application is updated in our list
	 * 
	 * @param ai
	 *            The updated AppState object
	 */
	public void activeApplicationUpdated (AppState ai)
	{
	}

	/**
	 * Called whenever an active Application is removed from our list
	 * 
	 * @param ai
	 *            The removed AppState object
	 */
	public void activeApplicationRemoved (AppState ai)
	{
		AlarmList.addAlarm(new Alarm(ai.getHost(), ai.getName(), ai.getInstance(), 4,
				21, "Instance went down"));
	}

	/**
	 * Called whenever an Alarm is received from the database
	 * 
	 * @param alarm
	 *            The received Alarm object
	 */
	public void alarmReceived (Alarm alarm)
	{
		AlarmList.addAlarm(alarm);
	}

	/* va ranger les tabs dans des langues différents */
	private static Hashtable tabListByLang = new Hashtable();

	// va générer une table pour une langue donné
	public static TabList getTableListByLang (TabList tlist, String typeLang, boolean skipHidden)
	{

		TabList tempTabList = null;
		if (typeLang != null)
		{
			tempTabList = (TabList) tabListByLang.get(typeLang);
		}
		else
		{
			// si on n a pas de langue ?
			tempTabList = tlist;
		}

		if (tempTabList != null)
		{
			return tempTabList;
		}
		tempTabList = new TabList();
		for (int i = 0; i < tlist.getTabCount(); i++)
		{
			if ((!skipHidden) || (skipHidden && !tlist.getHidden(i)))
			{
				tempTabList.add(PropBean.getString(tlist.getLabel(i), typeLang, "Plug_In", tlist
						.getLabel(i)), tlist.getOnImage(i), tlist.getOffImage(i), tlist.getUrl(i), tlist
						.getHidden(i));
			}
		}

		return tempTabList;
	}

}
