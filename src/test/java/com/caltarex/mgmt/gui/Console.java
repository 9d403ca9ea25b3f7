package com.caltarex.mgmt.gui;

import static org.junit.Assert.assertEquals;

import alcatel.tess.hometop.gateways.test.TestDatabase;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.utils.CipherUtil;
import com.caltarex.dbase.server.FastCacheServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * Drives the console on the display of DISPLAY (Xvfb in CI) with the mouse, as a user does; each
 * test class starts it in its own JVM.
 */
public class Console {

  static Robot robot;

  /**
   * Waits for a showing component of the type, with the text when one is given, in the newest
   * window that has one.
   */
  static <T extends Component> T find(Class<T> type, String text) throws Exception {
    for (int i = 0; i < 80; i++) {
      Window[] windows = Window.getWindows();
      for (int j = windows.length - 1; j >= 0; j--) {
        Component c = windows[j].isShowing() ? find(windows[j], type, text) : null;
        if (c != null)
          return type.cast(c);
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no " + type.getSimpleName() + " " + text + " on screen");
  }

  private static Component find(Component c, Class type, String text) {
    if (type.isInstance(c) && c.isShowing() && (text == null || text.equals((c instanceof AbstractButton) ? ((AbstractButton) c).getText()
        : (c instanceof JLabel) ? ((JLabel) c).getText() : null)))
      return c;
    Component[] children = (c instanceof Container) ? ((Container) c).getComponents() : new Component[0];
    for (int i = 0; i < children.length; i++) {
      Component found = find(children[i], type, text);
      if (found != null)
        return found;
    }
    return null;
  }

  /**
   * A click of the left button at the point of the component: its press, release and click, as
   * the display hands them on (here on the event thread, so none is lost to a window just shown).
   */
  static void click(final Component c, final int x, final int y) throws Exception {
    Thread.sleep(300);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        long when = System.currentTimeMillis();
        int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
        for (int i = 0; i < ids.length; i++)
          c.dispatchEvent(new MouseEvent(c, ids[i], when, (i == 0) ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false, MouseEvent.BUTTON1));
      }
    });
    robot.waitForIdle();
  }

  static void click(Component c) throws Exception {
    click(c, c.getWidth() / 2, c.getHeight() / 2);
  }

  /**
   * Fills the showing password fields, in order.
   */
  static void passwords(final String... texts) throws Exception {
    final java.util.List fields = new java.util.ArrayList();
    find(JPasswordField.class, null); // the dialog is shown
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++)
      collect(windows[i], fields, JPasswordField.class);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        for (int i = 0; i < texts.length && i < fields.size(); i++)
          ((JPasswordField) fields.get(i)).setText(texts[i]);
      }
    });
  }

  private static void collect(Component c, java.util.List found, Class type) {
    if (type.isInstance(c) && c.isShowing())
      found.add(c);
    Component[] children = (c instanceof Container) ? ((Container) c).getComponents() : new Component[0];
    for (int i = 0; i < children.length; i++)
      collect(children[i], found, type);
  }

  static void select(final JList list, final Object value) throws Exception {
    for (int i = 0; i < 50 && list.getModel().getSize() == 0; i++)
      Thread.sleep(100);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        list.setSelectedValue(value, true);
      }
    });
  }

  /**
   * Starts the console and sets its first password (logs in when it has one).
   */
  public static void start() throws Exception {
    start(TestDatabase.start());
  }

  /**
   * Starts the console on the seeded database server.
   */
  public static void start(FastCacheServer db) throws Exception {
    launch(db);
    passwords("secret1", "secret1"); // the first one, or the login
    click(find(AbstractButton.class, "Ok"));
    find(JLabel.class, "<html><font color=red size=+1><B>Proxy Platform Management</B></font></html>");
    assertEquals(CipherUtil.generatePassword("secret1"), new String(new FastCache().get(15, "password".getBytes())));
  }

  /**
   * Starts the console on the seeded database server, up to its password dialog.
   */
  static void launch(FastCacheServer db) throws Exception {
    robot = new Robot();
    System.setProperty("dbCache.host", "127.0.0.1");
    System.setProperty("dbCache.port", String.valueOf(db.getPort()));
    db.load("fastcache-seed.txt");
    new Thread() {
      public void run() {
        Gui.main(new String[0]);
      }
    }.start();
  }

  /**
   * Returns the showing tree whose root shows the text.
   */
  static JTree tree(String root) throws Exception {
    for (int i = 0; i < 50; i++) {
      Window[] windows = Window.getWindows();
      for (int j = windows.length - 1; j >= 0; j--) {
        java.util.List trees = new java.util.ArrayList();
        collect(windows[j], trees, JTree.class);
        for (int k = 0; k < trees.size(); k++)
          if (((JTree) trees.get(k)).getModel().getRoot().toString().equals(root))
            return (JTree) trees.get(k);
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no tree " + root);
  }

  static void host(String host) throws Exception {
    Gui.getManager().addKnownHost(host);
    for (int i = 0; i < 50 && !Gui.getManager().isHostKnown(host); i++)
      Thread.sleep(100);
  }

  /**
   * Clicks the row of the tree that shows the text, once it is there.
   */
  static void clickRow(final JTree tree, String text) throws Exception {
    for (int i = 0; i < 50; i++) {
      for (int row = 0; row < tree.getRowCount(); row++) {
        if (tree.getPathForRow(row).getLastPathComponent().toString().contains(text)) {
          java.awt.Rectangle r = tree.getRowBounds(row);
          click(tree, r.x + 5, r.y + r.height / 2);
          return;
        }
      }
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          for (int row = 0; row < tree.getRowCount(); row++)
            tree.expandRow(row);
        }
      });
      Thread.sleep(100);
    }
    throw new AssertionError("no row " + text);
  }

  static void set(final javax.swing.text.JTextComponent field, final String text) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        field.setText(text);
      }
    });
  }

}
