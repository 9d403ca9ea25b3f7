/*
 * Shows one host's details in a non-modal dialog and lets the user start application instances on
 * it, or start, stop or restart its monitoring. The constructor stores the host and its state,
 * then screenInit builds three bordered panels. Which buttons are enabled depends on whether a
 * HostState was given and on which startable instances the manager returns. Each button handler
 * checks Gui.isAccessValid and asks Confirm before calling the manager. It then fires a closing
 * event, so the listener that Dialogs installs removes and disposes the dialog.
 */
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.bos.HostState;

import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * Host info frame
 * <BR>This dialog box displays all information related to an host registered in the tool
 */
public class HostDialog extends JDialog {

	/**
	 * Constructor
	 * @param host host name
	 * @param hs additional host informations (can be null if host is not monitored)
	 */
	@SuppressWarnings("unchecked")
    public HostDialog(String host, HostState hs) {
		// hostState must be set before screenInit, because it decides which info rows and which
		// monitoring buttons are enabled; a null value means the host is not monitored.
		this.host = host;
		hostState = hs;
		setTitle("Host Information (" + host + ")");
		setModal(false);
		// Dialogs handles a close request only while this flag is true, so it is set before the
		// window is shown.
		active = true;
		screenInit();
		pack();
		setResizable(true);
	}

	/**
	 * @return the host name attached to this frame
	 */
	String getHost() {
		return host;
	}

	/**
	 * Dialogs clears this through setInactive before disposing, so a later closing event on the
	 * same dialog is ignored.
	 */
	private boolean active = false;

	/**
	 * Overrides Window.isActive to return this flag instead of focus state, so the closing
	 * listener in Dialogs acts whether or not the dialog has focus.
	 */
	public boolean isActive() {
		return active;
	}

	void setInactive() {
		active = false;
	}

	/**
	 * Action codes for monitorButtonClicked, used alongside -1 for stop; they only need to differ
	 * from each other and from -1.
	 */
	private static final int HOST_START = -20;
	private static final int HOST_RESTART = -21;

	private String host;
	private HostState hostState;
	private JComboBox applList;

