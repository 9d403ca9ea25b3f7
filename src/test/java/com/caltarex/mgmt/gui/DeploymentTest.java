/*
 * Drives System > Deployment on a known host: it creates a TestServer instance named tsD, renames
 * it to tsE, then destroys it. The first destroy is dismissed by closing its question window, and
 * the second is confirmed. Results are checked through Gui.getManager() rather than on screen,
 * with polling where the change is asynchronous.
 */
package com.caltarex.mgmt.gui;

import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Deployment dialog of the console.
 */
public class DeploymentTest extends Console {

  @BeforeClass
  public static void console() throws Exception {
    start();
  }

  @Test
  public void deploymentCreatesUpdatesAndDestroys() throws Exception {
    host("hostD");
    click(find(AbstractButton.class, "System"));
    click(find(AbstractButton.class, "Deployment"));
    // Reaches the tree from the heading label: the second child of the label's parent, then the
    // component at (5,5) twice; this path depends on how that panel is laid out.
    JTree tree = (JTree) find(JLabel.class, "<html><font color=red size=+1><B>Deployed Applications</B></font></html>").getParent()
        .getComponent(1).getComponentAt(5, 5).getComponentAt(5, 5);
    clickRow(tree, "hostD");
    final javax.swing.JComboBox apps = find(javax.swing.JComboBox.class, null);
    // Runs on the event thread; the loop does not break, so if several items start with
    // "TestServer", the last one stays selected.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        for (int i = 0; i < apps.getItemCount(); i++)
          if (apps.getItemAt(i).toString().startsWith("TestServer"))
            apps.setSelectedIndex(i);
      }
    });
    set(find(javax.swing.JTextField.class, null), "tsD");
    click(find(AbstractButton.class, "Create"));
    // Yes confirms the creation, and the private properties dialog follows.
    click(find(AbstractButton.class, "Yes"));
    // its private properties: details, defaults, done
    click(find(AbstractButton.class, "Show details"));
    find(AbstractButton.class, "Hide details");
    click(find(AbstractButton.class, "Default"));
    click(find(AbstractButton.class, "OK"));
    click(find(AbstractButton.class, "Done"));
    assertTrue(Gui.getManager().isInstanceKnown("tsD"));

    // Renaming uses the same text field; Done and Yes apply the new name.
    clickRow(tree, "tsD");
    set(find(javax.swing.JTextField.class, null), "tsE");
    click(find(AbstractButton.class, "Done"));
    click(find(AbstractButton.class, "Yes"));
    for (int i = 0; i < 50 && !Gui.getManager().isInstanceKnown("tsE"); i++)
      Thread.sleep(100);
    // After the rename, the old name is no longer known.
    assertTrue(!Gui.getManager().isInstanceKnown("tsD"));

    clickRow(tree, "tsE");
    click(find(AbstractButton.class, "Destroy"));
    // the question closed without an answer: nothing is destroyed
    final Window question = SwingUtilities.getWindowAncestor(find(AbstractButton.class, "Yes"));
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING));
      }
    });
    // A fixed 2 s wait, because there is no change to poll for when nothing should be destroyed.
    Thread.sleep(2000);
    assertTrue(Gui.getManager().isInstanceKnown("tsE"));
    click(find(AbstractButton.class, "Destroy"));
    click(find(AbstractButton.class, "Yes"));
    for (int i = 0; i < 50 && Gui.getManager().isInstanceKnown("tsE"); i++)
      Thread.sleep(100);
    assertTrue(!Gui.getManager().isInstanceKnown("tsE"));
    click(find(AbstractButton.class, "Done"));
  }

}
