package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.bos.HostState;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Container for all displays. This class stores the dialog boxes and the windows opened by the tool.
 * <BR>It also contains the methods to display/remove the dialog boxes.
 */
public class Dialogs {

	/**
	 * Each list holds the dialogs currently open. showHostDialog allows only one dialog per host
	 * name. showApplicationDialog allows only one per host and instance pair.
	 */
	private static Vector hostDialogs;
	private static Vector applDialogs;

	static {
		hostDialogs = new Vector();
		applDialogs = new Vector();
	}

	/**
	 * Display the host information dialog
	 * @param host host name
	 * @param hs host information
	 */
	static void showHostDialog(String host, HostState hs) {
		for (int i = 0; i < hostDialogs.size(); i++)
			if (((HostDialog) hostDialogs.elementAt(i)).getHost().equals(host)) {
				JOptionPane.showMessageDialog(Gui.getMainFrame(), "This host is already displayed", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		final HostDialog dialog = new HostDialog(host, hs);
		hostDialogs.add(dialog);
		// Closing is routed through the listener below, which takes the dialog off hostDialogs
		// before disposing it. Otherwise a closed dialog would stay listed and block reopening
		// that host.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// A dialog marked inactive has already been removed by one of the remove methods,
				// so a late close event does nothing.
				if (dialog.isActive()) {
					// Closing a host dialog by hand leaves its application dialogs open.
					removeHostDialog(dialog.getHost(), false);
				}
			}
		});
		dialog.setVisible(true);
	}

	/**
	 * Remove all currently opened dialogs and windows.
	 *
	 */
	/**
	 * Closes the window on the event thread: the manager calls these methods under its lock,
	 * which the event thread may be waiting for.
	 */
	private static void dispose(final java.awt.Window window) {
		javax.swing.SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				window.dispose();
			}
		});
	}

	static void removeAllDialogs() {
		Object[] hds = hostDialogs.toArray();
		for (int i = 0; i < hds.length; i++) {
			HostDialog hd = (HostDialog) hds[i];
			hd.setInactive();
			dispose(hd);
		}
		hostDialogs.clear();
		for (int i = 0; i < applDialogs.size(); i++) {
			ApplicationDialog ad = (ApplicationDialog) applDialogs.elementAt(i);
			ad.setInactive();
			dispose(ad);
		}
		applDialogs.clear();
	}

	/**
	 * Remove a host dialog window
	 * @param host host to remove
	 * @param closeAppls if true, also close all  application dialogs linked to this host
	 */
	static void removeHostDialog(String host, boolean closeAppls) {
		for (int i = 0; i < hostDialogs.size(); i++) {
			HostDialog hd = (HostDialog) hostDialogs.elementAt(i);
			if (hd.getHost().equals(host)) {
				hostDialogs.remove(i);
				hd.setInactive();
				dispose(hd);
				break;
			}
		}
		if (closeAppls) {
			// Iterates over a copy because removeDialog removes elements from
			// applDialogs during the loop.
			Object[] instances = applDialogs.toArray();
			for (int i = 0; i < instances.length; i++) {
				ApplicationDialog ad = (ApplicationDialog) instances[i];
				if (ad.getHost().equals(host))
					removeDialog(ad);
			}
		}
	}

	/**
	 * Display a dialog with application information
	 * @param info application information
	 */
	static void showApplicationDialog(AppState info) {
		for (int i = 0; i < applDialogs.size(); i++) {
			ApplicationDialog ad = (ApplicationDialog) applDialogs.elementAt(i);
			if (ad.getHost().equals(info.getHost()) && ad.getInstance().equals(info.getInstance())) {
				JOptionPane.showMessageDialog(Gui.getMainFrame(), "This application is already displayed", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		final ApplicationDialog dialog = new ApplicationDialog(info);
		applDialogs.add(dialog);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (dialog.isActive())
					removeDialog(dialog);
			}
		});
		dialog.setVisible(true);
	}

	/**
	 * Remove an application dialog
	 * @param inst application instance to close
	 */
	static void removeApplicationDialog(String inst) {
		for (int i = 0; i < applDialogs.size(); i++) {
			ApplicationDialog ad = (ApplicationDialog) applDialogs.elementAt(i);
			// Matches on instance only, not host, and removes just the first match.
			if (ad.getInstance().equals(inst)) {
				removeDialog(ad);
				return;
			}
		}
	}

	private static void removeDialog(ApplicationDialog ad) {
		if (applDialogs.remove(ad)) {
			ad.setInactive();
			dispose(ad);
		}
	}

	/**
	 * Refresh an application window
	 * @param info new application information
	 */
	static void refreshApplicationDialog(AppState info) {
		for (int i = 0; i < applDialogs.size(); i++) {
			ApplicationDialog ad = (ApplicationDialog) applDialogs.elementAt(i);
			// Matches on host and instance; every matching dialog is refreshed.
			if (ad.getHost().equals(info.getHost()) && ad.getInstance().equals(info.getInstance()))
				ad.refreshData(info);
		}
	}
}
