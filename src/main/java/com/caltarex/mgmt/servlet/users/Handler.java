/*
 * Plugs the users page into the management servlet and runs each request against a per-session
 * filtered view of a shared live user list. initPlugin must run first, since it builds the full
 * list and starts the thread that fills it; destroyPlugin stops that thread. acceptClientRequest
 * names the right a request code needs. processClientRequest then changes sort, paging or filter,
 * or runs a user command. It stores the session view and returns it as the page bean.
 */
package com.caltarex.mgmt.servlet.users;

import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.RightsOperation;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.servlet.ErrorBean;
import com.caltarex.mgmt.servlet.MgmtServlet;
import com.caltarex.mgmt.servlet.PageRefresh;
import com.caltarex.mgmt.servlet.PluginInterface;
import com.caltarex.mgmt.servlet.ResponseBean;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Handler for the users management plugin.
 */
public class Handler
    implements PluginInterface
{
  /**
   * Session attribute under which each session's filtered UserList is kept, so sort order, page
   * offset and query survive between requests.
   */
  public static final String SESION_LIST_KEY = "sessionUserList";
  
  public Handler()
  {
    super();
  }
  
  public String getLabel()
  {
    return Codes.LABEL;
  }
  
  public String getOnTab()
  {
    return Codes.ON_TAB;
  }
  
  public String getOffTab()
  {
    return Codes.OFF_TAB;
  }
  
  public String getUrl()
  {
    return Codes.CLIENT_URL;
  }
  
  
  public void initPlugin(Plugin plugin)
      throws ServletException
  {
    try
    {
      // Every session view reads this full list through its allList reference. Any failure,
      // including creating the listener's cache handle inside start, becomes a ServletException.
      userList = new UserList();
      userList.start();
    }
    catch(Exception e)
    {
      throw new ServletException("Unable to get database handle");
    }
  }
  
  public void destroyPlugin()
  {
    if (userList!=null) userList.stopListener();
  }

  private UserList userList = null;
  
  public ResponseBean processClientRequest(ServletConfig pagecontext, HttpSession session, HttpServletRequest request)
  {
    Request req = (Request)request.getAttribute("usersRequest");

    if (req==null) return null;
    
    int mode = req.getCode();
    
    // A code of -1 is handled as USER_LIST, so the page is only redisplayed.
    if (mode==-1) mode = Codes.USER_LIST;
    
    UserList sessionList = (UserList)session.getAttribute(SESION_LIST_KEY);
    
    if (sessionList==null)
    {
      // On the first request of a session, that request's query type and value become the filter;
      // after that only LIST_OFFSET changes them.
      sessionList = new UserList(userList, req.getQueryType(), req.getQueryValue());
    }
    
    // Process request
    switch (mode)
    {
      case Codes.TYPE:
      case Codes.CLID:
      case Codes.IP:
      case Codes.WTLS:
      case Codes.LOCATION:
      case Codes.INFO:
      case Codes.DATE:
      	MgmtServlet.logEvent("Changing sort order");
        // The request code equals the sort key, so it is passed straight through; choosing the
        // current order again keeps the page offset.
        sessionList.setSortOrder(mode);
        break;
        
      case Codes.LIST_PREV:
        sessionList.updateOffset(false);
        break;
      
      case Codes.LIST_NEXT:
        sessionList.updateOffset(true);
        break;
        
      case Codes.LIST_FIRST:
        sessionList.updateOffset(0);
        break;
      
      case Codes.LIST_LAST:
        // Jump to the end: updateOffset turns MAX_VALUE into a large offset that getStats clamps
        // to the last full page.
        sessionList.updateOffset(Integer.MAX_VALUE);
        break;
        
      case Codes.LIST_OFFSET:
        sessionList.updateOffset(req.getOffset());
        sessionList.setQueryType(req.getQueryType());
        sessionList.setQueryValue(req.getQueryValue());
        break;
        
      case Codes.USER_COMMAND:
        // Locate user and call command
        String usr = req.getType()+" user, location = "+req.getLocation()+", info = "+req.getInfo();
        MgmtServlet.logEvent("User command ("+req.getCommand()+") for "+usr);
        // This searches the shared full list, not the filtered session view, so a command reaches
        // a user even when the current filter hides it. Type, location and info must match
        // exactly.
        SysUser user = this.userList.findUser(req.getType(), req.getLocation(), req.getInfo());
        if (user==null)
        {
          MgmtServlet.logEvent(usr+" is not active anymore");
          return new ErrorBean(Codes.CLIENT_URL,  usr+" is not active anymore");
        }
        user.getUserInterface().execute(user,req.getCommand());
        break;
       
      case Codes.USER_LIST:
        MgmtServlet.logEvent("User list display request");
      	break;
      
      default:
      	MgmtServlet.logEvent("Unknown command code received: "+mode);
      	break;
    }
    
    
    // Registers a page refresh on REFRESH_URL for this session after every handled request,
    // unknown codes included.
    PageRefresh.setRefresh(session,1,5,Codes.REFRESH_URL);
     
    session.setAttribute(SESION_LIST_KEY,sessionList);
    return sessionList;
  }
  
  public RightsOperation acceptClientRequest(ServletConfig pagecontext, HttpSession session, HttpServletRequest request)
  {
    Request req = (Request)request.getAttribute("usersRequest");
    if (req==null) return null;
    RightsOperation op = new RightsOperation();
    
    int mode = req.getCode();
    if (mode==-1) mode = Codes.USER_LIST;
    
    // Process request
    switch (mode)
    {
      
      case Codes.USER_LIST:
      case Codes.TYPE:
      case Codes.CLID:
      case Codes.IP:
      case Codes.WTLS:
      case Codes.LOCATION:
      case Codes.INFO:
      case Codes.DATE:
      case Codes.LIST_PREV:
      case Codes.LIST_NEXT:
      case Codes.LIST_FIRST:
      case Codes.LIST_LAST:
      case Codes.LIST_OFFSET:
        op.setName("user.list");
        break;
        
      // Only USER_COMMAND, which acts on a live user, asks for user.command; every other code,
      // including unknown ones in the default branch, needs user.list.
      case Codes.USER_COMMAND:
        op.setName("user.command");
        break;
       
      default:
        op.setName("user.list");
        break;
    }

    return op;
  }
  
  public String getOperationList(String prodId)
  {
    // Comma-separated names matching the two operations acceptClientRequest can return.
    return "user.list,user.command";
  }
  
  public boolean getHidden()
  {
    return false;
  }
  

}
