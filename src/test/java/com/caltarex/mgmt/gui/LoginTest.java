package com.caltarex.mgmt.gui;

import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.TestDatabase;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.utils.CipherUtil;

import java.lang.reflect.Field;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTree;

import org.junit.Test;

/**
 * A later start of the console: its password is asked, and the console opens; after the idle time
 * (watcher.IdleTimer) a menu asks it again.
 */
public class LoginTest extends Console {

  @Test
  public void theStoredPasswordOpensTheConsoleAndIsAskedAfterTheIdleTime() throws Exception {
    TestDatabase.start();
    new FastCache().put(15, "password".getBytes(), CipherUtil.generatePassword("secret1").getBytes(), 0);
    start(); // finds the login dialog, one password field

    idle();
    JTree activity = tree("Platform Activity");
    clickRow(activity, "Platform Activity");
    passwords("wrong1");
    click(find(AbstractButton.class, "Ok"));
    find(JLabel.class, "Authorization failure");
    click(find(AbstractButton.class, "OK"));

    idle();
    click(find(AbstractButton.class, "System"));
    click(find(AbstractButton.class, "Change password"));
    passwords("secret1");
    click(find(AbstractButton.class, "Ok"));
    find(JLabel.class, "Old password:"); // the menu goes on
    assertTrue(find(JPasswordField.class, null).isShowing());
  }

  /** The last access is set back beyond the seeded idle time (30 minutes). */
  private static void idle() throws Exception {
    Field lastAccess = Gui.class.getDeclaredField("lastAccess");
    lastAccess.setAccessible(true);
    lastAccess.setLong(null, System.currentTimeMillis() - 31 * 60000L);
  }
}
