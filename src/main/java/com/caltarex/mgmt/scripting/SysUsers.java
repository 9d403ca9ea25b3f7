/*
 * Command-line tool that mirrors the list of connected users from a FastCache listener and lets an
 * operator list, look up, disconnect or watch those users. main starts a background thread whose
 * run loop keeps the shared userList Vector up to date from cache events. main polls the
 * initialized flag until the end-of-content marker arrives, then calls processCommand once (when
 * arguments are given) or repeatedly. processCommand maps a command name to a private static
 * no-argument method by reflection. Each command reads its parameter from the next argument or
 * from stdin, works on userList under its lock, and aborts through error, which prints a message
 * and throws.
 */
package com.caltarex.mgmt.scripting;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.bos.SysUserInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

/**
 * Cli tool intended to display connected watcher users
 */
public class SysUsers extends Thread {
  
  // Modes of operation:
  // - with command line arguments, a single command is run, then System.exit is called
  // - without arguments, commands are requested interactively until exit
  private static Class myClass;
  private static String [] arguments;
  private static int argIndex = 0;
  private static BufferedReader reader;
  private static Vector userList = new Vector();
  /**
   * Volatile because main polls it without holding the userList lock while the listener thread
   * sets it.
   */
  private static volatile boolean initialized = false;
  /**
   * Written by snoop and read by run, both while holding the userList lock, which makes the change
   * visible to the listener thread.
   */
  private static boolean snooping = false;
  
  /**
   * Entry point for the SysUsers class
   */
  public static void main (String[] args) {
    arguments = args;
    // Keeps the later arguments.length check and nextArg working when main is called with null.
    if (arguments == null)
      arguments = new String[0];
    reader = new BufferedReader(new InputStreamReader(System.in));

    SysUsers u = new SysUsers();
    myClass = u.getClass();
    // The listener thread must be running before the wait below, since only it can set
    // initialized.
    u.start();
    
    // Wait for the cache content to be fully retrieved
    while (! initialized)  {
      try {Thread.sleep(200);} catch (Exception ignore) {}
    }
    
    // Start an interactive session.
    // In command line mode, only one command is processed before exiting
    
    while (true) {
      // Swallows the exception thrown by error and any failure inside a command, so the
      // interactive loop keeps prompting.
      try {processCommand();} catch (Exception ignore) {}
      if (arguments.length == 0)
        continue;
      System.exit(0);
    }
  }
  
  
  SysUsers() {
  }
  
  
  //
  // Connects to the listener cache to receive events about changes of the connected users list
  //
  
  public void run() {
    try {
      FastCache listener = new FastCache();
      FastCache.Entry event;
      listener.setListenCriteria (27, 103, null);
      listener.activateListener();
      while (true) {
        event = listener.getEvent();
        // Each event is applied while holding the lock, so commands iterating userList never see a
        // half-applied change.
        synchronized (userList) {
          // This table id marks the end of the initial cache content
          if (event.getTableId() == 4096) {
            initialized = true;
            // The marker event is not turned into a SysUser and does not touch the list.
            continue;
          }
          SysUser user = new SysUser (event.getKey(), event.getValue());
          switch (event.getEvent()) {
            case 2:
              if (snooping)
                displayUser ("Updated ", user);
              // Removing before adding keeps at most one entry equal to the user; the updated
              // entry moves to the end of the list.
              removeUser (user); // but re-add it
              userList.add (user);
              break;
              
            case 4:
              if (snooping)
                displayUser ("Removed ", user);
              removeUser (user);
              break;
              
            default:
              if (snooping)
                displayUser ("Added ", user);
              // Any other event code also replaces an existing equal entry, so a repeated add does
              // not create a duplicate.
              removeUser(user);
              userList.add (user);
              break;
          }
        }
      }
    } catch (FastCacheException fe) {
      System.out.println ("Unable to retrieve user list (" + fe + ")");

    } catch (Throwable e) {
      System.out.println ("Unexpected exception while retrieving user list");
      e.printStackTrace();
    }
    // Reached only when the listener fails; this ends the whole tool, including the command loop
    // in main.
    System.exit(1);
  }

  /**
   * Removes only the first entry that SysUser.equals matches; callers hold the userList lock while
   * calling it.
   */
  private void removeUser (SysUser user) {
    Iterator users = userList.iterator();
    while (users.hasNext()) {
      if (((SysUser)users.next()).equals(user)) {
        users.remove();
        return;
      }
    }
  }
  
  //
  // About the command line session / interpreter
  //
  
