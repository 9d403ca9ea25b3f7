/*
 * Runs a console that drives a Manager to administer hosts, application instances, upgrades,
 * autostart lists and module or instance properties, either once from command-line arguments or in
 * an interactive loop. main starts the Manager with this object as its event listener. It then
 * calls processCommand, which reads a command name, finds the parameterless static method of that
 * name by reflection and invokes it. Each command method takes its parameters through nextArg from
 * the shared arguments array or from stdin lines already waiting, and otherwise lists choices and
 * prompts through getUserInput. Failures go through error, which prints and throws so the main
 * loop drops the command, and Manager events are printed only after snoop sets the static snooping
 * flag.
 */
package com.caltarex.mgmt.scripting;

import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppDesc;
import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.bos.Autostart;
import com.caltarex.mgmt.bos.HostState;
import com.caltarex.mgmt.bos.PropDesc;
import com.caltarex.mgmt.bos.TableValue;
import com.caltarex.mgmt.manager.Manager;
import com.caltarex.mgmt.manager.ManagerException;
import com.caltarex.mgmt.manager.ManagerInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Implements ManagerInterface so the Manager created in main can deliver host, instance and
 * application events to this object; every command is a static method working on the static fields
 * below.
 */
public class Manage
  implements ManagerInterface
{
  /**
   * Class searched by processCommand for command methods by name; set in main before the first
   * command runs.
   */
  private static Class myClass;
  /**
   * The single Manager used by every command; created, started and initialised in main before any
   * command runs.
   */
  private static Manager manager;
  /**
   * Command names in menu order; each non-empty entry must equal the name of a parameterless
   * static method of this class, because processCommand finds it by reflection, and each empty
   * entry only prints a blank separator line in the menu.
   */
  private static final String[] cmds = {
    "listKnownHosts",
    "addKnownHost",
    "removeKnownHost",
    "listActiveHosts",
    "startHostMonitoring",
    "stopHostMonitoring",
    "restartHostMonitoring",
    "",
    "listUpgrades",
    "upgradeAllApps",
    "upgradeApp",
    "upgradeAppOnHost",
    "",
    "listKnownApplications",
    "listInstances",
    "deployInstance",
    "updateInstance",
    "destroyInstance",
    "generateCloneInstancesCommand",
    "",
    "listAutostartInst",
    "addAutostartInst",
    "delAutostartInst",
    "flushAutostartInst",
    "isAutostartInst",
    "",
    "listActiveInstances",
    "instanceInformation",
    "startInstance",
    "autoStartInstance",
    "stopInstance",
    "restartInstance",
    "instanceCommand",
    "",
    "listModules",
    "listModuleProperties",
    "getModuleProperty",
    "updateModuleProperty",
    "listInstanceProperties",
    "getInstanceProperty",
    "updateInstanceProperty",
    "defaultInstanceProperties",
    "doneWithProperties",
    "",
    "snoop",
    "",
    "exit"
  };
  /**
   * Help texts aligned by index with cmds, separators included, so adding or moving a command
   * needs the same change here or showList pairs names with the wrong help.
   */
  private static final String[] cmdHelp = {
        "List all hosts known to the system",
        "Add a host to the list of all hosts known to the system",
        "Remove a host from the list of all hosts known to the system",
        "List all hosts which are currently active (monitored)",
        "Start monitoring of a host",
        "Stop monitoring of a host",
        "Stop and restart monitoring of a host",
        "",
        "List all applications which need to be upgraded",
        "Upgrade all applications on all hosts",
        "Upgrade a specific application on all hosts",
        "Upgrade a specific application on a specific host",
        "",
        "List all known applications which can be deployed",
        "List all instances deployed on all hosts",
        "Deploy a new application instance on a host",
        "Rename an application instance or move it to another host",
        "Destroy a specific application instance",
        "Generate clone instances command",
        "",
        "List all autostart instances",
        "Add an autostart instance on a specific host",
        "Remove an autostart instance from a specific host",
        "Remove all autostart instances on a specific host",
        "Check if an application instance is using autostart",
        "",
        "List active application instances",
        "Show current information about an active application instance",
        "Start an inactive application instance",
        "Start an inactive application instance in autostart mode",
        "Stop an active application instance",
        "Stop and restart an active application instance",
        "Send an application command to an application instance",
        "",
        "List all modules which have global properties",
        "List the public properties of a given module",
        "Retrieve a public property value",
        "Update a public property value",
        "List the private properties of a given instance",
        "Retrieve a private property value",
        "Update a private property value",
        "Use current instance properties as default properties",
        "Notify the system that property changes are completed",
        "",
        "Show management events in real time",
        "",
        "Exit the scripting tool"
  };
  /**
   * Command-line arguments; when non-empty the tool runs the single command they name, when empty
   * it loops interactively.
   */
  private static String[] arguments;
  /**
   * Index of the next unread entry of arguments; processCommand resets it so arguments[0] is
   * always read as the command name and the command's parameters follow.
   */
  private static int argIndex = 0;
  /**
   * Reader on stdin shared by nextArg and getUserInput, so piped lines are consumed in order by
   * both.
   */
  private static BufferedReader reader;

  /**
   * Startup order matters: the Manager must be started and waitInit must return before the first
   * command queries it, and any failure there ends the process with status 1.
   */
  public static void main(String[] args)
  {
    arguments = args;
    if (arguments == null)
      arguments = new String[0];
    reader = new BufferedReader(new InputStreamReader(System.in));
    // This instance serves only as the listener handed to the Manager; all commands stay static.
    Manage manage = new Manage();
    myClass = manage.getClass();
    try
    {
      manager = new Manager(manage);
      // The user id joins the user.id system property, '@' and the local InetAddress text, which
      // holds both host name and address.
      manager.setUserId(System.getProperty("user.id") + "@" +
          InetAddress.getLocalHost().toString());
      manager.start();
      manager.waitInit();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      System.out.println("Unable to start manager (" + ex + ")");
      System.exit(1);
    }
    // With command-line arguments the body runs once and the process exits after that command;
    // without them it keeps reading commands until exit, snoop or a failed read ends it.
    do
    {
      try
      {
        processCommand();
      }
      catch (InvocationTargetException ite)
      {
        // Only ManagerException failures are reported here; failures raised through error have
        // already printed their message, and every other exception is dropped so the loop goes on.
        if (ite.getTargetException() instanceof ManagerException)
          System.out.println("Unable to process request: " + ite.getTargetException());
      }
      catch (Exception e) { }
    }
    while (arguments.length == 0);
    System.exit(0);
  }
  
  // Takes the next command line argument, or a line already waiting on stdin
  private static String nextArg() {
    try {
      if (argIndex < arguments.length) {
        return arguments[argIndex++].trim();
      }
      // ready is checked so an interactive user is never blocked here; only input already buffered
      // or piped counts as an argument, which lets a script such as the output of
      // generateCloneInstancesCommand supply every parameter without prompts.
      if (reader.ready()) {
        return reader.readLine().trim();
      }
    }
    catch (Exception e) {
      return null;
    }
    // Null tells the caller to list its choices and prompt through getUserInput instead.
    return null;
  }

  /**
   * Reads one command and runs it; with no argument and no waiting stdin line, the whole menu is
   * shown and the user is prompted for a name.
   */
  private static void processCommand()
    throws Exception
  {
    Method method = null;
    argIndex = 0;
    String command;
    if ((command = nextArg()) == null) {
      System.out.println("\nAvailable commands:");
      showList(cmds, cmdHelp);
      command = getUserInput("Command");
    }
    // A blank command does nothing; this covers the blank line after each block of a generated
    // script, and keeps the empty separator entries of cmds from being looked up.
    if (command.equals(""))
      return;
    for (int i = 0; i < cmds.length; i++)
    {
      if (!command.equals(cmds[i]))
        continue;
      try
      {
        // A null parameter-type list selects the overload with no parameters, so helpers such as
        // listInstances(String) or startInstance(boolean) are never chosen here.
        method = myClass.getDeclaredMethod(command, null);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        error("Method retrieval error");
      }
      break;
    }
    // Also reached for any name not in cmds, so helpers such as listInactiveHosts cannot be run as
    // commands even though they exist.
    if (method == null) {
      error("Unknown command (" + command + ")");
    }
    try
    {
      System.out.println();
      // Static methods need no target object; an exception thrown by the command arrives wrapped
      // in InvocationTargetException and is handled in main, while the catches below cover
      // reflection failures only.
      method.invoke(null, null);
      System.out.println();
    }
    catch (java.lang.IllegalAccessException iae)
    {
      error("Method invocation error");
    }
    catch (java.lang.IllegalArgumentException iae)
    {
      error("Method invocation error");
    }
    catch (NullPointerException npe)
    {
      error("Method invocation error");
    }
    catch (ExceptionInInitializerError eiie)
    {
      error("Method invocation error");
    }
  }

  /**
   * Prints every known host with its current activity. An empty set ends the command through
   * error, which also aborts any command that called this listing before its prompt.
   */
  private static void listKnownHosts()
    throws Exception
  {
    Set hosts = manager.getKnownHosts();
    if (hosts.size() == 0) {
      error("No hosts are currently known");
    }
    System.out.println("Known hosts:");
    for (Iterator i = hosts.iterator(); i.hasNext(); ) {
      String host = (String)i.next();
      System.out.println("   " + host + " (" + (
        manager.isHostActive(host) ? "active" : "inactive") + ")");
    }
  }

  private static void addKnownHost()
    throws Exception
  {
    String host = null;
    // The host comes from the next argument or from a prompt; no listing is shown because the host
    // is new.
    if ((host = nextArg()) == null)
      host = getUserInput("Name of the host to add");
    manager.addKnownHost(host);
    System.out.println("Host " + host + " added to the list of known hosts");
  }

  private static void removeKnownHost()
    throws Exception
  {
    String host = null;
    // Only inactive hosts are listed as candidates; when none are inactive, error aborts before
    // the prompt appears.
    if ((host = nextArg()) == null) {
      listInactiveHosts();
      host = getUserInput("Name of the host to remove");
    }
    manager.removeKnownHost(host);
    System.out.println("Host " + host + " removed from the list of known hosts");
  }

  private static void listActiveHosts()
    throws Exception
  {
    Set hosts = manager.getActiveHosts();
    if (hosts.size() == 0) {
      error("No hosts are currently active");
    }
    System.out.println("Active hosts:");
    for (Iterator i = hosts.iterator(); i.hasNext(); ) {
      String host = (String)i.next();
      System.out.println("   " + host);
    }
  }

  /**
   * Not in cmds, so it is used only as the candidate listing for removeKnownHost and
   * monitorControl.
   */
  private static void listInactiveHosts()
    throws Exception
  {
    Set hosts = manager.getInactiveHosts();
    if (hosts.size() == 0) {
      error("No hosts are currently inactive");
    }
    System.out.println("Inactive hosts:");
    for (Iterator i = hosts.iterator(); i.hasNext(); ) {
      String host = (String)i.next();
      System.out.println("   " + host);
    }
  }

  private static void startHostMonitoring()
    throws Exception
  {
    monitorControl(false, true);
  }

  private static void stopHostMonitoring()
    throws Exception
  {
    monitorControl(true, false);
  }

  private static void restartHostMonitoring()
    throws Exception
  {
    monitorControl(true, true);
  }

  /**
   * Both flags are passed through to Manager.monitorControl: start uses (false, true), stop (true,
   * false) and restart (true, true). When prompting, a pure start lists inactive hosts and any
   * call that stops lists active hosts.
   */
  private static void monitorControl(boolean stop, boolean start)
    throws Exception
  {
    String host = null;
    if ((host = nextArg()) == null) {
      if (!stop)
        listInactiveHosts();
      else {
        listActiveHosts();
      }
      host = getUserInput("Host name");
    }
    manager.monitorControl(host, stop, start);
    System.out.println("Command successfully completed for host " + host);
  }

  /**
   * Prints each application needing an upgrade, followed on the same line by the hosts where it is
   * needed, which takes one getUpgradeHosts call per application.
   */
  private static void listUpgrades()
    throws Exception
  {
    Set toUpgrade = manager.getUpgradeList();
    if (toUpgrade.size() == 0) {
      error("No upgrade needed at this point");
    }
    System.out.println("Applications requiring an upgrade:");
    for (Iterator i = toUpgrade.iterator(); i.hasNext(); ) {
      String app = (String)i.next();
      System.out.print("   '" + app + "' needs an upgrade on: ");
      Set hosts = manager.getUpgradeHosts(app);
      for (Iterator j = hosts.iterator(); j.hasNext(); ) {
        String host = (String)j.next();
        System.out.print(host + " ");
      }
      System.out.println();
    }
  }

  private static void upgradeAllApps()
    throws Exception
  {
    // Checked first so an empty upgrade list gives a message instead of a trigger call.
    if (manager.getUpgradeList().size() == 0) {
      error("No upgrade needed at this point");
    }
    manager.triggerUpgrade();
    System.out.println("Upgrade requested for all applications requiring it");
  }

  private static void upgradeApp()
    throws Exception {
    String app = null;
    if ((app = nextArg()) == null) {
      listUpgrades();
      app = getUserInput("Name of the application to upgrade");
    }
    // The host set is fetched before triggering so it can be checked for emptiness and printed
    // afterwards as the hosts affected.
    Set hosts = manager.getUpgradeHosts(app);
    if (hosts.size() == 0) {
      error("Application '" + app + "' does not need an upgrade");
    }
    manager.triggerUpgrade(app);
    System.out.print("Upgrade triggered for application '" + app + 
      "' on host(s) ");
    for (Iterator i = hosts.iterator(); i.hasNext(); ) {
      String host = (String)i.next();
      System.out.print(host + " ");
    }
    System.out.println();
  }

  /**
   * Takes the application, then the host; the host prompt lists only hosts where the application
   * needs an upgrade, but the given host goes to triggerUpgrade as entered.
   */
  private static void upgradeAppOnHost()
    throws Exception
  {
    String app = null;
    if ((app = nextArg()) == null) {
      listUpgrades();
      app = getUserInput("Name of the application to upgrade");
    }
    Set hosts = manager.getUpgradeHosts(app);
    if (hosts.size() == 0) {
      error("Application '" + app + "' does not need an upgrade");
    }
    String host = null;
    if ((host = nextArg()) == null) {
      System.out.println("Application '" + app + "' needs an upgrade on:");
      for (Iterator i = hosts.iterator(); i.hasNext(); ) {
        String h = (String)i.next();
        System.out.println("   " + h);
      }
      host = getUserInput("Name of the host on which to upgrade '" + app + "'");
    }
    manager.triggerUpgrade(app, host);
    // Printed without a newline; processCommand adds the closing blank line.
    System.out.print("Upgrade triggered for application '" + app + "' on " + host);
  }

  private static void listKnownApplications()
    throws Exception
  {
    Set applications = manager.getApplications();
    if (applications.size() == 0) {
      error("No known applications available for deployment");
    }
    System.out.println("Known applications:");
    for (Iterator i = applications.iterator(); i.hasNext(); ) {
      AppDesc app = (AppDesc)i.next();
      System.out.println("   " + app.getName());
    }
  }

  /**
   * Lists the instances of every known host. A host whose listing fails, including one with no
   * instances, is skipped, and the command ends with an exception only when every host failed.
   */
  private static void listInstances()
    throws Exception
  {
    Set hosts = manager.getKnownHosts();
    if (hosts.size() == 0) {
      error("No hosts are currently known");
    }
    boolean failed = true;

    for (Iterator i = hosts.iterator(); i.hasNext(); ) {
      String host = (String)i.next();
      try {
        listInstances(host);
        failed = false;
      }
      catch (Exception e) {
      }
    }
    // The bare exception is dropped by main; a command that used this as a listing before its
    // prompt is aborted with it.
    if (failed)
      throw new Exception();
  }

  /**
   * State value 2 is the only one for which the Manager is asked whether the instance is running;
   * any other state is printed as deploying.
   */
  private static void listInstances(String host)
    throws Exception
  {
    Set instances = manager.getInstances(host);
    if (instances.size() == 0) {
      error("No application instance deployed on " + host);
    }
    else {
      System.out.println("Instances deployed on " + host + ":");
      for (Iterator i = instances.iterator(); i.hasNext(); ) {
        AppInstance instance = (AppInstance)i.next();
        String state = null;
        if (instance.getState() == 2) {
          if (manager.isInstanceActive(instance.getInstance()))
            state = "running";
          else
            state = "stopped";
        }
        else {
          state = "deploying";
        }
        System.out.println("   " + instance.getInstance() + " (" + instance.getName() + ") - " + state);
      }
    }
  }

  /**
   * Reads host, application, instance name and start mode in that order, the same order
   * generateCloneInstancesCommand writes them.
   */
  private static void deployInstance() throws Exception
  {
    String host = null;
    String app = null;
    String instance = null;
    boolean useSudo = false;
    String sudoUseFlag = null;
    if ((host = nextArg()) == null) {
      listKnownHosts();
      host = getUserInput("Name of the host on which to create this instance");
    }
    if ((app = nextArg()) == null) {
      listKnownApplications();
      app = getUserInput("Name of the application to deploy");
    }
    if ((instance = nextArg()) == null) {
      instance = getUserInput("Name of this application instance");
    }
    if ((sudoUseFlag = nextArg()) == null) {
      sudoUseFlag = getUserInput("Start through sudo (sudo/normal)");
    }
    // The start mode is matched case-insensitively, so 'SUDO' or 'Normal' is accepted; anything
    // else aborts before the Manager is called.
    if (sudoUseFlag.equalsIgnoreCase("sudo"))
      useSudo = true;
    else if (sudoUseFlag.equalsIgnoreCase("normal"))
      useSudo = false;
    else {
      error("Invalid Sudo startup flag (sudo/normal)");
    }
    manager.createInstance(host, app, instance, useSudo);
    System.out.println("Instance '" + instance + "' of application '" + app + 
      "' created on " + host);
  }

  /**
   * Arguments arrive as instance, new name, new host, while Manager.updateInstance takes the host
   * before the name.
   */
  private static void updateInstance() throws Exception {
    String instance = null;
    String newName = null;
    String newHost = null;
    if ((instance = nextArg()) == null) {
      listInstances();
      instance = getUserInput("Name of the application instance to update");
    }
    if ((newName = nextArg()) == null) {
      newName = getUserInput("New name for this instance");
    }
    if ((newHost = nextArg()) == null) {
      listKnownHosts();
      newHost = getUserInput("New host on which to move this instance");
    }
    manager.updateInstance(instance, newHost, newName);
    System.out.println("Instance '" + instance + "' is now named '" + newName + 
      "' and is deployed on " + newHost);
  }

  /**
   * Takes one instance name, listing all instances when prompting.
   */
  private static void destroyInstance()
    throws Exception
  {
    String instance = null;
    if ((instance = nextArg()) == null) {
      listInstances();
      instance = getUserInput("Name of the application instance to destroy");
    }
    manager.destroyInstance(instance);
    System.out.println("Instance '" + instance + "' has been destroyed");
  }

  /**
   * Prints a script that recreates every current instance. Each instance gets a deployInstance
   * block with host, application, instance name and start mode on separate lines, plus an
   * addAutostartInst block when it uses autostart. Every block ends with a blank line, which
   * processCommand reads as an empty command and ignores. Piped back into this tool, each line is
   * already waiting, so nextArg takes it as an argument instead of prompting.
   */
  private static void generateCloneInstancesCommand() throws Exception {
    Set hosts = manager.getKnownHosts();
    for (Iterator i = hosts.iterator(); i.hasNext();) {
      String host = (String)i.next();
      Set instances = manager.getInstances(host);
      for (Iterator j = instances.iterator(); j.hasNext();) {
        AppInstance currentInstance = (AppInstance)j.next();
        String instance = currentInstance.getInstance();
        System.out.println("deployInstance");
        System.out.println(host);
        System.out.println(currentInstance.getName());
        System.out.println(instance);
        System.out.println(currentInstance.useSudo() ? "sudo" : "normal");
        System.out.println("");
        // The autostart block follows its deployInstance block, so on replay the instance is
        // created before it is added to an autostart list.
        if (manager.isAutostart(instance)) {
          System.out.println("addAutostartInst");
          System.out.println(instance);
          System.out.println("");
        }
      }
    }
    // Ends the script so the replaying tool exits instead of waiting for further commands.
    System.out.println("exit");
  }

  /**
   * Output is grouped by host; the application name of each entry comes from a separate
   * manager.getInstance lookup by instance name.
   */
  private static void listAutostartInst()
    throws Exception
  {
    Set autostarts = manager.getAutostartList();
    if (autostarts.size() == 0) {
      error("No autostart applications defined");
    }
    for (Iterator i = autostarts.iterator(); i.hasNext(); ) {
      Autostart as = (Autostart)i.next();
      Vector instances = as.getInstances();
      System.out.println("Autostart instances for host " + as.getHost() + ":");
      for (int j = 0; j < instances.size(); j++) {
        Autostart.AutoInstance ai = (Autostart.AutoInstance)instances.elementAt(j);
        AppInstance instance = manager.getInstance(ai.getInstName());
        System.out.println("   Instance '" + ai.getInstName() + "' of application '" + instance.getName() + "'");
      }
    }
  }

  /**
   * The host in the confirmation is read from the instance record after the Manager call.
   */
  private static void addAutostartInst()
    throws Exception
  {
    String instance = null;
    if ((instance = nextArg()) == null) {
      listInstances();
      instance = getUserInput("Application instance to add to autostart list");
    }
    manager.addAutostart(instance);
    System.out.println("Application instance '" + instance + "' added to autostart list on " + manager.getInstance(instance).getHost());
  }

  /**
   * When prompting, current autostart entries are listed instead of all instances.
   */
  private static void delAutostartInst()
    throws Exception
  {
    String instance = null;
    if ((instance = nextArg()) == null) {
      listAutostartInst();
      instance = getUserInput("Application instance to remove from autostart list");
    }
    manager.delAutostart(instance);
    System.out.println("Application instance '" + instance + "' removed from autostart list on " + manager.getInstance(instance).getHost());
  }

  /**
   * Takes a host rather than an instance and clears that host's whole autostart list.
   */
  private static void flushAutostartInst()
    throws Exception
  {
    String host = null;
    if ((host = nextArg()) == null) {
      listAutostartInst();
      host = getUserInput("Host for which to flush the autostart list");
    }
    manager.flushAutostart(host);
    System.out.println("All application instances removed from autostart list on " + host);
  }

  /**
   * Both branches report the instance's host through a separate getInstance lookup.
   */
  private static void isAutostartInst()
    throws Exception
  {
    String inst = null;
    if ((inst = nextArg()) == null) {
      listInstances();
      inst = getUserInput("Application instance to check for autostart");
    }
    if (manager.isAutostart(inst) == true)
      System.out.println("Application instance '" + inst + "' is using autostart mode on " + manager.getInstance(inst).getHost());
    else
      System.out.println("Application instance '" + inst + "' is not using autostart mode on " + manager.getInstance(inst).getHost());
  }

  /**
   * Unlike listInstances, a host with no active instance only prints a line, so this fails only
   * when no host is known.
   */
  private static void listActiveInstances()
    throws Exception
  {
    Set hosts = manager.getKnownHosts();
    if (hosts.size() == 0) {
      error("No hosts are currently defined");
    }
    for (Iterator i = hosts.iterator(); i.hasNext(); ) {
      String host = (String)i.next();
      listActiveInstances(host);
    }
  }

  /**
   * Prints a two-level tree. States with an empty parent are top-level entries, and for each of
   * them the whole set is scanned again for states whose parent equals its instance name, which
   * are indented beneath it. With n states this makes up to n times n comparisons, and a state
   * whose parent is itself a child is not printed.
   */
  private static void listActiveInstances(String host)
    throws Exception
  {
    Set instances = manager.getActiveInstances(host);
    if (instances.size() == 0) {
      System.out.println("No application instance active on " + host);
    }
    else
    {
      System.out.println("Active instances on " + host + ":");
      for (Iterator i = instances.iterator(); i.hasNext(); ) {
        AppState state = (AppState)i.next();
        if (!(state.getParent().equals(""))) continue;
        System.out.println("   " + state.getInstance() + " (" + state.getName() + ")");

        for (Iterator j = instances.iterator(); j.hasNext(); ) {
          AppState substate = (AppState)j.next();
          if (!(substate.getParent().equals(state.getInstance()))) continue;
          System.out.println("      " + substate.getInstance() + " (" + substate.getName() + ")");
        }
      }
    }
  }

  /**
   * Not a menu command; gives startInstance its candidates, taken only from active hosts.
   */
  private static void listStartableInstances()
    throws Exception
  {
    Set hosts = manager.getActiveHosts();
    if (hosts.size() == 0) {
      error("No hosts are currently active");
    }
    for (Iterator i = hosts.iterator(); i.hasNext(); ) {
      String host = (String)i.next();
      listStartableInstances(host);
    }
  }

  private static void listStartableInstances(String host)
    throws Exception
  {
    Set instances = manager.getStartableInstances(host);
    if (instances.size() == 0) {
      System.out.println("No application instance to start on " + host);
    }
    else {
      System.out.println("Startable instances on " + host + ":");
      for (Iterator i = instances.iterator(); i.hasNext(); ) {
        AppInstance instance = (AppInstance)i.next();
        System.out.println("   " + instance.getInstance() + " (" + instance.getName() + ")");
      }
    }
  }

  /**
   * Combines the live AppState of the instance with its application's AppDesc, whose counter names
   * are paired with the counter values by index.
   */
  private static void instanceInformation()
    throws Exception
  {
    String instance = null;
    if ((instance = nextArg()) == null) {
      listActiveInstances();
      instance = getUserInput("Application instance");
    }
    AppState state = manager.getInstanceState(instance);

    System.out.println("Instance '" + instance + "' of application '" + state.getName() + "' on " + state.getHost() + ":");

    System.out.println("   PID = " + state.getPid());
    // The upper 16 bits print before the dot and the lower 16 after it, so 0x00020003 prints as
    // 2.3.
    System.out.println("   Version = " + (state.getVersion() >> 16) + "." + (state.getVersion() & 0xFFFF));
    System.out.println("   Started since = " + state.getStartTimeString());

    int[] counters = state.getCounters();
    AppDesc app = manager.getApplication(state.getName());
    Vector counterNames = app.getCounters();
    // A length mismatch aborts instead of printing names against the wrong values.
    if (counters.length != counterNames.size()) {
      error("Discrepency in counters definitions and values");
    }
    for (int i = 0; i < counters.length; i++)
      System.out.println("   " + (String)counterNames.elementAt(i) + ": " + counters[i]);
  }

  private static void startInstance()
    throws Exception
  {
    startInstance(false);
  }

  private static void autoStartInstance()
    throws Exception
  {
    startInstance(true);
  }

  /**
   * The flag separates startInstance (false) from autoStartInstance (true) and goes straight to
   * Manager.startInstance; only startable instances on active hosts are listed when prompting.
   */
  private static void startInstance(boolean autoStart)
    throws Exception
  {
    String instance = null;
    if ((instance = nextArg()) == null) {
      listStartableInstances();
      instance = getUserInput("Name of the application instance to start");
    }
    manager.startInstance(instance, autoStart);
    System.out.println("Startup requested for instance '" + instance + "'");
  }

  private static void stopInstance()
    throws Exception
  {
    stopInstance(false);
  }

  private static void restartInstance()
    throws Exception
  {
    stopInstance(true);
  }

  /**
   * restartInstance reuses this with bRestart set, which selects the wording and makes
   * Manager.stopInstance restart the instance.
   */
  private static void stopInstance(boolean bRestart)
    throws Exception
  {
    String verb = bRestart ? "restart" : "shutdown";
    String instance = null;
    if ((instance = nextArg()) == null) {
      listActiveInstances();
      instance = getUserInput("Name of the application instance to " + verb);
    }
    manager.stopInstance(instance, bRestart);
    System.out.println("Instance " + verb + " requested for '" + instance + "'");
  }

  /**
   * Resolves the instance to its application description so that a command label given by the user
   * can be turned into the numeric code sent to the instance.
   */
  private static void instanceCommand()
    throws Exception
  {
    String instance = null;
    if ((instance = nextArg()) == null) {
      listActiveInstances();
      instance = getUserInput("Application instance");
    }
    AppState state = manager.getInstanceState(instance);
    AppDesc app = manager.getApplication(state.getName());

    String cmd = null;
    if ((cmd = nextArg()) == null) {
      listApplicationCommands(app);
      cmd = getUserInput("Application command to send");
    }
    // Labels are compared exactly, case included.
    int code = getApplicationCommand(app, cmd);
    manager.sendApplicationCommand(instance, code);
    System.out.println("Command " + cmd + " has been sent to instance '" + 
      instance + "'");
  }

  /**
   * Shows each option's label with its warning text; an application without options aborts the
   * command.
   */
  private static void listApplicationCommands(AppDesc app)
    throws Exception
  {
    Vector options = app.getOptions();
    if (options.size() == 0) {
      error("No application commands for " + app.getName());
    }
    System.out.println("Application commands for '" + app.getName() + "':");
    for (int i = 0; i < options.size(); i++) {
      AppDesc.Option opt = (AppDesc.Option)options.elementAt(i);
      System.out.println("   " + opt.getLabel() + " : " + opt.getWarning());
    }
  }

  /**
   * Returns the code of the first option whose label equals cmd; error always throws, so the final
   * return is never reached.
   */
  private static int getApplicationCommand(AppDesc app, String cmd)
    throws Exception
  {
    Vector options = app.getOptions();
    for (int i = 0; i < options.size(); i++) {
      AppDesc.Option opt = (AppDesc.Option)options.elementAt(i);
      if (opt.getLabel().equals(cmd)) {
        return opt.getCode();
      }
    }
    error("Unknown command code for application '" + app.getName() + "'");
    return 0;
  }

  /**
   * Lists the modules the Manager reports as configurable; an empty set aborts the command.
   */
  private static void listModules()
    throws Exception
  {
    Set modules = manager.getConfigurableModules();
    if (modules.size() == 0) {
      error("No configurable modules");
    }
    System.out.println("Configurable modules:");
    for (Iterator i = modules.iterator(); i.hasNext(); ) {
      String module = (String)i.next();
      System.out.println("   " + module);
    }
  }

  /**
   * Takes a module name, listing all modules when prompting.
   */
  private static void listModuleProperties() throws Exception {
    String module = null;
    if ((module = nextArg()) == null) {
      listModules();
      module = getUserInput("Module name");
    }
    listModuleProperties(module);
  }

  /**
   * Properties of type 8 and 9 get only a placeholder and their values are not fetched; every
   * other value is printed through its string form, with one getPublicPropertyValue call per
   * property.
   */
  private static void listModuleProperties(String module) throws Exception {
    Set props = manager.getPublicProperties(module);
    if (props.size() == 0) {
      error("No public properties for module " + module);
    }
    System.out.println("Public properties for module " + module + ":");
    for (Iterator i = props.iterator(); i.hasNext(); ) {
      PropDesc pd = (PropDesc)i.next();
      if (pd.getType() == 8) {
        System.out.println("   " + pd.getName() + " (" + pd.getTitle() + ") = " + "Not shown: File data");
      } else if (pd.getType() == 9) {
        System.out.println("   " + pd.getName() + " (" + pd.getTitle() + ") = " + "Not shown: Table");
      } else {
        System.out.println("   " + pd.getName() + " (" + pd.getTitle() + ") = " + manager
          .getPublicPropertyValue(module, pd.getName()).getValue());
      }
    }
  }

  private static void getModuleProperty()
    throws Exception
  {
    String module = null;
    if ((module = nextArg()) == null) {
      listModules();
      module = getUserInput("Module name");
    }
    String property = null;
    if ((property = nextArg()) == null) {
      listModuleProperties(module);
      property = getUserInput("Property name");
    }
    String output = null;
    // The output file is prompted for only in interactive mode; in command-line mode a missing
    // third argument means stdout, and an empty answer to the prompt also means stdout.
    if (((output = nextArg()) == null) && 
      (arguments.length == 0)) {
      output = getUserInput("Output file (empty for stdout)");
      if (output.equals(""))
        output = null;
    }
    manager.getPublicProperty(module, property);
    String value = manager.getPublicPropertyValue(module, property).getValue().toString();
    if (output == null)
      System.out.println(value);
    else {
      // writeFileData adds a trailing newline when the value lacks one.
      writeFileData(output, value);
      System.out.println("Value of property " + property + " of module '" + 
        module + "' written to file " + output);
    }
  }

  private static void updateModuleProperty()
    throws Exception
  {
    String module = null;
    if ((module = nextArg()) == null) {
      listModules();
      module = getUserInput("Name of the module to configure");
    }
    String property = null;
    if ((property = nextArg()) == null) {
      listModuleProperties(module);
      property = getUserInput("Property name");
    }
    // The descriptor's type decides both the wording of the prompt and how the entered text is
    // turned into the stored value.
    PropDesc pd = manager.getPublicProperty(module, property);
    Object value = null;
    // For ordinary types the argument or answer is stored as the plain String entered.
    if ((value = nextArg()) == null) {
      if ((pd.getType() == 8) || 
        (pd.getType() == 9))
        value = getUserInput("Name of the file holding the property value");
      else
        value = getUserInput("New property value");
    }
    // Type 8 (file data) and type 9 (table) values are read from the given file
    if (pd.getType() == 8)
      value = readFileData((String)value);
    else if (pd.getType() == 9) {
      // The table is checked against the descriptor's column count and padded to its row count
      // while it is read.
      value = readTableData(pd, (String)value);
    }
    manager.updatePublicPropertyValue(module, property, value);
    System.out.println("Property '" + property + "' of module '" + module + 
      "' has been updated");
  }

  /**
   * Takes an instance name, listing all instances when prompting.
   */
  private static void listInstanceProperties()
    throws Exception {
    String instance = null;
    if ((instance = nextArg()) == null) {
      listInstances();
      instance = getUserInput("Instance name");
    }
    listInstanceProperties(instance);
  }

  /**
   * Private properties are looked up by application, so the instance name is first resolved to its
   * AppInstance, whose getName gives the application; each value is then read with both the
   * application and the instance name.
   */
  private static void listInstanceProperties(String name) throws Exception {
    AppInstance instance = manager.getInstance(name);
    Set props = manager.getPrivateProperties(instance.getName());
    if (props.size() == 0) {
      error("No private properties for instance " + name);
    }
    System.out.println("Private properties for instance " + name + ":");
    for (Iterator i = props.iterator(); i.hasNext(); ) {
      PropDesc pd = (PropDesc)i.next();
      if (pd.getType() == 8) {
        System.out.println("   " + pd.getName() + " (" + pd.getTitle() + ") = " + "Not shown: File data");
      } else if (pd.getType() == 9) {
        System.out.println("   " + pd.getName() + " (" + pd.getTitle() + ") = " + "Not shown: Table");
      } else {
        System.out.println("   " + pd.getName() + " (" + pd.getTitle() + ") = " + manager
          .getPrivatePropertyValue(instance.getName(), name, pd.getName()).getValue());
      }
    }
  }

  private static void getInstanceProperty()
    throws Exception {
    String instance = null;
    if ((instance = nextArg()) == null) {
      listInstances();
      instance = getUserInput("Instance name");
    }
    // inst.getName() is the application name that scopes the property, while the entered instance
    // name selects whose value is read.
    AppInstance inst = manager.getInstance(instance);
    String property = null;
    if ((property = nextArg()) == null) {
      listInstanceProperties(instance);
      property = getUserInput("Property name");
    }
    String output = null;
    if (((output = nextArg()) == null) && 
      (arguments.length == 0)) {
      output = getUserInput("Output file (empty for stdout)");
      if (output.equals(""))
        output = null;
    }
    manager.getPrivateProperty(inst.getName(), property);
    String value = manager.getPrivatePropertyValue(inst.getName(), instance, property).getValue().toString();
    if (output == null)
      System.out.println(value);
    else {
      writeFileData(output, value);
      System.out.println("Value of property " + property + " of instance " + instance + " written to file " + output);
    }
  }

  private static void updateInstanceProperty()
    throws Exception {
    String instance = null;
    if ((instance = nextArg()) == null) {
      listInstances();
      instance = getUserInput("Instance name");
    }
    AppInstance inst = manager.getInstance(instance);
    String property = null;
    if ((property = nextArg()) == null) {
      listInstanceProperties(instance);
      property = getUserInput("Property name");
    }
    // Unlike the public variant, the value is stored under pd.getName(), the descriptor's name,
    // rather than the text entered as the property.
    PropDesc pd = manager.getPrivateProperty(inst.getName(), property);
    Object value = null;
    if ((value = nextArg()) == null) {
      if ((pd.getType() == 8) || 
        (pd.getType() == 9))
        value = getUserInput("Name of the file holding the property value");
      else
        value = getUserInput("New property value");
    }
    if (pd.getType() == 8)
      value = readFileData((String)value);
    else if (pd.getType() == 9) {
      value = readTableData(pd, (String)value);
    }
    manager.updatePrivatePropertyValue(inst.getName(), instance, pd
      .getName(), value);
    System.out.println("Property '" + property + "' of instance '" + instance + 
      "' has been updated");
  }

  /**
   * Takes an instance name and passes it to setDefaultInstanceProperties, listing all instances
   * when prompting.
   */
  private static void defaultInstanceProperties()
    throws Exception {
    String instance = null;
    if ((instance = nextArg()) == null) {
      listInstances();
      instance = getUserInput("Instance name");
    }
    manager.setDefaultInstanceProperties(instance);
    System.out.println("Private properties of instance '" + instance + "' will be used\n" + 
      "as default values for all subsequent creations of new instances\n" + 
      "of this application");
  }

  /**
   * Takes no arguments and prints nothing; it only forwards the notification to the Manager.
   */
  private static void doneWithProperties()
    throws Exception {
    manager.doneWithProperties();
  }

  /**
   * Turns on event printing and never returns: the command thread sleeps in one-hour steps,
   * ignoring interruptions, while Manager callbacks print events through displayAlarm. No further
   * command is read after this.
   */
  private static void snoop()
  {
    snooping = true;
    while (true)
      try {
        java.lang.Thread.sleep(3600000L);
      }
      catch (Exception e) {
      }
  }

  /**
   * Ends the process with status 0 at once, also in the interactive loop.
   */
  private static void exit()
  {
    System.exit(0);
  }

  /**
   * Prints the message to stderr and throws an Exception without a message; every check that calls
   * it relies on this throw to stop the command, and main drops the exception silently.
   */
  private static void error(String message)
    throws Exception
  {
    System.err.println(message);
    throw new Exception();
  }

  /**
   * Blocks for a whole line and returns it trimmed. At end of input readLine returns null and trim
   * throws, which is caught and ends the process with status 1, so the result is never null.
   */
  private static String getUserInput(String question)
  {
    String input = null;
    try
    {
      System.out.print("\n" + question + ": ");
      input = reader.readLine().trim();
    }
    catch (Exception e) {
      System.out.println("Unable to read user input");
      System.exit(1);
    }
    System.out.println();
    return input;
  }

  /**
   * Pads each name to the longest name plus one character so the help texts line up:
   * generateCloneInstancesCommand has 29 characters, so width is 30 and 'exit' gets 26 trailing
   * spaces. Empty names print blank separator lines.
   */
  private static void showList(String[] cmds, String[] cmdHelp)
  {
    int width = 0;

    for (int i = 0; i < cmds.length; i++)
      width = Math.max(width, cmds[i].length());
    width++;

    for (int i = 0; i < cmds.length; i++) {
      String s = cmds[i];
      if (s.equals("")) {
        System.out.println();
      } else {
        for (int j = s.length(); j < width; j++) {
          s = s + " ";
        }
        System.out.println("   " + s + ": " + cmdHelp[i]);
      }
    }
  }

  /**
   * Existence, readability and plain-file status are checked in that order before reading, and the
   * first failing check gives the message.
   */
  private static String readFileData(String fileName)
    throws Exception
  {
    byte[] data = null;
    String e = null;
    try {
      File f = new File(fileName);
      if (!(f.exists()))
        e = "Specified input file '" + f.getAbsolutePath() + "' does not exist";
      else if (!(f.canRead()))
        e = "Specified input file '" + f.getAbsolutePath() + "' cannot be read";
      else if (!(f.isFile()))
        e = "Specified input file '" + f.getAbsolutePath() + "' is not a plain file";
      else {
        int toRead = (int)f.length();
        int index = 0;
        data = new byte[toRead];
        FileInputStream fis = new FileInputStream(f);
        // read may return fewer bytes than requested, so the loop advances index and shrinks
        // toRead until the whole file length is read; a 10-byte file read as 6 then 4 bytes moves
        // index to 6, then 10. An early end of stream sets the error and stops.
        while (toRead != 0) {
          int nb = fis.read(data, index, toRead);
          if (nb == -1) {
            e = "Read error on input file '" + fileName + "'";
            break;
          }
          index += nb;
          toRead -= nb;
        }
        fis.close();
      }
    }
    catch (Exception ex) {
      // Any I/O exception, including one from opening the file, is reported with this general
      // message through error.
      e = "Unable to read content of file '" + fileName + "'";
    }
    if (e != null)
      error(e);
    // The bytes are decoded with the platform default charset.
    return new String(data);
  }

  /**
   * Adds a trailing newline when missing, then overwrites the file with the text encoded in the
   * platform default charset; any failure is reported through error.
   */
  private static void writeFileData(String fileName, String fileData)
    throws Exception
  {
    if (!(fileData.endsWith("\n")))
      fileData = fileData + "\n";
    try {
      FileOutputStream fos = new FileOutputStream(fileName);
      fos.write(fileData.getBytes());
      fos.close();
    }
    catch (Exception e)
    {
      error("Unable to write data to file '" + fileName + "'");
    }
  }

  // Reads comma separated rows, padded with empty rows up to the declared row count
  private static TableValue readTableData(PropDesc pd, String fileName)
    throws Exception {
    String e = null;
    Vector fileData = new Vector();
    try {
      File f = new File(fileName);
      if (!(f.exists()))
        e = "Specified input file '" + fileName + "' does not exist";
      else if (!(f.canRead()))
        e = "Specified input file '" + fileName + "' cannot be read";
      else if (!(f.isFile())) {
        e = "Specified input file '" + fileName + "' is not a plain file";
      }
      else {
        // Unlike readFileData, table files are decoded as UTF-8.
        BufferedReader in = new BufferedReader(
          new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
        try {

        String line = null;
        int i = 0;
        while (null != (line = in.readLine())) {
          line = line.trim();

          // Lines that are blank after trimming or start with '#' are skipped and do not advance
          // the counter i used in the error text.
          if ((line.startsWith("#")) || (0 == line.length())) {
            continue;
          }
          // String.split drops trailing empty fields, so 'a,b,' yields two fields; each row must
          // split into exactly getColumns fields, three for a three-column table, and each field
          // is trimmed.
          String[] a = line.split(",");
          if (pd.getColumns() != a.length) {
            // The catch below turns this exception into the general unreadable-file message.
            throw new IllegalArgumentException("There's an improper value in NO." + i + ". (" + line + ").");
          }

          Vector fileRow = new Vector();
          for (int j = 0; j < a.length; j++) {
            fileRow.add(a[j].trim());
          }
          fileData.add(fileRow);
          i++;
        }
        } finally {
          in.close();
        }
        // With getRows of 5 and 3 data rows, two rows of getColumns empty strings are appended; a
        // file with more rows than getRows is kept as read.
        for (int k = fileData.size(); k < pd.getRows(); k++) {
          Vector emptyRow = new Vector();
          for (int l = 0; l < pd.getColumns(); l++)
            emptyRow.add("");
          fileData.add(emptyRow);
        }
      }
    } catch (Exception ex) {
      e = "Unable to read content of file '" + fileName + "'";
    }
    if (e != null)
    {
      error(e);
    }
    return new TableValue(fileData);
  }

  /**
   * Each ManagerInterface callback below wraps its event in an Alarm carrying host, application
   * and instance where known, two numeric fields and a text, and hands it to displayAlarm.
   */
  public void databaseFailure() {
    displayAlarm(new Alarm(null, null, null, 4, 1, "Database has gone down. No monitoring possible"));
  }

  public void knownHostAdded(String host)
  {
    displayAlarm(new Alarm(host, null, null, 4, 2, "Host is in the list of known host"));
  }

  public void knownHostRemoved(String host)
  {
    displayAlarm(new Alarm(host, null, null, 4, 3, "Host removed from the list of known host"));
  }

  public void activeHostAdded(HostState host)
  {
    displayAlarm(new Alarm(host.getHost(), null, null, 4, 4, "Host monitoring active"));
  }

  public void activeHostRemoved(HostState host)
  {
    displayAlarm(new Alarm(host.getHost(), null, null, 4, 8, "Host monitoring stopped"));
  }

  /**
   * deploy selects between a newly created instance and one only reported as known; both alarms
   * use the same numeric fields.
   */
  public void instanceCreated(AppInstance instance, boolean deploy)
  {
    if (deploy)
      displayAlarm(new Alarm(instance.getHost(), instance.getName(), 
        instance.getInstance(), 3, 9, "Instance created"));
    else
      displayAlarm(new Alarm(instance.getHost(), instance.getName(), 
        instance.getInstance(), 3, 9, "Instance is known"));
  }

  /**
   * Instance updates produce no output, even while snooping.
   */
  public void instanceUpdated(AppInstance instance)
  {
  }

  public void instanceDestroyed(AppInstance instance)
  {
    displayAlarm(new Alarm(instance.getHost(), instance.getName(), 
      instance.getInstance(), 4, 10, "Instance destroyed"));
  }

  public void activeApplicationAdded(AppState app)
  {
    displayAlarm(new Alarm(app.getHost(), app.getName(), 
      app.getInstance(), 3, 19, "is up"));
  }

  /**
   * Application state updates produce no output, even while snooping.
   */
  public void activeApplicationUpdated(AppState app)
  {
  }

  public void activeApplicationRemoved(AppState app)
  {
    displayAlarm(new Alarm(app.getHost(), app.getName(), app
      .getInstance(), 4, 21, "went down"));
  }

  public void alarmReceived(Alarm alarm)
  {
    displayAlarm(alarm);
  }

  /**
   * Events are dropped until snoop has run; an alarm without a host is labelled Core, and the
   * alarm's own string form supplies the rest of the line.
   */
  private void displayAlarm(Alarm alarm)
  {
    if (!snooping)
      return;
    System.out.println(((alarm.getHost() == null) ? "Core" : alarm
      .getHost()) + ": " + alarm);
  }

  /**
   * Set only by snoop and read by displayAlarm; false at start so events stay silent during normal
   * commands.
   */
  private static boolean snooping = false;
}
