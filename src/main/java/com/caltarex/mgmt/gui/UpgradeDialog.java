/*
 * Lists the applications the manager reports as needing an upgrade and, for the one chosen, the
 * hosts where it needs it, then triggers the chosen upgrade. The constructor stores the instance
 * in a static field, and setMenuItem must run before menuSelected, since it builds the lists and
 * buttons that refresh reads. menuSelected reloads the lists, disables the menu item and shows the
 * non-modal dialog; closing it enables the item again. instanceUpdated reloads the lists of a
 * visible dialog whenever the instances change.
 */
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.Plugin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Gui plugin to upgrade the applications that need it: all of them, one application, or one
 * application on one host.
 */
public class UpgradeDialog extends JDialog implements MenuInterface {

	/**
	 * The last constructed dialog; instanceUpdated and the close listener reach it through this
	 * static field.
	 */
	private static UpgradeDialog dialog;
	/**
	 * Disabled while the dialog is shown, so it cannot be opened twice, and enabled again on
	 * close.
	 */
	private static JMenuItem menu;

	private JList applications;
	private JList hosts;

	/**
	 * Implements the MenuInterface.
	 */
	public UpgradeDialog() {
		dialog = this;
	}

	/**
	 * The instances changed: the lists of a dialog on screen are read again.
	 */
	public static void instanceUpdated() {
		// Deferred to the event thread, so the Swing lists are only touched there whatever thread
		// calls this.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (dialog != null && dialog.isVisible())
					dialog.refresh();
			}
		});
	}

	public String initPlugin(Plugin plugin) {
		return null;
	}

	public String getRootMenu() {
		return "Upgrade";
	}

	public String getMenuTitle() {
		return "Upgrade applications";
	}

	public String getTooltipText() {
		return "Upgrade the applications waiting for it";
	}

	public void setMenuItem(JMenuItem item) {
		menu = item;
		setTitle("Upgrade");
		setModal(false);
		// The listener below closes the dialog instead: it enables the menu item and disposes the
		// dialog, and the Done button goes through it too.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				menu.setEnabled(true);
				dialog.dispose();
			}
		});

		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		getContentPane().add(panel);
		panel.setLayout(new BorderLayout());

		JLabel title = new JLabel("<html><font color=red size=+1><B>Applications to upgrade</B></font></html>");
		title.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		title.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(title, BorderLayout.NORTH);

		JPanel lists = new JPanel(new GridLayout(1, 2, 5, 5));
		panel.add(lists, BorderLayout.CENTER);
		applications = new JList();
		applications.setToolTipText("The applications that need an upgrade");
		applications.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips the intermediate events of a selection still being dragged, so the hosts
				// are fetched once the selection settles.
				if (!e.getValueIsAdjusting())
					refreshHosts();
			}
		});
		lists.add(new JScrollPane(applications));
		hosts = new JList();
		hosts.setToolTipText("The hosts where the chosen application needs it");
		lists.add(new JScrollPane(hosts));

		JPanel buttons = new JPanel();
		panel.add(buttons, BorderLayout.SOUTH);
		String[] labels = { "Upgrade all", "Upgrade application", "Upgrade on host", "Done" };
		for (int i = 0; i < labels.length; i++) {
			// Copied into a final local so each listener keeps its own button index, 0 to 3, for
			// buttonClicked.
			final int option = i;
			JButton button = new JButton(labels[i]);
			buttons.add(button);
			button.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					buttonClicked(option);
				}
			});
		}
		lists.setPreferredSize(new Dimension(500, 250));
		pack();
		setResizable(true);
	}

	public void menuSelected() {
		refresh();
		menu.setEnabled(false);
		setVisible(true);
	}

	private void refresh() {
		// Read before setListData, which clears the selection; when the application has left the
		// new list nothing gets reselected and refreshHosts shows no hosts.
		Object selected = applications.getSelectedValue();
		applications.setListData(new Vector(Gui.getManager().getUpgradeList()));
		applications.setSelectedValue(selected, true);
		refreshHosts();
	}

	private void refreshHosts() {
		String app = (String) applications.getSelectedValue();
		Vector list = new Vector();
		try {
			if (app != null)
				list.addAll((Set) Gui.getManager().getUpgradeHosts(app));
		} catch (Exception e) {
			// On failure the hosts list is still replaced, by the list built so far.
			JOptionPane.showMessageDialog(this, "Unable to get the hosts:\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
		}
		// The host selection is put back the same way, but without scrolling to it.
		Object host = hosts.getSelectedValue();
		hosts.setListData(list);
		hosts.setSelectedValue(host, false);
	}

	/**
	 * Upgrades all (0), the chosen application (1), or the chosen application on the chosen host
	 * (2), after its confirmation; 3 closes the dialog.
	 */
	private void buttonClicked(int option) {
		// Every button, Done included, does nothing unless Gui.isAccessValid allows it.
		if (!Gui.isAccessValid())
			return;
		if (option == 3) {
			// Done takes the same close path as the window's close box.
			processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			return;
		}
		String app = (String) applications.getSelectedValue();
		String host = (String) hosts.getSelectedValue();
		// Options 1 and 2 need an application and option 2 also a host; for example option 2
		// without a host shows "Choose an application and a host."
		if ((option > 0 && app == null) || (option == 2 && host == null)) {
			JOptionPane.showMessageDialog(this, "Choose an application" + ((option == 2) ? " and a host." : "."), "Upgrade",
				JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// The prompt id is offset by the option: UPGRADE_ALL, UPGRADE_ALL + 1 and UPGRADE_ALL + 2
		// for options 0, 1 and 2.
		if (!Confirm.confirm(this, Confirm.UPGRADE_ALL + option))
			return;
		try {
			if (option == 0)
				Gui.getManager().triggerUpgrade();
			else if (option == 1)
				Gui.getManager().triggerUpgrade(app);
			else
				Gui.getManager().triggerUpgrade(app, host);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Unable to upgrade:\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
		}
		// Reloaded after a failure too, so the lists show what the manager now reports.
		refresh();
	}
}
