/*
 * Modal dialog that lets the user clear alarms, events and notifications for one host, or for all
 * hosts when the host is null. showAlarmRemoveDialog checks access, then builds and shows the
 * dialog. The host and the checkboxes live in static fields that doneWithSelection reads, so each
 * new dialog overwrites the previous one's. Both buttons go through doneWithSelection, which may
 * call Gui.clearAlarms and then fires a closing event that the window listener turns into dispose.
 */
package com.caltarex.mgmt.gui;

import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

class AlarmRemover extends JDialog {

  private static String host;
  private static JCheckBox alarms;
  private static JCheckBox events;
  private static JCheckBox notifications;
  
  
  static void showAlarmRemoveDialog(String hostname) {
  	if (!Gui.isAccessValid())	return;
  	
    AlarmRemover remover = new AlarmRemover(hostname);
    // Closing is left to the listener below, so the buttons and the window's close control both
    // end in dispose.
    remover.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    remover.addWindowListener(new WindowAdapter() { 
      @Override
      public void windowClosing(WindowEvent e) {
        remover.dispose();
      }
    });
    // The dialog is modal, so this call blocks until the dialog is closed.
    remover.setVisible(true);  	
  }
  
  
  AlarmRemover(String host) {
    AlarmRemover.host = host;
    
    // A null host is shown as All hosts and is passed on as null to Gui.clearAlarms.
    setTitle("Host messages (" + (host == null ? "All hosts" : host) + ")");
    setModal(true);

  	JPanel panel;
  	
    panel = new JPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    getContentPane().add(panel);
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    JLabel hostLabel = new JLabel("<html><font color=red size=+1><B>" + (host == null ? "All hosts" : host) + "</B></font></html>");
    hostLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    panel.add(hostLabel);
    hostLabel.setHorizontalAlignment(SwingConstants.CENTER);
    hostLabel.setAlignmentX((float)0.5);

    JPanel subPanel = new JPanel();
    subPanel.setLayout(new FlowLayout());
    panel.add(subPanel);
    alarms = new JCheckBox("Alarms", true);
    subPanel.add(alarms);
    subPanel.add(Box.createHorizontalStrut(20));
    events = new JCheckBox("Events", true);
    subPanel.add(events);
    subPanel.add(Box.createHorizontalStrut(20));
    notifications = new JCheckBox("Notifications", true);
    subPanel.add(notifications);
    
    subPanel = new JPanel();
    subPanel.setLayout(new FlowLayout());
    panel.add(subPanel);

    JButton clearButton = new JButton("Clear messages");
    clearButton.setToolTipText("Clear the selected message types");
    subPanel.add(clearButton);
    clearButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) { doneWithSelection(true); }
    });
    
    JButton doneButton = new JButton("Close");
    doneButton.setToolTipText("Close this window");
    subPanel.add(doneButton);
    doneButton.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) { doneWithSelection(false); }
    });

    pack();
    setResizable(true);
  }


  private void doneWithSelection(boolean clearAlarms) {
  	if (!Gui.isAccessValid())	return;
  	
    // The three flags carry the current checkbox states, all of which start checked.
    if (clearAlarms) Gui.clearAlarms(host, alarms.isSelected(), events.isSelected(), notifications.isSelected());
    // The synthesized closing event reaches the windowClosing listener, which disposes the dialog.
    processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }
  

}
