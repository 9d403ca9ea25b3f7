/*
 * Checks that a wrong password at the console's start makes it exit with status 1 and leaves the
 * main frame hidden. A security manager that allows every permission but records the exit code and
 * throws in checkExit lets the test outlive System.exit and read the code.
 */
package com.caltarex.mgmt.gui;

import static org.junit.Assert.assertEquals;

import alcatel.tess.hometop.gateways.test.TestDatabase;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.utils.CipherUtil;

import java.security.Permission;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * A wrong password at start ends the console (its exit is caught here).
 */
public class RefusedLoginTest extends Console {

  @Test
  public void aWrongPasswordEndsTheConsole() throws Exception {
    // The array stays at -1 until an exit is attempted, so the poll below can tell "no exit yet"
    // from any real status.
    final int[] status = { -1 };
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission p) {
      }

      public void checkExit(int code) {
        status[0] = code;
        throw new SecurityException("exit " + code);
      }
    });
    TestDatabase.start();
    new FastCache().put(15, "password".getBytes(), CipherUtil.generatePassword("secret1").getBytes(), 0);
    launch(TestDatabase.start());
    passwords("wrong1");
    click(find(AbstractButton.class, "Ok"));
    find(JLabel.class, "Authorization failure");
    click(find(AbstractButton.class, "OK"));
    for (int i = 0; i < 50 && status[0] == -1; i++)
      Thread.sleep(100);
    // The manager is removed before the asserts, so a failing assert does not leave exits blocked
    // for the tests that run later.
    System.setSecurityManager(null);
    assertEquals(1, status[0]);
    assertEquals(false, Gui.getMainFrame().isVisible());
  }
}