  // Command line session: provide a list of available commands, then requests commands from the user
  // (originates with SysUsers.main)
  // Command interpretation and execution: determines the action to invoke, possibly triggers it
  
  // Commands related
  
  private static final String [] cmds =    new String [] {"listActiveUsers",           "getByIp",                       "getByClid",                   "killByIp",                            "killByClid", "snoop",      "exit"};
  /**
   * cmdHelp is matched to cmds by index, and each cmds entry must be the exact name of a
   * no-argument method here because processCommand looks it up by reflection.
   */
  private static final String [] cmdHelp = new String [] {"List all users currently connected to the system", "Lookup users connected through a specific IP address", "Lookup users connected through a specific CLID",  "Disconnect all users connected through a specific IP address", "Disconnect all users connected through a specific CLID", "Monitor user connects and disconnects in real time", "Exit the scripting tool"};
  
  // Command line session
  
  private static void processCommand() throws Exception {
    String cmd;
    argIndex = 0;
    
    // nextArg returns null when no argument is left, which is always the case in interactive mode,
    // so the menu is shown and a command is read from stdin.
    if ((cmd = nextArg()) == null) {
      System.out.println ("\nAvailable commands:");
      showList (cmds, cmdHelp);
      cmd = getUserInput ("Command");
    }
    
    if (cmd.equals(""))
      return;
    
    Method meth = null;
    for (int index = 0; index < cmds.length; index ++) {
      if (cmd.equals(cmds[index])) {
        try {
          // A null parameter-type array selects the no-argument method; getDeclaredMethod also
          // finds the private command methods.
          meth = myClass.getDeclaredMethod (cmd, null);
        } catch (Exception e) {
          e.printStackTrace();
          error ("Method retrieval error");
        }
        break;
      }
    }
    // error throws, so the invoke below is never reached with a null method.
    if (meth == null)
      error ("Unknown command (" + cmd + ")");
    
    try {
      System.out.println();
      // The commands are static, so the receiver is null. An exception thrown inside a command
      // arrives wrapped in InvocationTargetException, is not caught here, and ends up ignored in
      // main after error has printed its message.
      meth.invoke (null, null);
      System.out.println();    } 
    
    catch (IllegalAccessException iae) {
      error ("Method invocation error");
    } catch (IllegalArgumentException iae) {
      error ("Method invocation error");
    } catch (NullPointerException npe) {
      error ("Method invocation error");
    } catch (ExceptionInInitializerError eiie) {
      error ("Method invocation error");
    }
    return;
  }
  
  // Command implementation
  
  private static void listActiveUsers() throws Exception {
    synchronized (userList) {
      // With an empty list this aborts the command; in the lookup and kill commands it therefore
      // aborts before any prompt is shown.
      if (userList.size() == 0)
        error ("No users connected at this time");   
      
      Iterator users = userList.iterator();
      while (users.hasNext())
        displayUser((SysUser)users.next());
    }
  }
  
  private static void getByIp () throws Exception {
    String ip = nextArg();
    if (ip == null) {
      listActiveUsers();
      ip = getUserInput ("IP address of the user to look-up");
    }
    // getByName accepts literal addresses and also host names it can resolve; the match below is
    // still an exact string comparison with getIpAddress.
    try {InetAddress.getByName (ip);} catch (Exception e) {
      error ("Specified IP address (" + ip + ") is not a valid IP address");
    }
    boolean found = false;
    synchronized (userList) {
      Iterator users = userList.iterator();
      while (users.hasNext()) {
        SysUser user = (SysUser)users.next();
        // The loop does not stop at the first match, so every user on that address is shown.
        if (user.getIpAddress().equals(ip)) {
          displayUser ("Matching ", user);
          found = true;
        }
      }
    }
    if (! found)
      error ("No user with Ip address '" + ip + "' connected at this time");
  }
  
