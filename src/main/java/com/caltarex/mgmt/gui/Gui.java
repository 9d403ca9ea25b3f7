package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.Alarm;
import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.bos.HostState;
import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.manager.Manager;
import com.caltarex.mgmt.manager.ManagerException;
import com.caltarex.mgmt.manager.ManagerInterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.net.InetAddress;
import java.util.Date;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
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

public class Gui implements ManagerInterface, ActionListener,
		TreeWillExpandListener {

	private static String password;

	public static String getPassword() {
		return password;
	}

	static void setPassword(String p) {
		password = p;
	}

	private static String helpPath;

	public static String getHelpPath() {
		return helpPath;
	}

	private static JFrame frame = new JFrame("Proxy Platform Monitoring");
	private static Manager manager;
	private static boolean queryUser;

	public static JFrame getMainFrame() {
		return frame;
	}

	public static Manager getManager() {
		return manager;
	}

	public static void main(String[] args) {
		queryUser = true;
		// A single "nopass" argument turns off all password prompts.
		if (args.length == 1 && args[0].equals("nopass"))
			queryUser = false;
		new Gui();
	}

	private Vector menuList = new Vector();
	private static Password passDialog;

	private static DefaultMutableTreeNode actRoot;
	private static DefaultMutableTreeNode alarmRoot;
	private static DefaultTreeModel actModel;
	private static DefaultTreeModel alarmModel;
	private static JTree actTree;
	private static JTree alarmTree;

	// Main constructor.
	private Gui() {
		// Derived from the package, e.g. "gwutils/com/caltarex/mgmt/gui/help/".
		helpPath = "gwutils/"
				+ getClass().getPackage().getName().replace('.', '/') + "/help/";
		passDialog = new Password();
		// The password entry is added first, so its menu comes before any plugin menus.
		menuList.add(passDialog);

		try {
			manager = new Manager(this);
		} catch (ManagerException me) {
			JOptionPane.showMessageDialog(frame,
					"Unable to initialize manager API.\n" + me, "Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		// Build up the list of menu items from the plugin table
		Set<Plugin> plugins = null;
		try {
			plugins = manager.getPluginList();
		} catch (ManagerException me) {
			JOptionPane.showMessageDialog(frame,
					"Unable to retrieve plugin list.\n" + me, "Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		// Only "Watcher" plugins become menu entries. Any plugin that fails to load or to
		// initialise ends the program.
		for (Plugin plugin : plugins) {
			if (plugin.getType().equals("Watcher")) {
				try {
					// The handler is loaded with the class loader of the plugin object.
					MenuInterface mh = (MenuInterface) Beans.instantiate(plugin.getClass()
							.getClassLoader(), plugin.getHandlerClass());
					String error = mh.initPlugin(plugin);
					if (error != null) {
						JOptionPane.showMessageDialog(frame, "Plugin class "
								+ plugin.getHandlerClass() + " initialization failure\n" + error, "Error",
								JOptionPane.ERROR_MESSAGE);
						System.exit(1);
					}
					menuList.add(mh);
				}
				catch (Exception ee) {
					JOptionPane.showMessageDialog(frame, "Unable to instantiate plugin class "
							+ plugin.getHandlerClass(), "Error", JOptionPane.ERROR_MESSAGE);
					System.exit(1);
				}
			}
		}

		// Initialize the GUI
		screenInit();

		// Identify the operator for the operation log
		try {
			manager.setUserId(System.getProperty("user.id") + "@"
					+ InetAddress.getLocalHost().toString());
		} catch (Exception ignore) {
			System.out
					.println("User not identified to operation log: unable to retrieve user name");
		}

		// Activate the manager
		manager.start();

		// Get the currrent password
		password = passDialog.menuSelected(1, queryUser);
		if (password == null)
			System.exit(1);

		frame.setVisible(true);
	}

	// Initialize the GUI
	private void screenInit() {
		// Setup the menu bar
		JMenuBar menubar = new JMenuBar();
		frame.setJMenuBar(menubar);
		// Generate the list of items for each menu
		Vector roots = new Vector();
		// Root menus appear in order of first use, and items sharing a root menu name are grouped
		// under it.
		for (int i = 0; i < menuList.size(); i++) {
			MenuInterface menu = (MenuInterface) menuList.elementAt(i);
			// Find the root menu item, if it exists
			JMenu root = null;
			int j;
			for (j = 0; j < roots.size(); j++) {
				root = (JMenu) roots.elementAt(j);
				if (menu.getRootMenu().equals(root.getText()))
					break;
			}
			if (j == roots.size()) {
				// Root menu not found, so add to menubar
				root = new JMenu(menu.getRootMenu());
				menubar.add(root);
				roots.add(root);
			}
			// Generate a menu item for the given root menu
			JMenuItem item = new JMenuItem(menu.getMenuTitle());
			item.setToolTipText(menu.getTooltipText());
			// This tag must match the root menu and title test in actionPerformed.
			String tag = root.getText() + "/" + menu.getMenuTitle();
			item.setActionCommand(tag);
			item.addActionListener(this);
			menu.setMenuItem(item);
			root.add(item);
		}
		// Create the main panel
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		frame.getContentPane().add(panel);
		// Create the layout for the contenct pane
		panel.setLayout(new BorderLayout());

		// Create the main title
		JLabel title = new JLabel(
				"<html><font color=red size=+1><B>Proxy Platform Management</B></font></html>");
		title.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(title, BorderLayout.NORTH);
		title.setHorizontalAlignment(SwingConstants.CENTER);

		// Create the sub-panel for the two trees
		JPanel comp = new JPanel();
		panel.add(comp, BorderLayout.CENTER);
		comp.setLayout(new BoxLayout(comp, BoxLayout.X_AXIS));

		// Create the application activity tree
		{
			ActivityNode node = new ActivityNode();
			actRoot = new DefaultMutableTreeNode(node);
			actModel = new DefaultTreeModel(actRoot);
			actTree = new JTree(actModel);
			actTree.setToolTipText("Select a host or application for details");
			actTree
					.getSelectionModel()
					.setSelectionMode(
							TreeSelectionModel.SINGLE_TREE_SELECTION);
			actTree.setShowsRootHandles(true);
			actTree.putClientProperty("JTree.lineStyle", "Angled");
			actTree.addTreeWillExpandListener(this);
			actTree.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					// clearSelection below fires this listener again with no selection, and the
					// null check ends that second call. Clearing also lets the same row be clicked
					// again.
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) actTree
							.getLastSelectedPathComponent();
					// Always unselect the current selection
					actTree.clearSelection();
					if (node == null)
						return; // Nothing is selected
					ActivityNode anode = (ActivityNode) node.getUserObject();
					Gui.handleActTreeSelection(anode);
				}
			});
			actTree.setCellRenderer(new ActRenderer());
			ToolTipManager.sharedInstance().registerComponent(actTree);
			JScrollPane scrollPane = new JScrollPane(actTree);
			scrollPane.setPreferredSize(new Dimension(280, 300));
			scrollPane.setMinimumSize(new Dimension(280, 300));
			comp.add(scrollPane);
		}

		// Create the alarm tree
		{
			alarmRoot = new DefaultMutableTreeNode(new AlarmNode());
			alarmModel = new DefaultTreeModel(alarmRoot);
			alarmTree = new JTree(alarmModel);
			alarmTree
					.getSelectionModel()
					.setSelectionMode(
							TreeSelectionModel.SINGLE_TREE_SELECTION);
			alarmTree.setShowsRootHandles(true);
			alarmTree.putClientProperty("JTree.lineStyle", "Angled");
			alarmTree.addTreeWillExpandListener(this);
			alarmTree.addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) alarmTree
							.getLastSelectedPathComponent();
					// Always unselect the current selection
					alarmTree.clearSelection();
					if (node == null)
						return; // Nothing is selected
					Gui.handleAlarmTreeSelection(node);
				}
			});
			alarmTree.setCellRenderer(new AlarmRenderer());
			ToolTipManager.sharedInstance().registerComponent(alarmTree);
			JScrollPane scrollPane = new JScrollPane(alarmTree);
			scrollPane.setPreferredSize(new Dimension(620, 300));
			scrollPane.setMinimumSize(new Dimension(620, 300));
			comp.add(scrollPane);
		}

		// Add a window listener to handle closing of the window
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});

		// Size and place the main window
		frame.setSize(500, 400);
		frame.pack();
	}

	// The tree event handler methods
	public void treeWillExpand(TreeExpansionEvent event)
			throws ExpandVetoException {
	}

	/**
	 * Vetoing every collapse keeps all nodes expanded, so the row scans below (getRowCount and
	 * getPathForRow) reach every node in both trees. Without this, collapsed hosts would be
	 * skipped and duplicates would be added.
	 */
	public void treeWillCollapse(TreeExpansionEvent event)
			throws ExpandVetoException {
		throw new ExpandVetoException(event);
	}

	// Action Listener for the menus
	public void actionPerformed(ActionEvent event) {
		String action = event.getActionCommand();
		// Every entry whose tag matches is run, and each one passes the idle check first.
		for (int i = 0; i < menuList.size(); i++) {
			MenuInterface menu = (MenuInterface) menuList.elementAt(i);
			if (action.equals(menu.getRootMenu() + "/" + menu.getMenuTitle()))
				if (isAccessValid())
					menu.menuSelected();
		}
	}

	/**
	 * Set when the class loads, so the first check measures idle time from start-up.
	 */
	private static long lastAccess = (new Date()).getTime();

	public static boolean isAccessValid() {
		int idleTimer = 0;
		try {
			idleTimer = Integer.parseInt((String) manager.getPublicPropertyValue(
					"System Configuration", "watcher.IdleTimer").getValue());
		} catch (Exception me) {
			JOptionPane
					.showMessageDialog(
							frame,
							"Unable to retrieve idle timer property value.\nThe database is probably not running",
							"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The property is in minutes, e.g. 5 becomes 300000 ms.
		idleTimer *= 60000; // Change to milliseconds
		// A value of 0 or the "nopass" start option turns off the idle check.
		if (idleTimer == 0 || !queryUser)
			return true; // No timer or user query not needed: just return true
		// See if idle timer has expired since last access
		long current = (new Date()).getTime();
		// lastAccess is updated only when access is granted. After a cancelled password prompt,
		// the next action prompts again.
		if ((current - lastAccess) > idleTimer) {
			if (passDialog.menuSelected(2, queryUser) == null)
				return false;
		}
		lastAccess = current;
		return true;
	}

	// Handle the selection that occurred on an entry in the activity tree
	private static void handleActTreeSelection(ActivityNode node) {
		if (!isAccessValid())
			return;
		if (node.getType() == ActivityNode.ACTIVE_APPLICATION)
			Dialogs.showApplicationDialog((AppState) node.getReportingObject());
		else if (node.getType() == ActivityNode.KNOWN_APPLICATION)
			JOptionPane.showMessageDialog(frame,
					"This application cannot be monitored", "Error",
					JOptionPane.ERROR_MESSAGE);
		else if (node.getType() == ActivityNode.ACTIVE_HOST) {
			try {
				if (manager.isHostKnown(node.getHost())) {
					Dialogs.showHostDialog(node.getHost(), (HostState) node
							.getReportingObject());
					return;
				}
			} catch (Exception me) {
			}
			JOptionPane.showMessageDialog(frame,
					"This host cannot be monitored", "Error",
					JOptionPane.ERROR_MESSAGE);
		} else if (node.getType() == ActivityNode.KNOWN_HOST) {
			try {
				if (manager.isHostKnown(node.getHost())) {
					Dialogs.showHostDialog(node.getHost(), null);
					return;
				}
			} catch (Exception me) {
			}
			JOptionPane.showMessageDialog(frame,
					"This host cannot be monitored", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	// Handle the selection that occurred on an entry in the alarm tree
	private static void handleAlarmTreeSelection(DefaultMutableTreeNode node) {
		if (!isAccessValid())
			return;
		AlarmNode anode = (AlarmNode) node.getUserObject();
		int nodeType = anode.getType();
		if (nodeType == AlarmNode.ROOT) {
			// A null host means the dialog covers alarms from every host.
			AlarmRemover.showAlarmRemoveDialog(null);
		} else if (nodeType == AlarmNode.HOST) {
			AlarmRemover.showAlarmRemoveDialog(anode.getHost());
		} else { // The node is a leaf node, so remove it from the tree (with
					// confirmation)
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node
					.getParent();
			// After confirmation, a host node is removed with its last alarm, so no empty host
			// nodes remain.
			if (Confirm.confirm(frame, 15)) {
				if (parent == alarmRoot) // No host nodes, just alarm nodes, so remove
											// the node directly
					alarmModel.removeNodeFromParent(node);
				else // Remove either the parent if the node is the only child, or
						// just the node
					alarmModel.removeNodeFromParent((parent.getChildCount() == 1 ? parent
							: node));
			}
		}
	}

	// Clear alarms for a particular host or all
	static void clearAlarms(String hostId, boolean alarms, boolean events,
			boolean notifications) {
		// Nodes are collected first and removed afterwards, because removing while walking rows
		// would shift the row indexes.
		Vector list = new Vector();
		// Remove the selected kinds of messages
		for (int i = 1; i < alarmTree.getRowCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) alarmTree
					.getPathForRow(i).getLastPathComponent();
			AlarmNode anode = (AlarmNode) node.getUserObject();
			if (anode.getType() == AlarmNode.ALARM
					&& (hostId == null || hostId.equals(anode.getHost()))) {
				// An alarm is removed if any of its kinds is selected.
				if (anode.getAlarm().isNotification() && notifications)
					list.add(node);
				else if (anode.getAlarm().isEvent() && events)
					list.add(node);
				else if (anode.getAlarm().isAlarm() && alarms)
					list.add(node);
			}
		}
		for (int i = 0; i < list.size(); i++)
			alarmModel.removeNodeFromParent((DefaultMutableTreeNode) list
					.elementAt(i));
		// Remove the host-only nodes
		list.clear();
		// A second pass removes host nodes left without alarms by the first pass.
		for (int i = 1; i < alarmTree.getRowCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) alarmTree
					.getPathForRow(i).getLastPathComponent();
			AlarmNode anode = (AlarmNode) node.getUserObject();
			if (anode.getType() == AlarmNode.HOST
					&& node.getChildCount() == 0)
				list.add(node);
		}
		for (int i = 0; i < list.size(); i++)
			alarmModel.removeNodeFromParent((DefaultMutableTreeNode) list
					.elementAt(i));
	}

	// Add a new alarm to the alarm tree
	public void addAlarm(final Alarm alarm) {
		// See if the given alarm level is enabled
		if (!isAlarmEnabled(alarm.getLevel()))
			return;
		// Add the alarm to the tree on the AWT thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DefaultMutableTreeNode parent = null;
				if (alarm.getHost() != null) { // Has host, so check for it in the
												// tree
					boolean found = false;
					// Row 0 is the root, so the scan starts at 1. Only the first HOST node with
					// the same host name is reused.
					for (int i = 1; i < alarmTree.getRowCount(); i++) {
						parent = (DefaultMutableTreeNode) alarmTree
								.getPathForRow(i).getLastPathComponent();
						AlarmNode node = (AlarmNode) parent
								.getUserObject();
						if (node.getType() == AlarmNode.HOST
								&& node.getHost().equals(alarm.getHost())) {
							found = true;
							break;
						}
					}
					// scrollPathToVisible also expands the ancestors, so the new node becomes a
					// row that later scans can find.
					if (!found) { // Host not found, so add to the tree
						AlarmNode anode = new AlarmNode(alarm.getHost());
						parent = new DefaultMutableTreeNode(anode);
						alarmModel.insertNodeInto(parent, alarmRoot, alarmRoot
								.getChildCount());
						alarmTree.scrollPathToVisible(new TreePath(parent
								.getPath()));
					}
				} else {
					parent = alarmRoot;
				}
				// Now insert the node
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(
						new AlarmNode(alarm));
				alarmModel.insertNodeInto(node, parent, parent.getChildCount());
				alarmTree.scrollPathToVisible(new TreePath(node.getPath()));
				// Runs after the insert so the row is redrawn and re-measured with the alarm text.
				alarmModel.nodeChanged(node);
			}
		});

	}

	// See if the given alarm level is enabled. This routine checks to see if the
	// DB property
	// watcher.AlarmLevels has changed, and resets the flags accordingly.
	// Only notifications, events and alarms are configurable; the other levels
	// stay enabled.
	private static String oldLevels = null;
	private static boolean[] enabledLevels;

	/**
	 * Levels range from 0 to 4, and anything else is reported as disabled. Only levels 0-2 are
	 * driven by the property, and levels 3 and 4 stay enabled. If the property cannot be read, the
	 * last known flags are used.
	 */
	private static boolean isAlarmEnabled(int level) {
		if (oldLevels == null) {
			oldLevels = "";
			enabledLevels = new boolean[5];
			enabledLevels[0] = false;
			enabledLevels[1] = true;
			enabledLevels[2] = true;
			enabledLevels[3] = true;
			enabledLevels[4] = true;
		}
		if (level < 0 || level >= 5)
			return false;
		// Has the levelsSetting changed?
		PropValue pv = null;
		try {
			pv = manager.getPublicPropertyValue("System Configuration",
					"watcher.AlarmLevels");
		} catch (Exception e) {
			return enabledLevels[level];
		}
		String levelsSetting = (String) pv.getValue();
		// The value is reparsed only when it changes.
		if (levelsSetting.equals(oldLevels))
			return enabledLevels[level];
		// Parse the new value
		enabledLevels[0] = levelsSetting
				.indexOf("NOTIF") != -1;
		enabledLevels[1] = levelsSetting
				.indexOf("EVENT") != -1;
		enabledLevels[2] = levelsSetting
				.indexOf("ALARM") != -1;
		oldLevels = levelsSetting;
		return enabledLevels[level];
	}

	// ---------------------------------------------------------------------------
	// ManagerInterface implementation
	// ---------------------------------------------------------------------------

	// Handle the failure of the host database. Remove all hosts and applications
	// from the activity tree.
	// Also, remove all open dialogs, and write an
	// alarm
	public void databaseFailure() {
		// Remove all hosts from the activity tree on the AWT thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				actTree.getRowCount();
				// removeAllChildren does not notify the model, so reload is needed to refresh the display.
				actRoot.removeAllChildren();
				actModel.reload(actRoot);
			}
		});
		// Remove all open dialogs
		Dialogs.removeAllDialogs();
		// Write an alarm
		Alarm alarm = new Alarm(null, null, null, 4,
				1,
				"Database has gone down. No monitoring possible");
		addAlarm(alarm);
		// Update the deploy dialog
		DeployDialog.databaseFailure();
	}

	// Handle adding a host (add immediately to activity tree)
	public void knownHostAdded(final String hostName) {
		// Add node on AWT thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Both known and active hosts count as present, so a host is never listed twice.
				for (int i = 1; i < actTree.getRowCount(); i++) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) actTree
							.getPathForRow(i).getLastPathComponent();
					ActivityNode anode = (ActivityNode) node
							.getUserObject();
					if (anode.getType() == ActivityNode.ACTIVE_HOST
							|| anode.getType() == ActivityNode.KNOWN_HOST) {
						if (anode.getHost().equals(hostName))
							return;
					}
				}
				addKnownHost(hostName);
			}
		});
		// Update the deploy dialog
		DeployDialog.knownHostAdded(hostName);
	}

	// Handle removing a host (remove immediately from activity tree)
	public void knownHostRemoved(final String hostName) {
		// Remove node on AWT thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 1; i < actTree.getRowCount(); i++) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) actTree
							.getPathForRow(i).getLastPathComponent();
					ActivityNode anode = (ActivityNode) node
							.getUserObject();
					// Only a known-host node with no applications is removed. Active hosts and
					// hosts still holding applications stay in the tree.
					if (anode.getType() == ActivityNode.KNOWN_HOST) {
						if (anode.getHost().equals(hostName)) {
							if (node.getChildCount() == 0) // Remove only if not
															// active
								actModel.removeNodeFromParent(node);
							return;
						}
					}
				}
			}
		});
		// Update the deploy dialog
		DeployDialog.knownHostRemoved(hostName);
		// Write an alarm
		Alarm alarm = new Alarm(hostName, null, null,
				4, 3,
				"Known host removed");
		addAlarm(alarm);
	}

	// Handle adding a host (add active node to the activity tree)
	public void activeHostAdded(final HostState hostState) {
		// Add node on AWT thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 1; i < actTree.getRowCount(); i++) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) actTree
							.getPathForRow(i).getLastPathComponent();
					ActivityNode anode = (ActivityNode) node
							.getUserObject();
					// A known host is upgraded in place, so any applications already under it are
					// kept.
					if (anode.getType() == ActivityNode.KNOWN_HOST) {
						if (anode.getHost().equals(hostState.getHost())) {
							node.setUserObject(new ActivityNode(hostState));
							// Show any changes
							actModel.nodeChanged(node);
							return;
						}
					}
				}
				// Node not found, so add a new one
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(
						new ActivityNode(hostState));
				actModel.insertNodeInto(node, actRoot, actRoot.getChildCount());
				actTree.scrollPathToVisible(new TreePath(node.getPath()));
				// Show any changes
				actModel.nodeChanged(node);
			}
		});
		// Update the deploy dialog
		DeployDialog.activeHostAdded(hostState.getHost());
	}

	// Handle an active host being removed (modify the activity node to the host
	// only)
	public void activeHostRemoved(final HostState hostState) {
		// Remove the node on the AWT thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = 1; i < actTree.getRowCount(); i++) {
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) actTree
							.getPathForRow(i).getLastPathComponent();
					ActivityNode anode = (ActivityNode) node
							.getUserObject();
					if (anode.getType() == ActivityNode.ACTIVE_HOST) {
						if (anode.getHost().equals(hostState.getHost())) {
							// If applications remain, the node is downgraded to a known host so
							// they keep their parent.
							if (node.getChildCount() == 0) {
								// No children: just remove the node
								actModel.removeNodeFromParent(node);
							} else {
								// Replace the node by the host
								ActivityNode anode2 = new ActivityNode(
										hostState.getHost());
								node.setUserObject(anode2);
								// Show any changes
								actModel.nodeChanged(node);
							}
							return;
						}
					}
				}
			}
		});
		// Remove active dialog, if exists
		Dialogs.removeHostDialog(hostState.getHost(), true);
		// Write an alarm
		Alarm alarm = new Alarm(hostState.getHost(), null, null,
				4, 8,
				"Host monitoring stopped");
		addAlarm(alarm);

		// Update the deploy dialog
		DeployDialog.activeHostRemoved(hostState.getHost());
	}

	// Instance created (modify immediately)
	public void instanceCreated(AppInstance instance, boolean state) {
		// Create the alarm
		if (state) {
			Alarm alarm = new Alarm(instance.getHost(), instance.getName(),
					instance.getInstance(), 3,
					9, "Instance created");
			addAlarm(alarm);
		}
		// Update the deploy dialog
		DeployDialog.instanceCreated(instance);
		// Also notify the upgrade dialog
		UpgradeDialog.instanceUpdated();
	}

	// Instance updated
	public void instanceUpdated(AppInstance instance) {
		DeployDialog.instanceUpdated(instance);
		UpgradeDialog.instanceUpdated();
	}

	// Instance destroyed
	public void instanceDestroyed(AppInstance instance) {
		// Create the alarm
		Alarm alarm = new Alarm(instance.getHost(), instance.getName(),
				instance.getInstance(), 4,
				10, "Instance destroyed");
		addAlarm(alarm);
		// Update the deploy dialog
		DeployDialog.instanceDestroyed(instance.getInstance());
	}

	// Added a new active application: add it to the activity tree
	public void activeApplicationAdded(final AppState app) {
		// Add node on AWT thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// An empty parent means a top-level application, which hangs under its host node.
				// Otherwise it hangs under the application node whose instance equals the parent
				// name.
				boolean matchChildren = !app.getParent().equals("");
				boolean nodeFound = false;
				DefaultMutableTreeNode parent = null;
				for (int i = 1; i < actTree.getRowCount(); i++) {
					parent = (DefaultMutableTreeNode) actTree.getPathForRow(i)
							.getLastPathComponent();
					ActivityNode anode = (ActivityNode) parent
							.getUserObject();
					if (!matchChildren) {
						if ((anode.getType() == ActivityNode.ACTIVE_HOST || anode
								.getType() == ActivityNode.KNOWN_HOST)) {
							if (anode.getHost().equals(app.getHost())) {
								nodeFound = true;
								break;
							}
						}
					} else {
						String name = null;
						if (anode.getType() == ActivityNode.ACTIVE_APPLICATION)
							name = anode.getInstance();
						else if (anode.getType() == ActivityNode.KNOWN_APPLICATION)
							name = anode.getInstance();
						else
							continue;
						if (name.equals(app.getParent())) {
							nodeFound = true;
							break;
						}
					}
				}
				// Check if a fake node must be added - either the host or parent is
				// unknown
				if (!nodeFound) {
					if (matchChildren) {
						parent = addFakeApplication(app.getHost(), app.getParent());
					} else {
						parent = addKnownHost(app.getHost());
					}
				}

				// If at a top level (no parent), check if the application case a fake
				// node to be changed
				if (!matchChildren) {
					for (int j = 1; j < actTree.getRowCount(); j++) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) actTree
								.getPathForRow(j).getLastPathComponent();
						ActivityNode anode = (ActivityNode) node
								.getUserObject();
						if (anode.getType() == ActivityNode.KNOWN_APPLICATION) {
							if (anode.getInstance()
									.equals(app.getInstance())) {
								node.setUserObject(new ActivityNode(app));
								actModel.nodeChanged(node);
								return;
							}
						}
					}
				}

				// Else, create a new node for the activity
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(
						new ActivityNode(app));
				actModel.insertNodeInto(node, parent, parent.getChildCount());
				actTree.scrollPathToVisible(new TreePath(node.getPath()));
			}
		});
		// Write an alarm
		Alarm alarm = new Alarm(app.getHost(), app.getName(),
				app.getInstance(), 3,
				19, "Instance is up");
		addAlarm(alarm);
		// If top level application, update the deploy dialog
		if (app.getParent().equals(""))
			DeployDialog.instanceActive(app.getInstance());
	}

	// Updated an active application
	public void activeApplicationUpdated(AppState app) {
		// Just modify the app dialog
		Dialogs.refreshApplicationDialog(app);
	}

	// Removed an active application
	public void activeApplicationRemoved(final AppState app) {
		// Update the activity tree on the AWT thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DefaultMutableTreeNode node = null;
				// Search for the node with the given instance ID and remove it
				for (int i = 0; i < actTree.getRowCount(); i++) {
					node = (DefaultMutableTreeNode) actTree.getPathForRow(i)
							.getLastPathComponent();
					ActivityNode anode = (ActivityNode) node
							.getUserObject();
					if (anode.getType() != ActivityNode.ACTIVE_APPLICATION)
						continue;
					AppState state = (AppState) anode.getReportingObject();
					if (state.getInstance().equals(app.getInstance())) {
						if (node.getChildCount() == 0) {
							// No children: remove the node
							DefaultMutableTreeNode parent = (DefaultMutableTreeNode) node
									.getParent();
							actModel.removeNodeFromParent(node);
							// Remove the parent for several reasons:
							// - if the parent is a local host with no children. If
							// it has children, then
							// it was holding other applications, and thus it is not
							// a dynamic node
							// - if the parent is a non-top level application. If it
							// has children, then
							// it is also a parent for other non-top level
							// applications, so it is not a dynamic node.
							// If neither of these cases is the one, then no more
							// cleaning is needed
							if (parent.getChildCount() == 0) {
								ActivityNode anode2 = (ActivityNode) parent
										.getUserObject();
								try {
									// A known host is removed only if the manager no longer knows
									// it. An exception from the manager leaves it in place.
									if (anode2.getType() == ActivityNode.KNOWN_HOST) {
										if (!manager.isHostKnown(anode2.getHost()))
											actModel.removeNodeFromParent(parent);
										return;
									}
								} catch (Exception e) {
									// Ignore, so do not remove the host
								}
								// Now, check non-top level application
								if (anode2.getType() == ActivityNode.KNOWN_APPLICATION) {
									// Check its parent: delete it only if it has no
									// children
									DefaultMutableTreeNode node2 = (DefaultMutableTreeNode) parent
											.getParent();
									actModel.removeNodeFromParent(parent);
									if (node2.getChildCount() == 0) {
										// If now no parent, and node is not known
										// host, then remove it
										anode2 = (ActivityNode) node2
												.getUserObject();
										try {
											if (anode2.getType() != ActivityNode.KNOWN_HOST
													|| manager.isHostKnown(anode2
															.getHost()))
												return;
											actModel.removeNodeFromParent(node2);
											return;
										} catch (Exception e) {
											// Exception means that node is not known
											// host, so return (do not remove it)
											return;
										}
									}
								}
							}

						} else {
							// Has children: change the active application tp a known
							// application
							ActivityNode anode2 = new ActivityNode(app
									.getHost(), app.getInstance());
							node.setUserObject(anode2);
							// Show any changes
							actModel.nodeChanged(node);
						}
						return;
					}
				}
			}
		});
		// Remove active dialog, if exists
		Dialogs.removeApplicationDialog(app.getInstance());
		// Write an alarm
		Alarm alarm = new Alarm(app.getHost(), app.getName(),
				app.getInstance(), 4,
				21, "Instance went down");
		addAlarm(alarm);
		// If top level application, update the deploy dialog
		if (app.getParent().equals(""))
			DeployDialog.instanceDeath(app.getInstance());

	}

	// Added an alarm
	public void alarmReceived(Alarm alarm) {
		addAlarm(alarm);
	}

	// ---------------------------------------------------------------------------
	// Tree management routines
	// ---------------------------------------------------------------------------

	// Add a new known host to the activity tree
	private DefaultMutableTreeNode addKnownHost(String host) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(new ActivityNode(
				host));
		actModel.insertNodeInto(node, actRoot, actRoot.getChildCount());
		actTree.scrollPathToVisible(new TreePath(node.getPath()));
		return node;
	}

	// Add a new application fake node to the activity tree, for a known host or
	// instance
	private DefaultMutableTreeNode addFakeApplication(String host, String parent) {
		DefaultMutableTreeNode node = null;
		// Search for the host in the tree - either a known host or an active
		// host
		boolean found = false;
		// Row 0 is the root and is skipped.
		for (int i = 1; i < actTree.getRowCount(); i++) {
			node = (DefaultMutableTreeNode) actTree.getPathForRow(i)
					.getLastPathComponent();
			ActivityNode anode = (ActivityNode) node.getUserObject();
			int type = anode.getType();
			if (type == ActivityNode.KNOWN_HOST
					|| type == ActivityNode.ACTIVE_HOST) {
				if (anode.getHost().equals(host)) {
					found = true;
					break;
				}
			}
		}
		// If host not found, add it
		if (!found) {
			node = addKnownHost(host);
		}
		// Add the fake application node
		DefaultMutableTreeNode child = new DefaultMutableTreeNode(
				new ActivityNode(host, parent));
		actModel.insertNodeInto(child, node, node.getChildCount());
		actTree.scrollPathToVisible(new TreePath(child.getPath()));
		return child;
	}

	// ---------------------------------------------------------------------------
	// Model objects
	// ---------------------------------------------------------------------------

	/** Activity Node **/
	private class ActivityNode {
		private static final int ROOT = 0;
		private static final int KNOWN_HOST = 1;
		private static final int ACTIVE_HOST = 2;
		private static final int KNOWN_APPLICATION = 3;
		private static final int ACTIVE_APPLICATION = 4;
		private int type;

		ActivityNode() {
			type = ROOT;
		}

		ActivityNode(String host) {
			type = KNOWN_HOST;
			this.host = host;
		}

		ActivityNode(String host, String parentName) {
			type = KNOWN_APPLICATION;
			this.host = host;
			this.instance = parentName;
		}

		ActivityNode(final HostState hostState) {
			type = ACTIVE_HOST;
			this.host = hostState.getHost();
			this.reportingObject = hostState;
		}

		ActivityNode(final AppState appState) {
			type = ACTIVE_APPLICATION;
			this.host = appState.getHost();
			this.instance = appState.getInstance();
			this.reportingObject = appState;
		}

		public int getType() { return type; }
		
		private String host = null;

		public String getHost() { return host; }
		
		private String instance = null;

		public String getInstance() { return instance; }
		
		private Object reportingObject = null;
		
		public Object getReportingObject() {
			return reportingObject;
		}

		public String toString() {
			switch (type) {
			case ROOT:
				return "Platform Activity";
			case KNOWN_HOST:
			case ACTIVE_HOST:
				return host;
			case ACTIVE_APPLICATION:
				return ((AppState) reportingObject).toString();
			case KNOWN_APPLICATION:
				return instance;
			}
			return "Platform Activity";
		}
	}

	/** Alarm Node **/
	private class AlarmNode {
		private static final int ROOT = 0;
		private static final int HOST = 1;
		private static final int ALARM = 2;
		private int type;

		AlarmNode() {
			type = ROOT;
		}

		AlarmNode(String host) {
			type = HOST;
			this.host = host;
		}

		AlarmNode(Alarm alarm) {
			type = ALARM;
			this.host = alarm.getHost();
			this.alarm = alarm;
		}

		public int getType() { return type; }
		
		private String host = null;

		public String getHost() { return host; }
		
		private Alarm alarm = null;

		public Alarm getAlarm() { return alarm; }
		
		public String toString() {
			if (type == ROOT)
				return "Alarms";
			if (type == HOST)
				return host;
			return alarm.toString();
		}

	}

	/** Cell renderer for the activity tree **/
	private class ActRenderer extends DefaultTreeCellRenderer {
		private Icon leafIcon;

		public ActRenderer() {
			leafIcon = getLeafIcon();
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			ActivityNode anode = (ActivityNode) node.getUserObject();
			// Restores the default leaf icon, because an active host row replaces it with the open
			// icon.
			setLeafIcon(leafIcon); // Reset
			switch (anode.getType()) {
			case ActivityNode.ACTIVE_APPLICATION:
				setToolTipText("Click to view information on this application");
				AppState appState = (AppState) anode.getReportingObject();
				// Blue marks applications run through sudo, and green marks the other active
				// applications.
				setTextNonSelectionColor(appState.useSudo() ? Color.blue
						: Color.green);
				break;
			case ActivityNode.ACTIVE_HOST:
				setLeafIcon(openIcon);
				setToolTipText("Click to view information on this host");
				setTextNonSelectionColor(Color.green);
				break;
			case ActivityNode.KNOWN_APPLICATION:
				setToolTipText("Application not monitorable");
				appState = (AppState) anode.getReportingObject();
				setTextNonSelectionColor(Color.black);
				break;
			case ActivityNode.KNOWN_HOST:
				boolean known = false;
				try {
					// The manager is queried on every repaint. An exception is treated as an
					// unknown host.
					known = manager.isHostKnown(anode.getHost());
				} catch (Exception e) {
				}
				if (known)
					setToolTipText("Click to start monitoring on this host");
				else
					setToolTipText("Unknown Host. No selection possible");
				setTextNonSelectionColor(Color.black);
				break;
			case ActivityNode.ROOT:
				setToolTipText(null);
				setTextNonSelectionColor(Color.black);
				break;
			}
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
					row, hasFocus);
			return this;
		}
	}

	/** Cell renderer for the alarm tree **/
	private class AlarmRenderer extends DefaultTreeCellRenderer {
		public AlarmRenderer() {
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			AlarmNode anode = (AlarmNode) node.getUserObject();
			if (anode.getType() == AlarmNode.ALARM) {
				setToolTipText("Click to remove this message");
				setTextNonSelectionColor(anode.getAlarm().isAlarm() ? Color.red
						: Color.black);
			} else {
				setToolTipText("Click to select messages to remove");
				setTextNonSelectionColor(Color.black);
			}
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf,
					row, hasFocus);
			return this;
		}
	}

}
