/*
 * A console tool that connects to the management Manager and acts as its ManagerInterface
 * listener. main starts the Manager and waits for it to initialize. Then processCommand takes a
 * command from the first argument or from stdin, matches it against cmds and uses reflection to
 * call the private static no-argument method of the same name. With no arguments it loops and
 * prompts each time; with one it runs once and exits. listLogLevels gathers every instance on
 * every known host, reads log property names per application from a CSV file and prints each
 * current value. Manager callbacks become alarm lines only while snooping is set.
 */
package com.caltarex.mgmt.scripting;

import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.bos.HostState;
import com.caltarex.mgmt.bos.PropDesc;
import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.manager.Manager;
import com.caltarex.mgmt.manager.ManagerException;
import com.caltarex.mgmt.manager.ManagerInterface;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class LogManager implements ManagerInterface {

  /**
   * The class whose declared methods back the command names. main sets it before any command is
   * looked up.
   */
  private static Class myClass;
  private static Manager manager;
  private static String[] arguments;
  /**
   * Cursor into arguments. processCommand resets it to 0 on every call, so each command starts
   * from the first argument.
   */
  private static int argIndex = 0;
  private static BufferedReader reader;
  private static boolean snooping = false;

  public static void main(String[] arguments) {
    LogManager.arguments = arguments;
    // A null array becomes empty, so nextArg returns null and the loop in main stays interactive.
    if (arguments == null)
      LogManager.arguments = new String[0];
    reader = new BufferedReader(new InputStreamReader(System.in));

    LogManager manager = new LogManager();
    myClass = manager.getClass();
    try {
      // This instance is handed to the Manager as the listener for host, instance and alarm
      // callbacks.
      LogManager.manager = new Manager(manager);
      LogManager.manager.setUserId(System.getProperty("user.id") + "@" + InetAddress.getLocalHost().toString());
      LogManager.manager.start();
      // If start or waitInit throws, the error is printed and the tool exits with status 1 before
      // any command runs.
      LogManager.manager.waitInit();
    } catch (Exception e) {
      e.printStackTrace();
      System.out.println("Unable to start manager (" + e + ")");
      System.exit(1);
    }

    // interactive mode loops; a command given as argument runs once
    do {
      try {
        processCommand();
      } catch (InvocationTargetException e) {
        // Wraps whatever the command method threw, and ManagerException gets its own wording. Any
        // other exception, including the plain one from error(), is ignored here because error()
        // has already printed its message.
        if (e.getTargetException() instanceof ManagerException)
          System.out.println("Unable to process request: " + e.getTargetException());
        else
          System.out.println("Command failed: " + e.getTargetException());
      } catch (Exception e) {
      }
    } while (LogManager.arguments.length == 0);
    // After a single command given as an argument, the exit status is 0 whether or not the command
    // succeeded.
    System.exit(0);
  }

  /**
   * Returns the next trimmed argument, or null once past the end because the index exception is
   * caught. With {"exit"}, the first call gives "exit" and the second gives null.
   */
  private static String nextArg() {
    try {
      return arguments[argIndex++].trim();
    } catch (Exception e) {
      return null;
    }
  }

  private static void processCommand() throws Exception {
    Method method = null;
    Object object = null;

    argIndex = 0;

    String command;
    // With no argument, print the command menu and prompt the user.
    if ((command = nextArg()) == null) {
      System.out.println("\nAvailable commands:");
      showList(cmds, cmdHelp);
      command = getUserInput("Command");
    }
    // An empty reply returns quietly, so the "" separator in cmds is never looked up, and in
    // interactive mode the menu is shown again.
    if (command.equals("")) {
      return;
    }

    // Only names listed in cmds are looked up, so helpers such as error or showList cannot be run
    // by typing their names.
    for (int i = 0; i < cmds.length; i++) {
      if (command.equals(cmds[i])) {
        try {
          // A null parameter list finds the no-argument method. invoke below gets a null target
          // because every command method is static.
          method = myClass.getDeclaredMethod(command, null);
        } catch (Exception e) {
          e.printStackTrace();
          error("Method retrieval error");
        }
        break;
      }
    }
    // error() always throws, so invoke is never reached with a null method.
    if (method == null) {
      error("Unknown command (" + command + ")");
    }
    try {
      System.out.println();
      method.invoke(object, null);
      System.out.println();
    } catch (IllegalAccessException
        | IllegalArgumentException
        | NullPointerException
        | ExceptionInInitializerError e) {
      error("Method invocation error");
    }
  }

  // Output

  private static void error(String message) throws Exception {
    // Prints the message, then throws a plain Exception that unwinds back to main's loop.
    System.out.println(message);
    throw new Exception();
  }

  private static String getUserInput(String prompt) {
    String s = null;

    System.out.print("\n" + prompt + ": ");
    try {
      // readLine returns null at end of input, so trim throws and the tool exits with status 1,
      // the same as for a read error.
      s = reader.readLine().trim();
    } catch (Exception e) {
      System.out.println("Unable to read user input");
      System.exit(1);
    }
    System.out.println();
    return s;
  }

  private static void showList(String[] cmds, String[] cmdHelp) {
    // Pads each name to the longest length plus one so the colons line up. With "listLogLevels"
    // (13 characters) the width is 14, so "exit" gets 10 spaces. An empty entry prints a blank
    // line.
    int len = 0;
    for (int i = 0; i < cmds.length; i++)
      len = Math.max(len, cmds[i].length());
    len++;
    for (int i = 0; i < cmds.length; i++) {
      String s = cmds[i];
      if (s.equals("")) {
        System.out.println();
      } else {
        for (int j = s.length(); j < len; j++)
          s += " ";
        System.out.println("   " + s + ": " + cmdHelp[i]);
      }
    }
  }

  /**
   * Parallel to cmdHelp, index for index. Each non-empty entry must name a private static
   * no-argument method of this class.
   */
  private static final String cmds[] = {
      "listLogLevels",
      "",
      "exit"
  };

  private static final String cmdHelp[] = {
      "List the log levels of all deployed applications.",
      "",
      "Exit the scripting tool"
  };

  // list the log levels of all applications

  private static void listLogLevels() throws Exception {
    
    // first build a list of instances
    TreeSet instanceList = new TreeSet();
    Iterator it;
    Iterator it2;
    Set al;
    
    // get the list of all known hosts
    Set hostNames = manager.getKnownHosts();
    // Stops early through error(), so nothing is printed when no hosts are known.
    if (hostNames.size() == 0) {
      error("No hosts are currently known");
    }

    // get the list of all instances on each host
    it = hostNames.iterator();
    while (it.hasNext()) {
      // The TreeSet drops duplicates and sorts the instances, so AppInstance values must be
      // mutually comparable.
      al = (Set) manager.getInstances((String) it.next());
      it2 = al.iterator();
      while (it2.hasNext()) {
        instanceList.add((AppInstance)it2.next());
      }
    }
    
    // get the set of log property names for each type of application
    Hashtable hashtable = new Hashtable();
    
    BufferedReader reader = null;
    
    try {
      // The path is relative to the working directory. A missing file ends the tool with status 1.
      reader = new BufferedReader( new FileReader("resource/gwutils/com/caltarex/mgmt/scripting/LogProperties.csv"));
    } catch (FileNotFoundException fnfe) {
      System.out.println("Error: Could not find 'LogProperties.csv'.");
      System.exit(1);
    }
    
    try {
      LogLevelBean logLevelBean = null;
      String applicationName = null;
      String visibility = null;
      String line = null;
      StringTokenizer tokenizer = null;
      ArrayList propertyList = null;

      // skip the first line
      reader.readLine();
      
      // The header line has already been skipped. A row whose first field is not exactly " "
      // starts a new application: name, visibility, first property. A row starting with " " skips
      // its second field and adds its third. So "sip,public,a" then " ,x,b" gives sip -> [a, b].
      // StringTokenizer skips empty fields, so continuation rows need that literal space.
      while ( (line = reader.readLine() ) != null) {
        tokenizer = new StringTokenizer(line, ",");
        String nameOfProperty = tokenizer.nextToken();
        // check if we are looking at a line describing an application
        if (!" ".equals(nameOfProperty)) {
          if (propertyList != null) {
            logLevelBean.setProperties(propertyList);
            hashtable.put(applicationName, logLevelBean);
          }
          applicationName = nameOfProperty;
          visibility = tokenizer.nextToken().trim();
          logLevelBean = new LogLevelBean(applicationName, visibility);
          // start a new property list
          propertyList = new ArrayList();
          propertyList.add(tokenizer.nextToken().trim());
        } else {
          tokenizer.nextToken();
          propertyList.add(tokenizer.nextToken().trim());
        }
      }
      logLevelBean.setProperties(propertyList);
      hashtable.put(applicationName, logLevelBean);
      reader.close();
    } catch (IOException ioe) {
      System.out.println("An error occurred while reading 'LogProperties.csv'.");
      System.exit(1);
    } finally {
      try {
        reader.close();
      } catch (IOException e) {
      }
    }
    
    // get the log levels of each of the instances and print them out
    AppInstance instance;
    String instanceName;
    String propertyValue;
    String propertyValueTitle;
    String propertyName;
    PropDesc propertyDesc;
    PropValue propValue;
    LogLevelBean logLevelBean;
    
    it = instanceList.iterator();
    while (it.hasNext()) {
      instance = (AppInstance) it.next();
      instanceName = instance.getName();
      // Beans are keyed by application name, so instances whose name has no CSV entry are skipped
      // without output.
      logLevelBean = (LogLevelBean) hashtable.get(instanceName);
      if (logLevelBean == null) {
        continue;
      }
      ArrayList properties = logLevelBean.getProperties();
      System.out.println(instance.getInstance() + " (" + instanceName + ")");
      it2 = properties.iterator();
      while (it2.hasNext()) {
        propertyName = (String)it2.next();
        propertyDesc = null;
        // A visibility of "public", in any case, uses the public lookups. Anything else uses the
        // private ones, where the value lookup also takes the instance.
        if (logLevelBean.getVisibility().equalsIgnoreCase("public")) {
          propertyDesc = manager.getPublicProperty(instanceName, propertyName);
        } else {
          propertyDesc = manager.getPrivateProperty(instanceName, propertyName);
        }        
        propertyValueTitle = propertyDesc.getTitle();
        propValue = null;
        if (logLevelBean.getVisibility().equalsIgnoreCase("public")) {
          propValue = manager.getPublicPropertyValue(instanceName, propertyName);
        } else {
          propValue = manager.getPrivatePropertyValue(instanceName, instance.getInstance(), propertyName);
        }
        propertyValue = String.valueOf(propValue.getValue());
        System.out.println("    " + propertyName + " (" + propertyValueTitle + ") = " + propertyValue);
        // Prints a blank line after each instance's last property to separate the blocks.
        if (!it2.hasNext()) {
          System.out.println("");
        }
      }
    }
  }

  // =================== Calls executed when exiting the tool ===================
  private static void exit() {
    System.exit(0);
  }
  
  /* 
   * =================== Alarms received by tool ===================
   */
  public void databaseFailure() {
    // Shows the alarm (only while snooping), then ends the tool with status 1.
    displayAlarm(new Alarm(null, null, null, 4, 1, "Database has gone down. No monitoring possible"));
    System.exit(1);
  }

  public void knownHostAdded(String host) {
    displayAlarm(new Alarm(host, null, null, 4, 2, "Host is in the list of known host"));
  }

  public void knownHostRemoved(String host) {
    displayAlarm(new Alarm(host, null, null, 4, 3, "Host removed from the list of known host"));
  }

  public void activeHostAdded(HostState host) {
    displayAlarm(new Alarm(host.getHost(), null, null, 4, 4, "Host monitoring active"));
  }

  public void activeHostRemoved(HostState host) {
    displayAlarm(new Alarm(host.getHost(), null, null, 4, 8, "Host monitoring stopped"));
  }

  public void instanceCreated(AppInstance instance, boolean fullReporting) {
    // fullReporting only changes the wording, "created" versus "known". The type and code stay the
    // same.
    if (fullReporting) {
      displayAlarm(new Alarm(instance.getHost(), instance.getName(), instance.getInstance(), 3, 9, "Instance created"));
    } else {
      displayAlarm(new Alarm(instance.getHost(), instance.getName(), instance.getInstance(), 3, 9, "Instance is known"));
    }
  }

  /**
   * Updates to instances and to active applications print nothing.
   */
  public void instanceUpdated(AppInstance instance) {
  }

  public void instanceDestroyed(AppInstance instance) {
    displayAlarm(new Alarm(instance.getHost(), instance.getName(), instance.getInstance(), 4, 10, "Instance destroyed"));
  }

  public void activeApplicationAdded(AppState state) {
    displayAlarm(new Alarm(state.getHost(), state.getName(), state.getInstance(), 3, 19, "is up"));
  }

  public void activeApplicationUpdated(AppState state) {
  }

  public void activeApplicationRemoved(AppState state) {
    displayAlarm(new Alarm(state.getHost(), state.getName(), state.getInstance(), 4, 21, "went down"));
  }

  public void alarmReceived(Alarm alarm) {
    displayAlarm(alarm);
  }

  private void displayAlarm(Alarm alarm) {
    // Alarms with no host are labelled "Core".
    if (snooping)
      System.out.println((alarm.getHost() == null ? "Core" : alarm.getHost()) + ": " + alarm);
  }

}
