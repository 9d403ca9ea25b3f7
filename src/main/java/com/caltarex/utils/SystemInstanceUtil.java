/*
 * Command-line tool that starts a Manager and then, by its first argument, saves, stops or
 * restarts application instances on all active hosts. save writes a record to a file under
 * SAVE_FILE_PATH for each instance that has state 2, is active and passes checkInstanceName. stop
 * stops the instances chosen by the same test. start reads that file back and starts each recorded
 * instance that is not yet active. The static manager is set in main before any command runs.
 */
package com.caltarex.utils;

import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.bos.HostState;
import com.caltarex.mgmt.manager.Manager;
import com.caltarex.mgmt.manager.ManagerInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Set;

public class SystemInstanceUtil implements ManagerInterface
{

  /**
   * Shared by every command method and null until main builds and starts it, so the do... methods
   * work only after that.
   */
  private static Manager manager;
  private static String SAVE_FILE_PATH_DEFAULT = "/opt/proxy/var/tmp/";
  private static String SAVE_FILE_PATH = SAVE_FILE_PATH_DEFAULT;
  private static String SAVE_FILE_NAME = "ActiveInstanceS.data";

  /**
   * Fixes the save directory once, at class load: INSTALL_DIR "/opt/x" or "/opt/x/" both give
   * "/opt/x/var/tmp/", and an unset or empty variable keeps the default. The directory is created
   * if missing, and any exception here prints its trace and ends the JVM with status 1.
   */
  static
  {
    try
    {
      String fileDir = System.getenv("INSTALL_DIR");
      if(fileDir != null && !fileDir.equals(""))
      {
        SAVE_FILE_PATH = fileDir + (fileDir.endsWith("/") ? "" : "/") + "var/tmp/";
      }
      else
      {
        SAVE_FILE_PATH = SAVE_FILE_PATH_DEFAULT;
      }

      if(!new File(SAVE_FILE_PATH).exists())
      {
        new File(SAVE_FILE_PATH).mkdirs();
      }

    }
    catch(Exception e)
    {
      e.printStackTrace();
      System.exit(1);
    }
  }

  public void databaseFailure()
  {}

  public void knownHostAdded(String hostname)
  {}

  public void knownHostRemoved(String hostname)
  {}

  public void activeHostAdded(HostState state)
  {}

  public void activeHostRemoved(HostState state)
  {}

  public void instanceCreated(AppInstance instance, boolean isNew)
  {}

  public void instanceUpdated(AppInstance instance)
  {}

  public void instanceDestroyed(AppInstance instance)
  {}

  public void activeApplicationAdded(AppState state)
  {}

  public void activeApplicationUpdated(AppState state)
  {}

  public void activeApplicationRemoved(AppState state)
  {}

  public void alarmReceived(Alarm alarm)
  {}

  public static void main(String[] args)
  {
    if(args == null || args.length == 0)
    {
      error("Usage: systemInstance.sh <save/start/stop>");
      return;
    }

    String command = "";
    try
    {
      command = args[0];
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return;
    }

    // start manager
    try
    {
      // Each command reads host and instance sets from the manager, so it must be started and
      // initialised first; a failure here ends the JVM with status 1. The user id joins the
      // user.id system property and the local host's InetAddress text with "@".
      manager = new Manager(new SystemInstanceUtil());
      manager.setUserId(System.getProperty("user.id") + "@" + InetAddress.getLocalHost().toString());
      manager.start();
      manager.waitInit();
    }
    catch(Exception e)
    {
      error("Unable to start manager (" + e + ")");
      System.exit(1);
    }

    // do command
    try
    {
      // Commands match case-insensitively; an unknown one prints usage and returns without
      // reaching the System.exit calls below.
      if(command.equalsIgnoreCase("stop"))
      {
        doAllHostActiveInstanceStop();
      }
      else if(command.equalsIgnoreCase("save"))
      {
        doAllHostActiveInstanceSave();
      }
      else if(command.equalsIgnoreCase("start"))
      {
        doAllHostActiveInstanceStart();
      }
      else
      {
        error("Usage:systemInstance.sh <save/start/stop>");
        return;
      }

      Thread.sleep(1000);
    }
    catch(Exception e)
    {
      error("Unable to do systemInstance operate (" + e + ")");
      System.exit(1);
    }

    System.exit(0);
  }

  /******************Save ActiveInstanceS begin*****************/
  public static void doAllHostActiveInstanceSave() throws Exception
  {
    // With no active hosts it returns before writing, so any earlier save file is left unchanged.
    Set activeHosts = manager.getActiveHosts();
    if(activeHosts.size() == 0)
    {
      error("No hosts are currently active");
      return;
    }

    StringBuffer sb = new StringBuffer();
    Iterator it = activeHosts.iterator();
    // A failure on one host is reported and the loop moves on, so the file still gets the other
    // hosts' records.
    while(it.hasNext())
    {
      try
      {
        String hostName = (String) it.next();
        saveInstances(hostName, sb);
      }
      catch(Exception e)
      {
        error("saveInstances error" + e);
      }
    }

    // FileWriter replaces the whole file; if no instance qualified, the file is written empty and
    // a later start finds nothing to start.
    FileWriter wr = new FileWriter(SAVE_FILE_PATH + SAVE_FILE_NAME);
    wr.write(sb.toString());
    wr.flush();
    wr.close();
    info("Save " + SAVE_FILE_NAME + " success.");
  }

