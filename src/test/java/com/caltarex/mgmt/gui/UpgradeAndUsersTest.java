/*
 * Drives the console's Upgrade applications dialog and its User Management dialog in one test, on
 * a console that the class setup starts. Upgrades are tried for one application on one host, then
 * on all its hosts, then for all applications. Users are then sorted by a header click and one is
 * disconnected. Each step writes to the database or clicks a button, then polls the manager or the
 * table up to 50 times with 100 ms between checks, because the results arrive after the click
 * returns.
 */
package com.caltarex.mgmt.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.test.DbaseTest;
import alcatel.tess.hometop.gateways.test.MainOutput;

import com.caltarex.dbase.api.FastCache;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Upgrade and User Management dialogs of the console.
 */
public class UpgradeAndUsersTest extends Console {

  @BeforeClass
  public static void console() throws Exception {
    start();
  }

  @Test
  public void upgradesAndUsers() throws Exception {
    // an upgrade of one application on one host
    host("hostU");
    Gui.getManager().createInstance("hostU", "TestServer", "tsU", false);
    // The test expects this write under key /TestServer in table 17 to make the manager list an
    // upgrade, and the loop below waits until the list is no longer empty.
    new FastCache().update(17, "/TestServer".getBytes(), "x".getBytes(), 0, true); // an upgrade request
    for (int i = 0; i < 50 && Gui.getManager().getUpgradeList().isEmpty(); i++)
      Thread.sleep(100);
    click(find(AbstractButton.class, "Upgrade"));
    click(find(AbstractButton.class, "Upgrade applications"));
    // The first JList found is the applications list; the hosts list is filled in once an
    // application has been selected.
    JList[] lists = { find(JList.class, null), null };
    select(lists[0], "TestServer");
    // The code walks up three parents from the applications list and takes the second child of
    // that container, a scroll pane whose view is the hosts list. This depends on the dialog's
    // layout staying as it is.
    Component hosts = lists[0].getParent().getParent().getParent().getComponent(1);
    lists[1] = (JList) ((javax.swing.JScrollPane) hosts).getViewport().getView();
    select(lists[1], "hostU");
    click(find(AbstractButton.class, "Upgrade on host"));
    click(find(AbstractButton.class, "Yes"));
    for (int i = 0; i < 50 && !Gui.getManager().getUpgradeList().isEmpty(); i++)
      Thread.sleep(100);
    assertTrue(Gui.getManager().getUpgradeList().isEmpty());

    // one application on all its hosts, then all applications
    host("hostV");
    Gui.getManager().createInstance("hostV", "TestServer", "tsV", false);
    // Round 0 clicks "Upgrade application" and round 1 clicks "Upgrade all". Each round writes the
    // request again and waits until both hostU and hostV are listed for TestServer, a size of 2.
    for (int option = 0; option < 2; option++) {
      new FastCache().update(17, "/TestServer".getBytes(), "x".getBytes(), 0, true);
      for (int i = 0; i < 50 && Gui.getManager().getUpgradeHosts("TestServer").size() < 2; i++)
        Thread.sleep(100);
      click(find(AbstractButton.class, "Done")); // opened again, it reads the requests
      click(find(AbstractButton.class, "Upgrade"));
      click(find(AbstractButton.class, "Upgrade applications"));
      select(lists[0], "TestServer");
      click(find(AbstractButton.class, (option == 0) ? "Upgrade application" : "Upgrade all"));
      click(find(AbstractButton.class, "Yes"));
      for (int i = 0; i < 50 && !Gui.getManager().getUpgradeList().isEmpty(); i++)
        Thread.sleep(100);
      assertTrue(Gui.getManager().getUpgradeList().isEmpty());
    }
    click(find(AbstractButton.class, "Done"));

    // the live users, sorted by a click on a header
    MainOutput.run(DbaseTest.class, "1", "0612345678", "10.1.0.9", "3");
    // The User Management table should list the three users made by the line above.
    click(find(AbstractButton.class, "System"));
    click(find(AbstractButton.class, "User Management"));
    JTable table = find(JTable.class, null);
    // Rows arrive after the dialog opens, so the loop waits for all three.
    for (int i = 0; i < 50 && table.getRowCount() < 3; i++)
      Thread.sleep(100);
    // Model column 1 is mapped to its view index, so the header click lands on that column even if
    // the columns were moved.
    int column = table.getColumnModel().getColumnIndex(table.getModel().getColumnName(1));
    java.awt.Rectangle header = table.getTableHeader().getHeaderRect(column);
    // Two clicks on the same header: the first sorts, the second reverses the order. The top value
    // after the first click must therefore sort before the top value after the second.
    click(table.getTableHeader(), header.x + 5, header.y + 5);
    String first = (String) table.getValueAt(0, 1);
    click(table.getTableHeader(), header.x + 5, header.y + 5);
    assertEquals(3, table.getRowCount());
    String last = (String) table.getValueAt(0, 1);
    assertTrue(first.compareTo(last) < 0); // the second click reverses the order
    // a command on the chosen user
    final JTable users = table;
    // The selection is set on the event dispatch thread, where Swing expects changes to a
    // component, and invokeAndWait makes sure it is done before Disconnect is clicked.
    javax.swing.SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        users.setRowSelectionInterval(0, 0);
      }
    });
    click(find(AbstractButton.class, "Disconnect"));
    click(find(AbstractButton.class, "Yes"));
    for (int i = 0; i < 50 && table.getRowCount() > 2; i++)
      Thread.sleep(100);
    assertEquals(2, table.getRowCount());
    // The disconnected user is row 0 after the reversed sort, whose value was saved as last, so
    // neither remaining row may show it.
    for (int i = 0; i < 2; i++)
      assertTrue(!last.equals(table.getValueAt(i, 1)));
    click(find(AbstractButton.class, "Done"));
  }
}
