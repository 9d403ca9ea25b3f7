/*
 * Edits one property for each kind of editor in System > Global Configuration: text field, ranged
 * number, multi-select list, boolean list, ordered drag-and-drop list, text area and table. It
 * clicks Apply after each edit and reads the stored value back through Gui.getManager(). The
 * static tree is replaced by module(), so each clickRow must follow the module() call for the
 * module it edits. One value, an idle time of 2000, is refused and cancelled, and the old value
 * must remain.
 */
package com.caltarex.mgmt.gui;

import static org.junit.Assert.assertEquals;

import com.caltarex.mgmt.bos.TableValue;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * System/Global Configuration: a property of each type edited, and a value refused.
 */
public class GlobalConfigurationTest extends Console {

  @BeforeClass
  public static void console() throws Exception {
    start();
  }

  static JTree tree;

  /**
   * Selection happens on the event thread; afterwards the first JTree in the newest window that
   * has one is taken as that module's tree.
   */
  static void module(final String name) throws Exception {
    final JComboBox modules = find(JComboBox.class, null);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        modules.setSelectedItem(name);
      }
    });
    tree = find(JTree.class, null);
  }

  static String value(String module, String property) throws Exception {
    // String.valueOf prints "null" for a missing value instead of throwing, so a mismatch fails as
    // an assertion.
    return String.valueOf(Gui.getManager().getPublicPropertyValue(module, property).getValue());
  }

  @Test
  public void propertiesOfEachType() throws Exception {
    click(find(AbstractButton.class, "System"));
    click(find(AbstractButton.class, "Global Configuration"));
    click(find(AbstractButton.class, "Show details"));
    module("System Configuration");
    clickRow(tree, "Configuration folder");
    set(find(JTextField.class, null), "conf2");
    click(find(AbstractButton.class, "Apply"));
    assertEquals("conf2", value("System Configuration", "system.confDir"));

    // Kept so the value after Cancel can be compared with the value before the edit.
    String idle = value("System Configuration", "watcher.IdleTimer");
    clickRow(tree, "Idle time before the password");
    set(find(JTextField.class, null), "2000");
    click(find(AbstractButton.class, "Apply"));
    // OK closes the out-of-range message, and Cancel then discards the edit.
    click(find(AbstractButton.class, "OK")); // out of range
    click(find(AbstractButton.class, "Cancel"));
    assertEquals(idle, value("System Configuration", "watcher.IdleTimer"));

    final JList[] list = new JList[1];
    clickRow(tree, "Alarm levels shown");
    list[0] = find(JList.class, null);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Selecting indices 0 and 2 stores "NOTIF ALARM": the selected entries joined by a space,
        // with the one at index 1 left out.
        list[0].setSelectedIndices(new int[] { 0, 2 });
      }
    });
    click(find(AbstractButton.class, "Apply"));
    assertEquals("NOTIF ALARM", value("System Configuration", "watcher.AlarmLevels"));

    clickRow(tree, "Confirm HostStart");
    list[0] = find(JList.class, null);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        list[0].setSelectedValue("false", false);
      }
    });
    click(find(AbstractButton.class, "Apply"));
    assertEquals("false", value("System Configuration", "watcher.confirm.HostStart"));

    module("MmmcStack");
    clickRow(tree, "Servers, in the order");
    // The list is the view of the scroll pane that follows the "Accepted" label in the same
    // parent.
    final DNDList accepted = (DNDList) ((JScrollPane) find(JLabel.class, "Accepted").getParent().getComponent(1)).getViewport().getView();
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Inserting at index 0 puts mmmc3 first, so the stored order becomes "mmmc3 mmmc1 mmmc2".
        accepted.addElement("mmmc3", 0);
      }
    });
    click(find(AbstractButton.class, "Apply"));
    assertEquals("mmmc3 mmmc1 mmmc2", value("MmmcStack", "mmmc.servers"));

    module("Proxylet Configuration");
    clickRow(tree, "Container descriptor (XML)");
    set(find(JTextArea.class, null), "<container/>");
    click(find(AbstractButton.class, "Apply"));
    assertEquals("<container/>", value("Proxylet Configuration", "pxlet.container"));

    module("SNMP Agent");
    clickRow(tree, "Managers receiving the traps");
    final JTable table = find(JTable.class, null);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Fills the first row: address in column 0, community in column 1.
        table.setValueAt("127.0.0.1", 0, 0);
        table.setValueAt("public", 0, 1);
      }
    });
    click(find(AbstractButton.class, "Apply"));
    TableValue managers = (TableValue) Gui.getManager().getPublicPropertyValue("SNMP Agent", "snmp.managers").getValue();
    // Each table row is a Vector; this reads the first cell of the first row.
    assertEquals("127.0.0.1", ((java.util.Vector) managers.getTable().get(0)).get(0));
    click(find(AbstractButton.class, "Done"));
  }
}
