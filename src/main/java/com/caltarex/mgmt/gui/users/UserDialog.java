/*
 * A non-modal Swing dialog lists connected users in a sortable table and lets an operator run the
 * selected user's commands from up to four buttons. A background thread blocks on a database
 * listener and appends each add or remove event to pending vectors. A one-second Swing timer then
 * flushes those vectors into the shared table model, holding the model's lock, and refreshes the
 * title with the running count. setMenuItem must run before the other methods, because it builds
 * every component and starts that thread. The static active flag controls repaints, title updates
 * and the close logic.
 */
package com.caltarex.mgmt.gui.users;

import com.caltarex.dbase.api.FastCache;
import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.mgmt.bos.SysUser;
import com.caltarex.mgmt.bos.SysUserInterface;
import com.caltarex.mgmt.gui.Gui;
import com.caltarex.mgmt.gui.MenuInterface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class UserDialog extends JDialog implements MenuInterface, ActionListener {

	private static final int WIDTH = 650;
	private static final int TABLE_ROWS = 20;
	/**
	 * Holds the most recently constructed instance, so that the static handlers and the listener
	 * thread can close it.
	 */
	private static UserDialog dialog;
	private static JMenuItem menu;
	/**
	 * True only while the dialog is shown; while it is false, the model takes data without firing
	 * change events and the title is not refreshed.
	 */
	private static boolean active = false;
	private static JFrame frame = new JFrame("User Management");
	private static JLabel title;
	/**
	 * Four reusable slots; userSelected fills one slot per command of the selected user's
	 * interface.
	 */
	private static JButton[] userButtons = new JButton[4];
	private static TableSorter tableSorter;
	private static JTable table;
	private static UsersListTableModel tableModel;
	/**
	 * Kept across table refreshes so that tableHasChanged can find the same user again after rows
	 * move.
	 */
	private static SysUser selectedUser;
	
	public UserDialog() {
		dialog = this;
	}
	
	public String initPlugin(Plugin gui) {
		return null;
	}

	public String getRootMenu() {
		return "System";
	}
	
	public String getMenuTitle() {
		return "User Management";
	}
	
	public String getTooltipText() {
		return "View and log-off remote users";
	}

	// Called to initialize the UI
	public void setMenuItem(JMenuItem mnuItem) {
		menu = mnuItem;

		// Closing goes through the window listener below instead of hiding, so that the menu item
		// and active are updated.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("User Management");
		setModal(false);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// When the listener thread closes the dialog after a lost connection, active is
				// already false, so the menu stays disabled until the thread reconnects.
				if (active)
					menu.setEnabled(true);
				dialog.dispose();
				active = false;
			}
		});
		
		JPanel mainPanel = new JPanel();
		mainPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		getContentPane().add(mainPanel);
		mainPanel.setLayout(new BorderLayout());
		
		title = new JLabel("<html><font color=red size=+1><B>WAP User Management</B></font></html>");
		title.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		mainPanel.add(title, "North");
		title.setHorizontalAlignment(SwingConstants.CENTER);
		
		tableModel = new UsersListTableModel();
		// The JTable sees the model through the sorter, so view rows must be mapped back with
		// modelIndex before indexing the model.
		tableSorter = new TableSorter(tableModel);
		// Every refresh, including each timer flush, runs tableHasChanged to restore or drop the
		// selection.
		tableSorter.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent evt) {
				tableHasChanged();
			}
		});
		table = new JTable(tableSorter);
		// Column sizing needs the JTable, so it runs after the table is built.
		tableModel.setTable(table);
		
		tableSorter.addMouseListenerToHeaderInTable(table);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().setSelectionInterval(-1,-1);
		// The viewport shows TABLE_ROWS rows: a 16-pixel row plus 1 pixel of spacing gives 17 * 20
		// = 340 pixels high, 650 wide.
		int rowHeight = table.getRowHeight() + table.getIntercellSpacing().height;
		table.setPreferredScrollableViewportSize(new Dimension(WIDTH,rowHeight*TABLE_ROWS));
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				userSelected(e);
			}
		});
		
		mainPanel.add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttons = new JPanel();	
		mainPanel.add(buttons, BorderLayout.SOUTH);
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		buttons.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
				
		for(int i=0; i<4; i++) {
			userButtons[i] = new JButton();
			// The index string lets actionPerformed recover which command slot was clicked.
			userButtons[i].setActionCommand(""+i);
			userButtons[i].addActionListener(this);
			buttons.add(userButtons[i]);
		}
		buttons.add(Box.createHorizontalGlue());
		
		JButton button = new JButton("Done");
		button.setToolTipText("Close the user management window");
		buttons.add(button);
		// A mouse listener reacts to clicks only, not to keyboard activation.
		button.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				doneButtonClicked();
			}
		});

		// Start the thread listening to users' arrivals & departures
		new ListManager().start();
		
		pack();
		setResizable(true);
	}

	// Called when the user selects the menu item
	public void menuSelected() {
		selectedUser = null;
		// No user is chosen yet, so the command buttons stay hidden until a row is selected.
		for(int i=0; i<4; i++) userButtons[i].setVisible(false);
		// Fires a full change so that rows added while hidden appear; this also runs
		// tableHasChanged, which clears the selection because selectedUser is null.
		tableModel.showDataItems();
		menu.setEnabled(false);
		setVisible(true);
		active = true;
	}
	
	// Called when the table changes
	private static void tableHasChanged() {
		// Matches the previous user by Clid, IP address, location and info; type is read but not
		// compared. On a match, the row is scrolled into view and reselected, which runs
		// userSelected again.
		if(selectedUser!=null) {
			for(int i=0; i<tableSorter.getRowCount(); i++) {
				String type=null, clid=null, ip=null, loc=null, info=null;
				try {
					type = (String)tableSorter.getValueAt(i,0);
					clid = (String)tableSorter.getValueAt(i,1);
					ip = (String)tableSorter.getValueAt(i,2);
					loc = (String)tableSorter.getValueAt(i,4);
					info = (String)tableSorter.getValueAt(i,5);
				}
				catch(Exception ex) { break; }
				if(clid.equals(selectedUser.getClid()) && 
					ip.equals(selectedUser.getIpAddress()) && 
					loc.equals(selectedUser.getUserInterface().getLocation()) && 
					info.equals(selectedUser.getUserInterface().getInfo())) {
						table.scrollRectToVisible(table.getCellRect(i,0,true));
						table.getSelectionModel().setSelectionInterval(i,i);
						return;
				}
			}
		}
		// Reached with no match or no prior selection: hides the buttons and clears the selection.
		selectedUser = null;
		for(int i=0; i<4; i++) userButtons[i].setVisible(false);
		table.getSelectionModel().setSelectionInterval(-1,-1);
	}
	
	// Called when the user selects a line in the table
	private static void userSelected(ListSelectionEvent e) {
		ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		// Ignores events that empty the selection and events fired while it is still adjusting.
		if(!lsm.isSelectionEmpty() && !lsm.getValueIsAdjusting()) {
			int row = table.getSelectedRow();
			// Converts the sorted view row to the model row before fetching the user.
			selectedUser = tableModel.elementAt(tableSorter.modelIndex(row));
			SysUserInterface ui = selectedUser.getUserInterface();
			int max = ui.getCommandCount();
			// Labels and tooltips come from the user's interface, one button per command; the loop
			// after this one hides the unused slots.
			for(int i=0; i<max; i++) {
				userButtons[i].setLabel(ui.getCommandLabel(i));
				userButtons[i].setToolTipText(ui.getCommandTitle(i));
				userButtons[i].setVisible(true);
			}
			for(int i=max; i<4; i++) userButtons[i].setVisible(false);
		}
	}

	// Called when a button is clicked
	public void actionPerformed(ActionEvent e) {
		// Does nothing when Gui reports that access is not valid.
		if(!Gui.isAccessValid()) return;
		int index = Integer.parseInt(e.getActionCommand());
		SysUserInterface ui = selectedUser.getUserInterface();
		int answer = JOptionPane.showConfirmDialog(frame, ui.getCommandTitle(index) +
			"\n\nAre you sure you want to proceed?", "Confirmation", JOptionPane.YES_NO_OPTION);
		if(answer!=JOptionPane.YES_OPTION) return;
		// Runs the chosen command on the selected user only after a Yes answer.
		ui.execute(selectedUser, index);			
	}

	// Called when the 'Done' button is clicked
	private void doneButtonClicked() {
		if(!Gui.isAccessValid()) return;
		// Uses the same closing path as the window's close box.
		processWindowEvent(new WindowEvent(this,WindowEvent.WINDOW_CLOSING));		
	}

	// The thread that maintains the list of connected users
	private class ListManager extends Thread {
		
		/**
		 * Filled by the database thread and emptied by the timer; both sides guard them with the
		 * table model's lock.
		 */
		private Vector added, removed;
		/**
		 * Incremented per non-deletion event and decremented per deletion, so 3 additions and 1
		 * deletion give 2; reset to zero after a failure.
		 */
		private int users = 0;
		
		ListManager() {
			menu.setEnabled(false);
			added = new Vector();
			removed = new Vector();
			// The timer fires on the Swing event thread, so model updates and title changes happen
			// there, while the database thread only appends to the vectors.
			javax.swing.Timer timer = new javax.swing.Timer(1000,new ActionListener() {
				    public void actionPerformed(ActionEvent evt) {
						timerExpired();
				    }
			});
			timer.setRepeats(true);
			timer.start();		
		}
		
		public void run() {
			FastCache cache = null;
			try {
				cache = new FastCache();
			}
			catch(Exception ex) {
				System.err.println("User listener thread: Unable to get a database handle");
				return;
			}
			// The outer loop re-registers after any failure; the inner loop blocks on getEvent for
			// each change.
			while(true) {
				try {
					cache.setListenCriteria(27,37,null);
					cache.activateListener();
					// The menu is enabled only once the listener is active.
					menu.setEnabled(true);
					while (true) {
						FastCache.Entry entry = cache.getEvent();
						// Removal later relies on list.remove finding an element equal to this
						// newly built object.
						SysUser su = new SysUser(entry.getKey(), entry.getValue());
						synchronized(tableModel) {
							// event 4 is a deletion
							if(entry.getEvent()==4) {
								users--;
								removed.add(su);
							}
							else {
								users++;
								added.add(su);
							}
						}
					}
				}
				catch(Exception ex) {
					// On any failure, the model is emptied, pending events and the count are
					// dropped, and the dialog is closed with a message if shown; the thread then
					// retries after two seconds.
					synchronized(tableModel) {
						tableModel.clearDataItems();
					}
					menu.setEnabled(false);
					cache.disconnect();
					synchronized(tableModel) {
						added.clear();
						removed.clear();
						users = 0;
					}
					if(active) {
						JOptionPane.showMessageDialog(dialog, "Database connection lost", "Error", JOptionPane.ERROR_MESSAGE);
						active = false;
						dialog.processWindowEvent(new WindowEvent(dialog,WindowEvent.WINDOW_CLOSING));
					}
					try { sleep(2000); } catch(Exception e) {}
					continue;
				}
			}
		}
		
		private void timerExpired() {
			synchronized(tableModel) {
				// Additions are applied before removals, so a user added and removed within the
				// same second ends up absent. Events fire only while the dialog is shown.
				tableModel.addDataItems(added,active);
				tableModel.removeDataItems(removed,active);
				added.clear();
				removed.clear();
			}
			if(active)
				title.setText("<html><font color=red size=+1><B>System User Management - "+users+" user(s)</B></font></html>");
		}
	}
}
