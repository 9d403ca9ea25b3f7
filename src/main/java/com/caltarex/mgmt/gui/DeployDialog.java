/*
 * Builds a non-modal window holding a tree of hosts and their application instances, and keeps it
 * in step with manager notifications. The window, tree, model and root live in static fields set
 * up when setMenuItem builds the interface, so setMenuItem must run before any static notification
 * method. Each notification posts a Runnable to the Swing event thread, which finds the matching
 * row by host or instance name and inserts, repaints or removes nodes. Clicking a host opens
 * CreateInstance for it, clicking an instance opens UpdateInstance, and DeploymentRenderer colours
 * each node by asking the manager whether it is active.
 */
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.Plugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A dialog showing the deployed application instances of each host.
 */
public class DeployDialog
  extends JDialog
  implements MenuInterface,
             TreeWillExpandListener {

  /**
   * Set by the constructor; the static methods build nodes through it and the close listener
   * disposes it.
   */
  private static DeployDialog  dialog = null ;
  /**
   * The menu entry that opens the window; it is disabled while the window is shown and enabled
   * again on close, so the window cannot be opened twice from it.
   */
  private static JMenuItem     menu = null ;
  /**
   * The root holds one child per known host, and each host holds its instances.
   */
  private static DefaultMutableTreeNode rootNode = null;
  private static DefaultMutableTreeNode selectedNode = null;
  private static DefaultTreeModel       treeModel = null ;
  private static JTree         tree = null;

  public DeployDialog () {
    dialog = this ;
  }

  /**
   * Plugin start-up hook; it returns null, and the interface is built later in setMenuItem.
   */
  public String initPlugin (Plugin plugin) {
    return null ;
  }

  //
  // Implements interface MenuInterface
  //

  /** This method returns the string representing the root menu of the plugin */
  public String getRootMenu() {
    return "System" ;
  }

  /** This method returns the title of the menu managed by the plugin */
  public String getMenuTitle() {
    return "Deployment";
  }

  /** This method returns the menu tooltip text */
  public String getTooltipText() {
    return "Application instances management";
  }

  /**
   * Receives the menu entry and builds the whole window; the static tree fields stay null until
   * this runs.
   */
  public void setMenuItem(JMenuItem m) {
    menu = m;
    setTitle("Components Management");
    setModal(false);
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        menu.setEnabled(true);
        dialog.dispose();
      }
    });
    JPanel p = new JPanel();
    p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    getContentPane().add(p);
    p.setLayout(new BorderLayout());
    String status =
            "<html><font color=red size=+1><B>Deployed Applications</B></font></html>";
    JLabel l = new JLabel(status);
    l.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    p.add(l, "North");
    l.setHorizontalAlignment(JLabel.CENTER);
    // Create the tree
    rootNode = new DefaultMutableTreeNode(new DeploymentNode());
    treeModel = new DefaultTreeModel(rootNode);
    // With this setting a node is a leaf only when it does not allow children, so host nodes show
    // as folders even when they have no instances.
    treeModel.setAsksAllowsChildren(true);
    tree = new JTree(treeModel);
    tree.getSelectionModel().setSelectionMode (
         TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setShowsRootHandles(true);
    tree.putClientProperty("JTree.lineStyle","Angled");
    // Add tree event listener
    tree.addTreeWillExpandListener(this);
    // Add tree selection listener
    tree.addTreeSelectionListener(new TreeSelectionListener() {
      /** Method invoked when a node is selected */
      public void valueChanged(TreeSelectionEvent e) {
        DefaultMutableTreeNode node =
          (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        // Clearing the selection lets a second click on the same node fire again; the
        // clearSelection call itself fires this listener with no node, which returns at the null
        // check.
        tree.clearSelection();
        if (node == null) return;
        handleTreeSelection(node);
      }
    });
    // add renderer to the tree and register it to support tooltips
    tree.setCellRenderer(new DeploymentRenderer());
    // Registration is needed for the tooltips set by the renderer to appear.
    ToolTipManager.sharedInstance().registerComponent(tree);
    // add a scrolling panel
    JScrollPane jsp = new JScrollPane(tree);
    jsp.setPreferredSize(new Dimension(400, 200));
    jsp.setMinimumSize(new Dimension(400, 200));
    p.add(jsp, BorderLayout.CENTER);
    // add the close button
    JPanel p2 = new JPanel();
    p.add(p2, "South");
    JButton b = new JButton("Done");
    p2.add(b);
    // A mouse listener is used rather than an action listener, so only mouse clicks, not keyboard
    // activation, press Done.
    b.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        doneButtonClicked();
      }
    });
    pack();
    setResizable(true);
  }

  /**
   * Disables the menu entry until the window closes, then shows the window; the window is not
   * modal, so this returns at once.
   */
  public void menuSelected () {
    menu.setEnabled (false) ;
    setVisible(true) ;
  }

  /**
   * When access is no longer valid, the button does nothing and the window stays open.
   */
  private void doneButtonClicked () {
    // Check if the access to the management service is still valid
    if ( Gui.isAccessValid() )
      processWindowEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING)) ;
  }

  /** TreeWillExpandListener, when the tree expands */
  public void treeWillExpand (TreeExpansionEvent e) throws ExpandVetoException {
  }

  /** TreeWillExpandListener, when the tree collapses */
  public void treeWillCollapse (TreeExpansionEvent e) throws ExpandVetoException {
    // Not allowed to collapse deployed applications
    throw new ExpandVetoException(e);
  }

  /** Opens the creation dialog for a host node or the update dialog for an instance node */
  private void handleTreeSelection (DefaultMutableTreeNode node) {

    // Nothing opens while access to the management service is not valid.
    if ( !Gui.isAccessValid() )
      return ;

    DeploymentNode  n = (DeploymentNode) node.getUserObject();
    // A click on the root node matches neither test and does nothing.
    if ( n.getType() == DeploymentNode.HOST )
      CreateInstance.createInstance(n.getHost());
    else if ( n.getType() == DeploymentNode.INSTANCE )
      UpdateInstance.update(n.getInst());
  }

  /**
   * Empties the tree down to its root; reload is needed because removeAllChildren changes the
   * nodes without notifying the model's listeners.
   */
  static void databaseFailure () {
    SwingUtilities.invokeLater ( new Runnable() {
      public void run () {
        rootNode.removeAllChildren();
        // It is important to notify the tree model that the data has changed
        treeModel.reload (rootNode);
      }
    });
  }

  /**
   * Appends a host node that allows children and scrolls to it.
   */
  static void knownHostAdded (final String host) {
    SwingUtilities.invokeLater ( new Runnable() {
      public void run () {
        DefaultMutableTreeNode child = new DefaultMutableTreeNode(dialog.getDeploymentNode(host));
        child.setAllowsChildren(true);
        treeModel.insertNodeInto(child,rootNode,rootNode.getChildCount());
        tree.scrollPathToVisible(new TreePath(child.getPath()));
      }
    });
  }

  static void knownHostRemoved (final String host) {
    SwingUtilities.invokeLater ( new Runnable() {
      public void run () {
        // Row 0 is the root, so the search starts at row 1. Only rows the tree currently displays
        // are examined, and the first host with that name is removed.
        for (int i=1 ; i<tree.getRowCount() ; i++) {
          DefaultMutableTreeNode  current = (DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent();
          DeploymentNode          n = (DeploymentNode) current.getUserObject();
          if ( n.getType() == DeploymentNode.HOST && n.getHost().equals(host) ) {
            treeModel.removeNodeFromParent(current);
            break ;
          }
        }
      }
    });
  }

  static void activeHostAdded (final String host) {
    SwingUtilities.invokeLater ( new Runnable() {
      public void run () {
        for (int i=1 ; i<tree.getRowCount() ; i++) {
          DefaultMutableTreeNode  current = (DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent();
          DeploymentNode          n = (DeploymentNode) current.getUserObject();
          if ( n.getType() == DeploymentNode.HOST && n.getHost().equals(host) ) {
            // The node itself is unchanged; nodeChanged makes the tree redraw it, so the renderer
            // asks the manager again and colours the text green or black.
            treeModel.nodeChanged(current) ;
            break ;
          }
        }
      }
    });
  }

  static void activeHostRemoved (final String host) {
    SwingUtilities.invokeLater ( new Runnable() {
      public void run () {
        for (int i=1 ; i<tree.getRowCount() ; i++) {
          DefaultMutableTreeNode  current = (DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent();
          DeploymentNode          n = (DeploymentNode) current.getUserObject();
          if ( n.getType() == DeploymentNode.HOST && n.getHost().equals(host) ) {
            // Same redraw as in activeHostAdded; the renderer picks the new colour.
            treeModel.nodeChanged(current) ;
            break ;
          }
        }
      }
    });
  }

  static void instanceCreated (final AppInstance inst) {
    SwingUtilities.invokeLater ( new Runnable() {
      public void run () {
        for (int i=1 ; i<tree.getRowCount() ; i++) {
          DefaultMutableTreeNode  current = (DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent();
          DeploymentNode          n = (DeploymentNode) current.getUserObject();
          // The instance goes under the first displayed host node whose name matches its host;
          // nothing is added when that host has no displayed row.
          if ( n.getType() == DeploymentNode.HOST && n.getHost().equals(inst.getHost()) ) {
            DefaultMutableTreeNode  child = new DefaultMutableTreeNode(dialog.getDeploymentNode(inst));
            // Not allowing children makes the instance a leaf under the model's asksAllowsChildren
            // setting; scrollPathToVisible below also expands the host, so the new row appears.
            child.setAllowsChildren(false);
            treeModel.insertNodeInto(child,current,current.getChildCount());
            tree.scrollPathToVisible(new TreePath(child.getPath()));
            break ;
          }
        }
      }
    });
  }

  static void instanceUpdated (final AppInstance inst) {
    SwingUtilities.invokeLater ( new Runnable() {
      public void run () {
        for (int i=1 ; i<tree.getRowCount() ; i++) {
          DefaultMutableTreeNode  current = (DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent();
          DeploymentNode          n = (DeploymentNode) current.getUserObject();
          // Instances are matched by getInstance; the node's user object is replaced with one
          // built from the new AppInstance and then redrawn.
          if ( n.getType() == DeploymentNode.INSTANCE && n.getInst().getInstance().equals(inst.getInstance()) ) {
            current.setUserObject(dialog.getDeploymentNode(inst));
            treeModel.nodeChanged(current);
            break ;
          }
        }
      }
    });
  }

  static void instanceActive (final String instance) {
    SwingUtilities.invokeLater ( new Runnable() {
      public void run () {
        for (int i=1 ; i<tree.getRowCount() ; i++) {
          DefaultMutableTreeNode  current = (DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent();
          DeploymentNode          n = (DeploymentNode) current.getUserObject();
          // Redraws the first matching instance, so the renderer queries isInstanceActive again.
          if ( n.getType() == DeploymentNode.INSTANCE && n.getInst().getInstance().equals(instance) ) {
            treeModel.nodeChanged(current) ;
            break ;
          }
        }
      }
    });
  }

  static void instanceDeath (final String instance) {
    SwingUtilities.invokeLater ( new Runnable() {
      public void run () {
        for (int i=1 ; i<tree.getRowCount() ; i++) {
          DefaultMutableTreeNode  current = (DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent();
          DeploymentNode          n = (DeploymentNode) current.getUserObject();
          // There is no break here, so every displayed row for that instance is redrawn.
          if ( n.getType() == DeploymentNode.INSTANCE && n.getInst().getInstance().equals(instance) )
            treeModel.nodeChanged(current);
        }
      }
    });
  }

  static void instanceDestroyed (final String instance) {
    SwingUtilities.invokeLater ( new Runnable() {
      public void run () {
        for (int i=1 ; i<tree.getRowCount() ; i++) {
          DefaultMutableTreeNode  current = (DefaultMutableTreeNode) tree.getPathForRow(i).getLastPathComponent();
          DeploymentNode          n = (DeploymentNode) current.getUserObject();
          if ( n.getType() == DeploymentNode.INSTANCE && n.getInst().getInstance().equals(instance) ) {
            // After a removal the next row moves up to index i, so i is decremented to examine it
            // again; every matching row is removed.
            treeModel.removeNodeFromParent(current);
            i-- ;
          }
        }
      }
    });
  }

  /**
   * Factory helpers the static methods call through dialog, because DeploymentNode is an inner
   * class that needs an enclosing instance.
   */
  private DeploymentNode getDeploymentNode (String host) {
    return new DeploymentNode(host);
  }

  private DeploymentNode getDeploymentNode (AppInstance inst) {
    return new DeploymentNode(inst);
  }

  /** The user object for each tree node */
  private class DeploymentNode {

    /**
     * Node kinds: ROOT has neither a host nor an instance, HOST has only a host, and INSTANCE has
     * both, with the host taken from the instance.
     */
    private static final int ROOT     = 0 ;
    private static final int HOST     = 1 ;
    private static final int INSTANCE = 2 ;

    /** The node type */
    private int   type ;

    DeploymentNode () {
      type = ROOT ;
    }

    DeploymentNode (String host) {
      this.host = host ;
      type = HOST ;
    }

    DeploymentNode (AppInstance inst) {
      this.host = inst.getHost() ;
      this.inst = inst ;
      type = INSTANCE ;
    }

    /** Returns the node type */
    public int getType () {
      return type ;
    }

    /** The host attribute */
    private String  host = null ;

    public String getHost () {
      return host ;
    }

    /** The inst attribute */
    private AppInstance  inst = null ;

    public AppInstance getInst () {
      return inst ;
    }

    /**
     * Gives the label shown in the tree: a fixed title for the root, the host name, or the
     * instance's own text.
     */
    public String toString() {
      if ( type == ROOT )
        return "Deployed instances" ;
      else if ( type == HOST )
        return host ;
      else
        return inst.toString() ;
    }

  }

  /** The renderer for the deployment tree */
  private class DeploymentRenderer
    extends DefaultTreeCellRenderer {

    /**
     * The default leaf icon, saved at construction so that each call can restore it after a host
     * node has swapped in openIcon.
     */
    private Icon  leafIcon;

    public DeploymentRenderer () {
      super() ;
      leafIcon = getLeafIcon() ;
    }

    public Component getTreeCellRendererComponent (
                        JTree     tree,
                        Object    value,
                        boolean   selected,
                        boolean   expanded,
                        boolean   leaf,
                        int       row,
                        boolean   hasFocus) {
      DefaultMutableTreeNode  node = (DefaultMutableTreeNode) value;
      DeploymentNode          n = (DeploymentNode) node.getUserObject();
      AppInstance             inst = n.getInst() ;
      Color        c = null ;
      String       tooltip = null ;
      // One component renders every cell, so the leaf icon is reset on each call before the host
      // case may change it.
      setLeafIcon(leafIcon) ;
      switch ( n.getType() ) {

        case DeploymentNode.ROOT:
          c = Color.black ;
          tooltip = null ;
          break ;

        case DeploymentNode.HOST:
          this.setLeafIcon(openIcon);
          try {
            // Host text is green when the manager reports the host active, and black otherwise. It
            // is also black when the query fails, in which case the tooltip says deployment is not
            // possible now.
            c = Gui.getManager().isHostActive(n.getHost()) ? Color.green : Color.black;
            tooltip = "Click to deploy a new application on this host" ;
          } catch (Exception e) {
            c = Color.black ;
            tooltip = "Cannot deploy applications now" ;
          }
          break;

        default:
          // An instance whose state is not 2 is drawn red without asking the manager; otherwise it
          // is green or black, as for hosts.
          if ( inst.getState() != 2 ) {
           c = Color.red ;
          }
          else {
            try {
              c = Gui.getManager().isInstanceActive(inst.getInstance()) ? Color.green : Color.black;
            } catch (Exception e) {
              c = Color.black ;
            }
          }
          tooltip = "Click to view or update information on this instance" ;
          break ;
      }
      setTextNonSelectionColor(c) ;
      setToolTipText(tooltip) ;
      // Colour and tooltip are set before the superclass call, which applies the non-selection
      // colour to unselected cells and takes the label from the node's text.
      super.getTreeCellRendererComponent(
        tree, value, selected,expanded, leaf, row, hasFocus);
      return this ;
    }

  }

}
