/*
 * Menu plugin that opens a non-modal dialog for browsing the public properties of configurable
 * modules, which are picked from a combo box and shown as a tree by PropertyList. setMenuItem must
 * run before menuSelected: it stores the menu item and builds every component. menuSelected
 * refills the module list, builds the tree and shows the dialog, disabling the menu item until the
 * window closes. The chosen module is kept in a static field so that a later menuSelected selects
 * it again, and the details button toggles the display level and rebuilds the tree.
 */
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.Plugin;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Gui plugin to display configuration information about complete system.
 */
public class ConfigDialog extends JDialog implements MenuInterface {
	
	/**
	 * Set by the constructor so that the closing listener can dispose this instance.
	 */
	private static ConfigDialog dialog;
	private static JMenuItem menu;
	
	private JComboBox modules;
	private static String selectedModule = null;
	private int displayLevel;
	private JButton details;
	private PropertyList propList;
	
	
	/**
	 * Implements the MenuInterface.
	 */
	public ConfigDialog() {
		dialog = this;
	}
	
	
	/**
	 * Implements the MenuInterface.
	 */
	public String initPlugin(Plugin plugin) {
		return null;
	}
	
	
	/**
	 * Implements the MenuInterface.
	 * @return <code>System</code>.
	 */
	public String getRootMenu() {
		return "System";
	}
	
	
	/**
	 * Implements the MenuInterface.
	 * @return <code>Global Configuration</code>.
	 */
	public String getMenuTitle() {
		return "Global Configuration";
	}
	
	
	/**
	 * Implements the MenuInterface.
	 * @return <code>System configuration parameters</code>.
	 */
	public String getTooltipText() {
		return "System configuration parameters";
	}
	
	
	/**
	 * Guards the combo listener, because filling and selecting items in menuSelected fires action
	 * events that would otherwise re-enter menuSelected.
	 */
	private boolean inMenuSelected = false;
	
	public void setMenuItem(JMenuItem item) {
		menu = item;
		displayLevel = 0;
		setTitle("System configuration");
		setModal(false);
		
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Errors from doneWithProperties are ignored, so the menu item is re-enabled and
				// the dialog disposed in every case.
				try {
					Gui.getManager().doneWithProperties();
				} catch(Exception ex) {
				}
				menu.setEnabled(true);
				dialog.dispose();
			}
		});
		
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		getContentPane().add(panel);
		panel.setLayout(new BorderLayout());
		
		JLabel hostLabel = new JLabel(
			"<html><font color=red size=+1><B>Module configuration</B></font></html>");
		hostLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(hostLabel, BorderLayout.NORTH);
		hostLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
		JPanel subPanel1 = new JPanel();
		panel.add(subPanel1, BorderLayout.CENTER);
		subPanel1.setLayout(new BorderLayout());
		
		modules = new JComboBox<>();
		modules.setToolTipText("Select the component you want to configure");
		subPanel1.add(modules, BorderLayout.NORTH);
		modules.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!inMenuSelected) {
					// A user pick is stored first, then menuSelected reloads the module list and
					// the tree for it.
					selectedModule = (String)(((JComboBox)e.getSource()).getSelectedItem());
					menuSelected();
				}
			}
		});
		
		propList = new PropertyList();
		subPanel1.add(propList.initTree(), BorderLayout.CENTER);
		
		JPanel subPanel2 = new JPanel();
		panel.add(subPanel2, BorderLayout.SOUTH);
		
		JButton button;
		button = details = new JButton("Show details");
		subPanel2.add(button);
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				detailsButtonClicked();
			}
		});
		
		button = new JButton("Done");
		subPanel2.add(button);
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				doneButtonClicked();
			}
		});
		
		pack();
		setResizable(true);
	}
	
	
	/**
	 * Implements the MenuInterface.
	 */
	public void menuSelected() {
		inMenuSelected = true;
		boolean treeCreated = false;
		try {
			modules.removeAllItems();
			boolean selectedModuleToSelect = false;
			Iterator<String> modulesEnum = ((Set<String>)Gui.getManager().getConfigurableModules()).iterator();
			while (modulesEnum.hasNext()) {
				String module = (String)modulesEnum.next();
				if (Gui.getManager().hasPublicProperties(module)) {
					modules.addItem(module);
					if (selectedModule != null && selectedModule.equals(module)) {
						modules.setSelectedItem(module);
						selectedModuleToSelect = true;
					}
				}
			}
			// If no module was stored, or the stored one is no longer listed, the first module is
			// chosen; with no modules setSelectedIndex(0) throws and the error dialog is shown.
			if (!selectedModuleToSelect) {
				modules.setSelectedIndex(0);
				selectedModule = (String)modules.getSelectedItem();
			}
			if (propList.createTree(selectedModule, null, displayLevel)) {
				treeCreated = true;
			} else {
				JOptionPane.showMessageDialog(this, "Unable to setup property list.",
					"Error", JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Unable to setup module list:\n" + e, "Error",
				JOptionPane.ERROR_MESSAGE);
		} finally {
			// Reset in finally so that later user picks reach the listener even after an error.
			inMenuSelected = false;
		}
		// The menu item is disabled and the dialog shown only when the tree was built.
		if (treeCreated) {
			menu.setEnabled(false);
			setVisible(true);
		}
	}
	
	
	private void detailsButtonClicked() {
		if (!Gui.isAccessValid())
			return;
		
		// displayLevel alternates between 0 and 1 and is passed to createTree, which rebuilds the
		// current module's tree at the new level.
		if (displayLevel == 0) {
			displayLevel = 1;
			details.setText("Hide details");
		} else {
			displayLevel = 0;
			details.setText("Show details");
		}
		if (!propList.createTree(selectedModule, null, displayLevel)) {
			JOptionPane.showMessageDialog(this, "Unable to setup property list.", "Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}
	
	
	private void doneButtonClicked() {
		if (Gui.isAccessValid())
			processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}
	
}
