/*
 * Checks the console's Alarms tree against alarms written straight into FastCache. Three alarms on
 * two hosts are stored; the messages of the first host are cleared with one button, and the
 * remaining alarm is removed by selecting it and confirming. The tree updates on its own, so each
 * step polls its text every 100 ms for up to about 5 s.
 */
package com.caltarex.mgmt.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.Alarm;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The alarms tree of the console: alarms stored as running instances raise them, cleared by host
 * and one by one.
 */
public class AlarmsTest extends Console {

  @BeforeClass
  public static void console() throws Exception {
    start();
  }

  /**
   * Flattens the first two levels of the tree into one string, each child followed by ':' and each
   * of its children by ';', so tests can search the alarm texts with contains.
   */
  static String shown(JTree tree) {
    StringBuffer all = new StringBuffer();
    TreeNode root = (TreeNode) tree.getModel().getRoot();
    for (int i = 0; i < root.getChildCount(); i++) {
      all.append(root.getChildAt(i)).append(':');
      for (int j = 0; j < root.getChildAt(i).getChildCount(); j++)
        all.append(root.getChildAt(i).getChildAt(j)).append(';');
    }
    return all.toString();
  }

  @Test
  public void alarmsAreShownAndCleared() throws Exception {
    FastCache fc = new FastCache();
    // Two alarms for the same host and instance; both are expected under hostA1.
    new Alarm("hostA1", "TestServer", "tsA", 1, 50, "first failure").store(fc);
    new Alarm("hostA1", "TestServer", "tsA", 1, 50, "second failure").store(fc);
    new Alarm("hostA2", "PxServer", "pxA", 1, 50, "proxylet failure").store(fc);
    JTree alarms = tree("Alarms");
    for (int i = 0; i < 50 && !shown(alarms).contains("proxylet failure"); i++)
      Thread.sleep(100);
    assertTrue(shown(alarms), shown(alarms).contains("second failure"));

    // Selecting the host row is what the Clear messages button acts on.
    clickRow(alarms, "hostA1");
    click(find(AbstractButton.class, "Clear messages"));
    for (int i = 0; i < 50 && shown(alarms).contains("failure;") && shown(alarms).contains("first failure"); i++)
      Thread.sleep(100);
    assertFalse(shown(alarms).contains("first failure"));

    // This alarm is removed on its own, which the Yes confirms.
    clickRow(alarms, "proxylet failure");
    click(find(AbstractButton.class, "Yes"));
    for (int i = 0; i < 50 && shown(alarms).contains("proxylet failure"); i++)
      Thread.sleep(100);
    assertFalse(shown(alarms).contains("proxylet failure"));
  }
}