  private static void getByClid () throws Exception {
    String clid = nextArg();
    if (clid == null) {
      listActiveUsers();
      clid = getUserInput ("CLID of the user to look-up");
    }
    boolean found = false;
    synchronized (userList) {
      Iterator users = userList.iterator();
      while (users.hasNext()) {
        SysUser user = (SysUser)users.next();
        if (user.getClid().equals(clid)) {
          displayUser ("Matching ", user);
          found = true;
        }
      }
    }
    if (! found)
      error ("No user with CLID '" + clid + "' connected at this time");
  }

  
  private static void killByIp () throws Exception {
    String ip = nextArg();
    if (ip == null) {
      listActiveUsers();
      ip = getUserInput ("IP address of the user to disconnect");
    }
    try {InetAddress.getByName (ip);} catch (Exception e) {
      error ("Specified IP address (" + ip + ") is not a valid IP address");
    }
    boolean found = false;
    synchronized (userList) {
      Iterator users = userList.iterator();
      while (users.hasNext()) {
        SysUser user = (SysUser)users.next();
        if (user.getIpAddress().equals(ip)) {
          displayUser ("Disconnecting ", user);
          // Every matching user is disconnected in turn while the lock is held, so the list cannot
          // change during the loop.
          user.getUserInterface().execute (user, 0);
          found = true;
        }
      }
    }
    if (! found)
      error ("No user with Ip address '" + ip + "' connected at this time");
  }
  
  private static void killByClid () throws Exception {
    String clid = nextArg();
    if (clid == null) {
      listActiveUsers();
      clid = getUserInput ("CLID of the user to disconnect");
    }
    boolean found = false;
    synchronized (userList) {
      Iterator users = userList.iterator();
      while (users.hasNext()) {
        SysUser user = (SysUser)users.next();
        if (user.getClid().equals(clid)) {
          displayUser ("Disconnecting ", user);
          user.getUserInterface().execute (user, 0);
          found = true;
        }
      }
    }
    if (! found)
      error ("No user with CLID '" + clid + "' connected at this time");
  }
  

  private static void snoop() throws Exception {
    // Start displaying user events
    synchronized (userList) {
      // In command-line mode this command never returns, so the tool runs until it is stopped or
      // the listener fails.
      snooping = true;
    }
    // Wait forever, one hour at a time
    while (true) {
      // Only keeps the command alive; the events themselves are printed by the listener thread in
      // run.
      try {Thread.sleep (1000 * 3600);}
      catch (Exception e) {}
    }
  }
  
  private static void exit() {
    System.exit(0);
  }
  
  
  // Utility methods
  
  private static void displayUser (SysUser user) {
    displayUser ("", user);
  }
  
  private static void displayUser (String message, SysUser user) {
    SysUserInterface uif = user.getUserInterface();
    System.out.println (message + "user:");
    // An empty CLID is printed as "Unknown".
    System.out.println ("    CLID:             " + (user.getClid().equals("") ? "Unknown" : user.getClid()));
    System.out.println ("    IP Address:       " + user.getIpAddress());
    System.out.println ("    Secured session:  " + user.isSecured());
    System.out.println ("    Connected since:  " + user.getDateString());
    System.out.println ("    User type:        " + uif.getType());
    System.out.println ("    User Location:    " + uif.getLocation());
    System.out.println ("    User Information: " + uif.getInfo());
  }
  
  private static String nextArg() {
    try {
      // Reading past the end throws ArrayIndexOutOfBoundsException, which becomes null; an empty
      // arguments array always gives null.
      return arguments[argIndex ++].trim();
    } catch (Exception e) {
      return null;
    }
  }
  
  // Prints the message to the user, then aborts the current command
  private static void error (String message) throws Exception {
    System.out.println(message);
    // The bare exception unwinds the current command up to the catch in main.
    throw new Exception();
  }
  
  private static String getUserInput (String what) {
    String result = null;
    System.out.print ("\n" + what + ": ");
    try {
      // readLine returns null at end of input, so trim throws and the tool exits with status 1.
      result = reader.readLine().trim();
    } catch (Exception e) {
      System.out.println ("Unable to read user input");
      System.exit(1);
    }
    System.out.println ();
    return result;
  }
  
  // Formats and outputs a 2 columns list
  private static void showList (String [] options, String [] descs) {
    
    // Find the longest string, then format strings to the same length
    int nameLen = 0;
    for (int i = 0; i < options.length; i ++) {
      nameLen = Math.max (nameLen, options[i].length());
    }
    // The extra column leaves at least one space before the colon: the longest name,
    // "listActiveUsers" (15 chars), gives 16, and "exit" is padded with 12 spaces.
    nameLen ++;
    
    // Display the 'options + descriptions' list
    for (int i = 0; i < options.length; i ++) {
      String option = options[i];
      // An empty option prints a blank separator line instead of a row.
      if (option.equals("")) {
        System.out.println ();
      } else {
        for (int fillNeeded = option.length(); fillNeeded < nameLen; fillNeeded ++)
          option += " ";
        System.out.println ("   " + option + 
                            ": " + descs[i]);
      }
    }
  }
}