  private static void saveInstances(String hostName, StringBuffer sb) throws Exception
  {
    Set apps = manager.getInstances(hostName);
    if(apps.size() == 0)
    {
      error("No application instance deployed on " + hostName);
      return;
    }
    Iterator it = apps.iterator();
    while(it.hasNext())
    {
      AppInstance instance = (AppInstance) it.next();
      try
      {
        if(instance.getState() == 2 && manager.isInstanceActive(instance.getInstance()) && checkInstanceName(instance.getName()))
        {
          boolean isAuto = manager.isAutostart(instance.getInstance());
          // Each record is id|name|host|autostart followed by a comma, e.g. "a1|Proxy|h1|true,";
          // doAllHostActiveInstanceStart splits on these two separators and reads the fields in
          // this same order.
          sb.append(instance.getInstance()).append("|").append(instance.getName()).append("|").append(instance.getHost()).append("|").append(isAuto).append(",");
        }
      }
      catch(Exception e)
      {
        error("save " + instance.getInstance() + " to file error" + e);
      }
    }
  }

  /******************Save ActiveInstanceS end*****************/

  /******************Stop Active Instance begin*****************/
  public static void doAllHostActiveInstanceStop() throws Exception
  {
    Set activeHosts = manager.getActiveHosts();
    if(activeHosts.size() == 0)
    {
      error("No hosts are currently active");
      return;
    }

    Iterator it = activeHosts.iterator();
    while(it.hasNext())
    {
      String hostName = (String) it.next();
      try
      {
        // Errors for one host are reported and the next host is still processed; the 200 ms pause
        // follows only hosts whose stopInstances returned normally.
        stopInstances(hostName);
        info("-------------------------------------------");
        Thread.sleep(200);
      }
      catch(Exception e)
      {
        error(hostName + " stopInstances error" + e);
      }
    }
  }

  private static void stopInstances(String hostName) throws Exception
  {
    Set apps = manager.getInstances(hostName);
    if(apps.size() == 0)
    {
      error("No application instance deployed on " + hostName);
      return;
    }
    info(">> Stop Active Instances deployed on " + hostName + ":");

    Iterator it = apps.iterator();
    while(it.hasNext())
    {
      AppInstance instance = (AppInstance) it.next();
      try
      {
        if(instance.getState() == 2 && manager.isInstanceActive(instance.getInstance()) && checkInstanceName(instance.getName()))
        {
          // Each matching instance is stopped with false as the second argument, followed by a 100
          // ms pause; an exception for one instance is reported and the loop goes on.
          manager.stopInstance(instance.getInstance(), false);
          info("Stop [" + instance.getHost() + "] " + instance.getInstance() + " (" + instance.getName() + ")....");
          Thread.sleep(100);
        }
      }
      catch(Exception e)
      {
        error("Fail to Stop [" + instance.getHost() + "] " + instance.getInstance() + " (" + instance.getName() + ")...." + e);
      }
    }
  }

  /******************Stop Active Instance end*****************/

  /******************Start Instance begin*****************/
  public static void doAllHostActiveInstanceStart() throws Exception
  {

    if(!new File(SAVE_FILE_PATH + SAVE_FILE_NAME).exists())
    {
      error("There is no " + SAVE_FILE_PATH + SAVE_FILE_NAME + " file.Unable to start instances.");
      return;
    }

    BufferedReader reader = new BufferedReader(new FileReader(SAVE_FILE_PATH + SAVE_FILE_NAME));
    StringBuffer sb = new StringBuffer();
    String eachInstance = "";
    // Lines are joined with no separator, so a record broken across lines is rebuilt before the
    // comma split.
    while((eachInstance = reader.readLine()) != null)
    {
      sb.append(eachInstance);
    }
    reader.close();

    // For "a1|Proxy|h1|true,b2|Web|h2|false," this gives two entries, because split drops the
    // trailing empty string; the empty check below skips the single "" entry that an empty file
    // yields.
    String[] instanceStrs = sb.toString().trim().split(",");
    for(String oneInstance : instanceStrs)
    {
      if(!"".equals(oneInstance))
      {
        String eachInfo[] = oneInstance.split("\\|");

        try
        {
          // instance id
          if(!manager.isInstanceActive(eachInfo[0]))
          {
            info("Start [" + eachInfo[2] + "] " + eachInfo[0] + " (" + eachInfo[1] + ")....");
            // The saved flag is passed as startInstance's second argument; any value other than
            // "true", in any case, gives false.
            if("true".equalsIgnoreCase(eachInfo[3]))
            {
              manager.startInstance(eachInfo[0], true);
            }
            else
            {
              manager.startInstance(eachInfo[0], false);
            }
          }
          else
          {
            // already started.
            info("[" + eachInfo[2] + "] " + eachInfo[0] + " (" + eachInfo[1] + ")" + " is  running ,ignore start....");
          }
          // The 100 ms pause follows both the start and the already-running branch; an exception,
          // such as a record with fewer than four fields, skips the pause and is reported for that
          // record only.
          Thread.sleep(100);
        }
        catch(Exception e)
        {
          error("Fail to Start " + oneInstance + "...." + e);
        }
      }
    }
  }

  /******************Start Instance end*****************/

  private static boolean checkInstanceName(String name)
  {
    // Names that contain DBNode or FastCache anywhere, in that exact case, are left out of both
    // save and stop.
    if(name.indexOf("DBNode") == -1 && name.indexOf("FastCache") == -1)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private static void error(String msg)
  {
    System.err.println(msg);
  }

  private static void info(String msg)
  {
    System.out.println(msg);
  }

}
