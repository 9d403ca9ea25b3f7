/*
 * Edits the properties of one application instance in a modal dialog built around a PropertyList
 * tree. setup must run first: it stores the instance in a static field that the constructor reads,
 * and reports whether the manager has private properties for the instance's application name.
 * configure then creates and shows the dialog and blocks until it closes. Closing it, through the
 * window or the Done button, tells the manager it is done with the properties.
 */
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.manager.ManagerException;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class InstanceConfig extends JDialog {

	/**
	 * Static so that the listeners and message boxes can reach the open dialog; each configure
	 * call replaces it.
	 */
	private static InstanceConfig dialog;
	private static AppInstance inst;
	private int displayLevel = 0;
	private JButton details;
	private PropertyList propList;

	/**
	 * Must run before configure and the constructor, which read inst; manager failures propagate
	 * to the caller.
	 */
	static boolean setup(AppInstance i) throws Exception {
		inst = i;
		return Gui.getManager().hasPrivateProperties(inst.getName());
	}

	static void configure() {
		dialog = new InstanceConfig();
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dialog.dispose();
			}
		});
		// The dialog is modal, so this call returns only after the window has been disposed.
		dialog.setVisible(true);
	}

	public InstanceConfig() {
		setTitle("Instance configuration");
		setModal(true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Failures while releasing the properties are ignored, so the dialog still closes.
				try {
					Gui.getManager().doneWithProperties();
				}
				catch (Exception ex) {}
				dialog.dispose();
			}
		});
		JPanel main = new JPanel();
		main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		getContentPane().add(main);
		main.setLayout(new BorderLayout());
		JLabel title = new JLabel(
		    "<html><font color=red size=+1><B>Instance configuration (" + inst.getInstance() + " on " + inst.getHost()
		        + ")</B></font></html>");
		title.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		main.add(title, BorderLayout.NORTH);
		title.setHorizontalAlignment(SwingConstants.CENTER);
		propList = new PropertyList();
		main.add(propList.initTree(), BorderLayout.CENTER);
		// Level 0 shows basic options; detailsButtonClicked toggles between 0 and 1 and rebuilds
		// the tree at the new level.
		propList.createTree(inst.getName(), inst.getInstance(), displayLevel);



		JPanel but = new JPanel();
		main.add(but, BorderLayout.SOUTH);
		details = new JButton("Show details");
		details.setToolTipText("Show all options");
		but.add(details);
		details.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				detailsButtonClicked();
			}
		});


		JButton dflt = new JButton("Default");
		dflt.setToolTipText("Use these values for all new instances of this application");
		but.add(dflt);
		dflt.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				defaultButtonClicked();
			}
		});


		JButton done = new JButton("Done");
		done.setToolTipText("Done with these properties");
		but.add(done);
		done.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				doneButtonClicked();
			}
		});

		pack();
		setResizable(true);
	}

	private void detailsButtonClicked() {
		if (Gui.isAccessValid()) {
			if (displayLevel == 0) {
				displayLevel = 1;
				details.setText("Hide details");
				details.setToolTipText("Only show basic options");
			}
			else {
				displayLevel = 0;
				details.setText("Show details");
				details.setToolTipText("Show all options");
			}
			propList.createTree(inst.getName(), inst.getInstance(), displayLevel);
		}
	}

	private void defaultButtonClicked() {
		if (Gui.isAccessValid()) {
			try {
				Gui.getManager().setDefaultInstanceProperties(inst.getInstance());
				JOptionPane
				    .showMessageDialog(
				        dialog,
				        "All new instances of this application will use the\ncurrent property values as their default values",
				        "Defaults set", JOptionPane.INFORMATION_MESSAGE);
			}
			catch (ManagerException me) {
				JOptionPane.showMessageDialog(dialog,
				    "Unable to save default property values for this application:\n" + me, "Error",
				    JOptionPane.ERROR_MESSAGE);

			}
		}
	}

	private void doneButtonClicked() {
		if (Gui.isAccessValid()) {
			// Done goes through the same closing event as the window's close button, so
			// doneWithProperties runs before disposal.
			processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		}
	}
}
