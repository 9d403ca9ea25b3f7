package com.caltarex.mgmt.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.DbaseTest;
import alcatel.tess.hometop.gateways.test.MainOutput;
import alcatel.tess.hometop.gateways.test.TestDatabase;

import com.caltarex.dbase.api.FastCache;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The console on the display of DISPLAY (Xvfb in CI), driven with the mouse as a user does.
 */
public class GuiTest {

  static Robot robot;

  /**
   * Waits for a showing component of the type, with the text when one is given.
   */
  static <T extends Component> T find(Class<T> type, String text) throws Exception {
    for (int i = 0; i < 80; i++) {
      Window[] windows = Window.getWindows();
      for (int j = 0; j < windows.length; j++) {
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

  static void click(Component c, int x, int y) throws Exception {
    Point p = c.getLocationOnScreen();
    robot.mouseMove(p.x + x, p.y + y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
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
    find(JPasswordField.class, null).getParent();
    Window[] windows = Window.getWindows();
    for (int i = 0; i < windows.length; i++)
      collect(windows[i], fields);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        for (int i = 0; i < texts.length; i++)
          ((JPasswordField) fields.get(i)).setText(texts[i]);
      }
    });
  }

  private static void collect(Component c, java.util.List fields) {
    if (c instanceof JPasswordField && c.isShowing())
      fields.add(c);
    Component[] children = (c instanceof Container) ? ((Container) c).getComponents() : new Component[0];
    for (int i = 0; i < children.length; i++)
      collect(children[i], fields);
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

  @Test
  public void passwordUpgradesAndUsers() throws Exception {
    robot = new Robot();
    TestDatabase.start().load("fastcache-seed.txt");
    new Thread() {
      public void run() {
        Gui.main(new String[0]);
      }
    }.start();

    // the first password, twice
    find(JLabel.class, "Confirmation");
    passwords("secret1", "secret1");
    click(find(AbstractButton.class, "Ok"));
    find(JLabel.class, "<html><font color=red size=+1><B>Proxy Platform Management</B></font></html>");
    assertEquals("secret1", new String(new FastCache().get(15, "password".getBytes())));

    // an upgrade of one application on one host
    Gui.getManager().addKnownHost("hostU");
    for (int i = 0; i < 50 && !Gui.getManager().isHostKnown("hostU"); i++)
      Thread.sleep(100);
    Gui.getManager().createInstance("hostU", "TestServer", "tsU", false);
    new FastCache().update(17, "/TestServer".getBytes(), "x".getBytes(), 0, true); // an upgrade request
    for (int i = 0; i < 50 && Gui.getManager().getUpgradeList().isEmpty(); i++)
      Thread.sleep(100);
    click(find(AbstractButton.class, "Upgrade"));
    click(find(AbstractButton.class, "Upgrade applications"));
    JList[] lists = { find(JList.class, null), null };
    select(lists[0], "TestServer");
    Component hosts = lists[0].getParent().getParent().getParent().getComponent(1);
    lists[1] = (JList) ((javax.swing.JScrollPane) hosts).getViewport().getView();
    select(lists[1], "hostU");
    click(find(AbstractButton.class, "Upgrade on host"));
    click(find(AbstractButton.class, "Yes"));
    for (int i = 0; i < 50 && !Gui.getManager().getUpgradeList().isEmpty(); i++)
      Thread.sleep(100);
    assertTrue(Gui.getManager().getUpgradeList().isEmpty());
    click(find(AbstractButton.class, "Done"));

    // the live users, sorted by a click on a header
    MainOutput.run(DbaseTest.class, "1", "0612345678", "10.1.0.9", "3");
    click(find(AbstractButton.class, "System"));
    click(find(AbstractButton.class, "User Management"));
    JTable table = find(JTable.class, null);
    for (int i = 0; i < 50 && table.getRowCount() < 3; i++)
      Thread.sleep(100);
    int column = table.getColumnModel().getColumnIndex(table.getModel().getColumnName(1));
    java.awt.Rectangle header = table.getTableHeader().getHeaderRect(column);
    click(table.getTableHeader(), header.x + 5, header.y + 5);
    String first = (String) table.getValueAt(0, 1);
    click(table.getTableHeader(), header.x + 5, header.y + 5);
    assertEquals(3, table.getRowCount());
    String last = (String) table.getValueAt(0, 1);
    assertTrue(first.compareTo(last) < 0); // the second click reverses the order
    // a command on the chosen user
    click(table, 5, table.getCellRect(0, 1, true).y + 5);
    click(find(AbstractButton.class, "Disconnect"));
    click(find(AbstractButton.class, "Yes"));
    for (int i = 0; i < 50 && table.getRowCount() > 2; i++)
      Thread.sleep(100);
    assertEquals(2, table.getRowCount());
    for (int i = 0; i < 2; i++)
      assertTrue(!last.equals(table.getValueAt(i, 1)));
  }
}
