/*
 * Watches FastCache events for a record whose caller id equals the phone number given on the
 * command line, and keeps one external script running with that record's values as arguments. run
 * loops over events: an add or update for the number stores it in userData and calls startScript,
 * and a removal of that record's key clears userData and calls stopScript. userData, commandLine
 * and scriptProcess are the shared state, and startScript reads userData, so userData must be set
 * first.
 */
package com.caltarex.radius.utils;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UserTrigger {

  /**
   * Decodes one event: the key bytes become the IP text, and the value is read as writeUTF strings
   * in the order clid, apn, nasId, nasIp. A failure on clid propagates as IOException, while a
   * value that ends after clid, apn or nasId leaves the later fields null.
   */
  static class UserData {
    UserData(byte[] ip, byte[] info) throws IOException {
      this.ip = new String(ip);
      DataInputStream data = new DataInputStream(new ByteArrayInputStream(info));
      try {
        clid = data.readUTF();
        try {
          apn = data.readUTF();
          nasId = data.readUTF();
          nasIp = data.readUTF();
        } catch (Exception e) {
          // The APN is certainely ommitted.
        }
      } finally {
        data.close();
      }
    }
    
    public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(ip).append(" => ");
      buf.append("clid = ").append(clid);
      buf.append(", apn = ").append(apn);
      buf.append(", nasId = ").append(nasId);
      buf.append(", nasIp = ").append(nasIp);
      return buf.toString();
    }

    /**
     * Two records are equal when each of the five fields matches or is null in both.
     */
    public boolean equals(Object o) {
        UserData data = (UserData) o;
        if (null == clid ? null != data.clid
            : !clid.equals(data.clid))
            return false;
        if (null == ip ? null != data.ip
            : !ip.equals(data.ip))
            return false;
        if (null == apn ? null != data.apn
            : !apn.equals(data.apn))
            return false;
        if (null == nasId ? null != data.nasId
            : !nasId.equals(data.nasId))
            return false;
        if (null == nasIp ? null != data.nasIp
            : !nasIp.equals(data.nasIp))
            return false;

        return true;
    }

    String ip;
    String clid;
    String apn;
    String nasId;
    String nasIp;
  }

  public UserTrigger(String phoneNumber, String script) {
    this.phoneNumber = phoneNumber;
    this.script = script;
  }

  public void run() {
    try {
      FastCache cache = new FastCache();
      cache.setListenCriteria(40, 
                           7,
                           null);
      cache.activateListener();
      for (;;) {
        FastCache.Entry event = cache.getEvent();
        switch (event.getEvent()) {
        // Add and update share one path, and only a record whose clid is exactly the target number
        // becomes current. An update with unchanged values still reaches startScript, which then
        // leaves the running script alone.
        case 2: // update
        case 1: { // add
          UserData newUser = new UserData(event.getKey(), event.getValue());
          if (this.phoneNumber.equals(newUser.clid)) {
            if (2 == event.getEvent())
              System.out.println("Received user online update event. " + newUser);
            else
              System.out.println("Received user online event. " + newUser);
            this.userData = newUser;
            startScript();
          }
          break;
        }
        // A removal is matched by comparing the key text with the current record's IP, so removals
        // of other keys, or any removal while no record is current, are ignored.
        case 4: { // remove
          if (null != this.userData && new String(event.getKey()).equals(this.userData.ip)) {
            System.out.println("Received user offline event. " + this.userData);
            this.userData = null;
            stopScript();
          }
          break;
        }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * The space-joined string is used only to detect an unchanged command and for logging; exec gets
   * the separate argument array, so a value with spaces stays one argument. substring(1) drops the
   * first character of clid, e.g. "+123456" is passed as "123456", and null fields reach the
   * script as the text null.
   */
  void startScript() throws IOException {
    StringBuffer cmdLine = new StringBuffer();
    cmdLine.append(this.script);
    cmdLine.append(" ").append(this.userData.clid.substring(1));
    cmdLine.append(" ").append(this.userData.ip);
    cmdLine.append(" ").append(this.userData.apn);
    cmdLine.append(" ").append(this.userData.nasId);
    cmdLine.append(" ").append(this.userData.nasIp);
    String command = cmdLine.toString();
    // A running script with an identical command is kept, and a different one is stopped before
    // the new one starts, so at most one process exists.
    if (null != this.scriptProcess) {
      if (this.commandLine.equals(command))
        return;
      stopScript();
    }
    String[] cmdArray = new String[] {
        this.script,
        this.userData.clid.substring(1),
        String.valueOf(this.userData.ip),
        String.valueOf(this.userData.apn),
        String.valueOf(this.userData.nasId),
        String.valueOf(this.userData.nasIp)
    };
    this.commandLine = command;
    this.scriptProcess = Runtime.getRuntime().exec(cmdArray);
    if (null != this.scriptProcess) {
      // Both output streams are read on daemon threads so the script cannot stall on a full pipe.
      drain(this.scriptProcess.getInputStream());
      drain(this.scriptProcess.getErrorStream());
      System.out.println("Started the script '" + this.commandLine + "'.");
    }
  }    

  /**
   * Closes the script's input, destroys it and clears both fields, so the next startScript
   * launches afresh; it does nothing when no script runs.
   */
  void stopScript() {
    if (null != this.scriptProcess) {
      try {
        this.scriptProcess.getOutputStream().close();
      } catch (IOException e) {
        // Nothing more to release.
      }
      this.scriptProcess.destroy();
      System.out.println("Killed the script '" + this.commandLine + "'.");
      this.scriptProcess = null;
      this.commandLine = null;
    }
  }

  /**
   * This is the main method of the console application.
   * 
   * 
   * @param args
   *            application's arguments.
   */
  public static void main(String[] args) {
    
    if (2 != args.length) {
      System.out.println("UserTrigger phoneNumber script");
      System.exit(1);
    }
    
    String phoneNumber = args[0];
    
    File script = new File(args[1]);
    if (!script.exists() || !script.isFile()) {
      System.err.println("The script file '" + script.getAbsolutePath() + "' isn't existant. ");
      System.exit(1);
    }

    System.out.println("phoneNumber = " + phoneNumber + ", script = " + script.getAbsolutePath());
    new UserTrigger(phoneNumber, script.getAbsolutePath()).run();

    System.exit(0);
  }

  /**
   * Reads and discards the stream in 4096-byte chunks until end of stream or an error, then closes
   * it; the daemon flag keeps these threads from holding the JVM open.
   */
  private static void drain(final InputStream in) {
    Thread t = new Thread() {
      public void run() {
        byte[] buf = new byte[4096];
        try {
          while (in.read(buf) >= 0) {
          }
        } catch (IOException e) {
          // The stream ends with the script.
        } finally {
          try {
            in.close();
          } catch (IOException e) {
            // Nothing more to release.
          }
        }
      }
    };
    t.setDaemon(true);
    t.start();
  }

  private String phoneNumber;
  private String script;
  private UserData userData;
  private String commandLine;
  private Process scriptProcess;
}