	private void screenInit() {
		JPanel main = new JPanel();
		main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		getContentPane().add(main);
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));
		JLabel title = new JLabel("<html><font color=red size=+1><B>" + host + "</B></font></html>");
		title.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		main.add(title);
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setAlignmentX(0.5f);

		JPanel info = new JPanel();
		info.setLayout(new FlowLayout());
		info.setBorder(BorderFactory.createTitledBorder(BorderFactory.createCompoundBorder(BorderFactory
		    .createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), "Host information",
		    TitledBorder.CENTER, TitledBorder.TOP));
		main.add(info);

		// Only a monitored host has OS and CPU values; titles and values go in two vertical
		// columns so that each title lines up with its value.
		if (hostState != null) {
			JPanel infoTitles = new JPanel();
			info.add(infoTitles);
			infoTitles.setLayout(new BoxLayout(infoTitles, BoxLayout.Y_AXIS));
			infoTitles.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			JPanel infoValues = new JPanel();
			info.add(infoValues);
			infoValues.setLayout(new BoxLayout(infoValues, BoxLayout.Y_AXIS));
			infoValues.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

			infoTitles.add(new JLabel("OS version:"));
			infoValues.add(new JLabel(hostState.getOsVersion()));
			infoTitles.add(new JLabel("CPU type:"));
			infoValues.add(new JLabel(hostState.getCpuType()));
		}
		else
			info.add(new JLabel("Host not monitored. No information available"));

		JPanel launcher = new JPanel();
		launcher.setLayout(new FlowLayout());
		launcher.setBorder(BorderFactory.createTitledBorder(BorderFactory.createCompoundBorder(BorderFactory
		    .createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), "Application control",
		    TitledBorder.CENTER, TitledBorder.TOP));
		main.add(launcher);

		Vector vect = null;
		try {
			// Any failure from the manager leaves an empty list, which disables the selector and
			// both start buttons below.
			vect = new Vector(Gui.getManager().getStartableInstances(host));
		}
		catch (Exception ex) {
			vect = new Vector();
		}
		applList = new JComboBox(vect);
		if (vect.size() == 0) {
			applList.setEnabled(false);
			applList.setToolTipText("No available application instance to start");
		}
		else {
			// Selecting the first entry gives startApplication a selected item to read while the
			// list is non-empty.
			applList.setSelectedIndex(0);
			applList.setToolTipText("Select the application you want to start");
		}
		launcher.add(applList);
		launcher.add(Box.createHorizontalStrut(50));

		JButton launch = new JButton("Start application");
		if (vect.size() == 0) {
			launch.setEnabled(false);
			launch.setToolTipText("No available application instance to start");
		}
		else {
			launch.setToolTipText("Start the selected application");
			launch.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					/* Launch application in Not Autostart mode */
					startApplication(false);
				}
			});
		}
		launcher.add(launch);

		JButton alaunch = new JButton("Autostart application");
		if (vect.size() == 0) {
			alaunch.setEnabled(false);
			alaunch.setToolTipText("No available application instance to start");
		}
		else {
			alaunch.setToolTipText("Start the selected application in autostart mode");
			alaunch.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					/* Launch application in Autostart mode */
					startApplication(true);
				}
			});
		}
		launcher.add(alaunch);

		JPanel control = new JPanel();
		control.setLayout(new FlowLayout());
		control.setBorder(BorderFactory.createTitledBorder(BorderFactory.createCompoundBorder(BorderFactory
		    .createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), "Host control", TitledBorder.CENTER,
		    TitledBorder.TOP));
		main.add(control);

		JButton start = new JButton("Start monitoring");
		start.setToolTipText("Start monitoring on this host");
		control.add(start);
		// Start is enabled only for an unmonitored host, while stop and restart are enabled only
		// for a monitored one.
		if (hostState == null) {
			start.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					monitorButtonClicked(HOST_START);
				}
			});
		}
		else
			start.setEnabled(false);

		JButton stop = new JButton("Stop monitoring");
		stop.setToolTipText("Stop monitoring on this host");
		control.add(stop);
		if (hostState != null) {
			stop.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					/* -1 stands for the stop monitoring action */
					monitorButtonClicked(-1);
				}
			});
		}
		else
			stop.setEnabled(false);

		JButton restart = new JButton("Restart monitoring");
		restart.setToolTipText("Restart monitoring on this host");
		control.add(restart);
		if (hostState != null) {
			restart.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					monitorButtonClicked(HOST_RESTART);
				}
			});
		}
		else
			restart.setEnabled(false);
	}

	/* Monitor control button clicked */
	/**
	 * Method called when clicking on the monitor control buttons
	 * @param action button clicked
	 */
	private void monitorButtonClicked(int action) {
		if (Gui.isAccessValid()) {
			// Maps the action to a Confirm code: start gives 0, stop (-1) gives 1 and restart
			// gives 2.
			if (Confirm.confirm(this, action == HOST_START ? 0 : action == -1 ? 1
			    : 2)) {
				try {
					// The first flag is true for stop and restart, and the second is true for
					// start and restart; for example, HOST_RESTART (-21) sends (true, true).
					Gui.getManager().monitorControl(host,
					    action == -1 || action == HOST_RESTART,
					    action == HOST_START || action == HOST_RESTART);

				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(this, "Error while processing command for host " + host + ".\n" + ex,
					    "Monitor Control Error", JOptionPane.ERROR_MESSAGE);
				}
				// Runs after success and after a reported error alike; the closing event reaches
				// the listener from Dialogs, which unregisters and disposes this dialog.
				processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			}
		}
	}

	/**
	 * Method called when clicking on the start application buttons
	 * @param autostart if true, the application will be started in autostart mode
	 */
	private void startApplication(boolean autostart) {
		if (Gui.isAccessValid() && Confirm.confirm(this, 10)) {
			// The start buttons get listeners only when the list is non-empty, so an item is
			// selected here.
			AppInstance inst = (AppInstance) applList.getSelectedItem();
			try {
				Gui.getManager().startInstance(inst.getInstance(), autostart);
				// The dialog closes only on success; on failure it stays open with the error
				// shown, so the user can retry or pick another instance.
				processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
			}
			catch (Exception ex) {
				JOptionPane.showMessageDialog(this,
				    "Unable to request application start:\nApplication: " + inst + " on " + host + "\n" + ex, "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
