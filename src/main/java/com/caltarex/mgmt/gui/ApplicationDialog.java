/*
 * Non-modal dialog that shows one application instance's host, name, version, PID, start time and
 * live counters. It offers a button for each of the application's own commands and, when the
 * application is controlled, Shutdown and Restart buttons. The constructor fetches the application
 * description from the manager, then screenInit builds the layout and calls refreshData, which
 * later callers reuse to update the counter labels from a new AppState. Each option button carries
 * its index as its action command, and actionPerformed uses that index to look the option up
 * again.
 */
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.AppDesc;
import com.caltarex.mgmt.bos.AppState;
import com.caltarex.mgmt.manager.ManagerException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ApplicationDialog extends JDialog implements ActionListener {

  private AppState appState;
  private AppDesc appDesc;
  
  
  public ApplicationDialog(AppState state) {
    this.appState = state;
    // A ManagerException is rethrown unchecked, since the dialog cannot be built without appDesc.
    try {
      this.appDesc = Gui.getManager().getApplication(state.getName());
    } catch (ManagerException e) {
      throw new IllegalStateException("Unable to get application description for " + state.getName(), e);
    }
    setTitle("Application Information (" + state.getName() + ")");
    setModal(false);
    // Field initializers run before the constructor body, so this assignment overrides the false
    // set at the declaration.
    active = true;

    screenInit();
    pack();
    setResizable(true);
  }

  
  public String getHost() {
    return appState.getHost();
  }
  
  
  public String getInstance() {
    return appState.getInstance();
  }

  
  /**
   * Overrides Window.isActive with a flag that the constructor sets and setInactive clears, so the
   * result does not track window focus.
   */
  private boolean active = false;
  
  @Override
  public boolean isActive() {
    return active;
  }
  
  
  void setInactive() {
    active = false;
  }
  

  /**
   * Holds one value label per counter name, filled by refreshData in the same order.
   */
  private JLabel[] stats;


  private final void screenInit() {

    JPanel panel = new JPanel();
    panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    getContentPane().add(panel);
    panel.setLayout(new BorderLayout());

    JLabel hostLabel = new JLabel("<html><font color=red size=+1><B>" + appState.toString() + " on " + appState.getHost() + "</B></font></html>");
    hostLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    panel.add(hostLabel, BorderLayout.NORTH);
    hostLabel.setHorizontalAlignment(SwingConstants.CENTER);
    
    JPanel subPanel1 = new JPanel();
    panel.add(subPanel1, BorderLayout.CENTER);
    subPanel1.setLayout(new FlowLayout());

    JPanel nameList = new JPanel();
    subPanel1.add(nameList);
    nameList.setLayout(new BoxLayout(nameList, BoxLayout.Y_AXIS));
    nameList.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    JPanel valueList = new JPanel();
    subPanel1.add(valueList);
    valueList.setLayout(new BoxLayout(valueList, BoxLayout.Y_AXIS));
    valueList.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    JLabel name;

    name = new JLabel("Host name:");
    name.setForeground(Color.black);
    nameList.add(name);
    valueList.add(new JLabel(appState.getHost()));

    name = new JLabel("Application:");
    name.setForeground(Color.black);
    nameList.add(name);
    // The high and low 16 bits of the version are shown as its two parts; for example, 0x00020003
    // shows as v2.3.
    valueList.add(new JLabel(appDesc.getName() + " v" + (appState.getVersion() >> 16) + "." + (appState.getVersion() & 0x0000FFFF)));

    name = new JLabel("PID:");
    name.setForeground(Color.black);
    nameList.add(name);
    valueList.add(new JLabel("" + appState.getPid()));
    
    name = new JLabel("Started since:");
    name.setForeground(Color.black);
    nameList.add(name);
    valueList.add(new JLabel("" + appState.getStartTimeString()));
    
    Vector names = appDesc.getCounters();
    stats = new JLabel[names.size()];
    
    for (int i=0 ; i < names.size() ; i++) {
      name = new JLabel((String)names.elementAt(i) + ":");
      name.setForeground(Color.black);
      nameList.add(name);
      stats[i] = new JLabel();
      valueList.add(stats[i]);
    }

    JPanel subPanel2 = new JPanel();
    panel.add(subPanel2, BorderLayout.SOUTH);
    subPanel2.setLayout(new BoxLayout(subPanel2, BoxLayout.X_AXIS));
    subPanel2.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
    JButton button;
    
    Vector options = appDesc.getOptions();
    for (int i=0 ; i < options.size() ; i++) {
      AppDesc.Option option = (AppDesc.Option)options.elementAt(i);
      button = new JButton(option.getLabel());
      button.setToolTipText(option.getWarning());
      // The index is stored as a string and parsed back in actionPerformed to find this option.
      button.setActionCommand("" + i);
      button.addActionListener(this);
      subPanel2.add(button);
    }
    
    // The glue pushes the control and Done buttons to the right of the option buttons.
    subPanel2.add(Box.createHorizontalGlue());
    
    if (appDesc.isControlled()) {
      button = new JButton("Shutdown");
      button.setToolTipText("Shutdown this application");
      subPanel2.add(button);
      button.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) { controlButtonClicked(false); }
      });
      
      button = new JButton("Restart");
      button.setToolTipText("Restart this application");
      subPanel2.add(button);
      button.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) { controlButtonClicked(true); }
      });
    }

    button = new JButton("Done");
    button.setToolTipText("Close this window");
    subPanel2.add(button);
    button.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) { doneButtonClicked(); }
    });
    
    // This first call fills the counter labels, so stats must already exist here.
    refreshData(appState);
	}


  public void refreshData(AppState newState) {
    appState = newState;
    // stats has one slot per counter name, so the counter array must not be longer than that list;
    // a shorter array leaves the extra labels unchanged.
    int[] counters = appState.getCounters();
    for (int i=0 ; i < counters.length ; i++) {
      stats[i].setText("" + counters[i]);
    }
  }


  public void actionPerformed(ActionEvent e) {
    if (!Gui.isAccessValid())	return;
    
    int option = Integer.parseInt(e.getActionCommand());
    AppDesc.Option opt = (AppDesc.Option)((AppDesc.Option)appDesc.getOptions().elementAt(option));
    //take care of warning...
    if (Confirm.confirm(this, Confirm.APP_COMMANDS, opt.getWarning())) {
      // The option's warning text becomes the confirmation prompt and its code is sent for this
      // instance; failures are reported in a dialog, not thrown.
      try {
        Gui.getManager().sendApplicationCommand(appState.getInstance(), opt.getCode());
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(this, "Unable to send application command.\n" + ex, "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }


  private void controlButtonClicked(boolean restart) {
  	if (!Gui.isAccessValid())	return;
  	
    if (Confirm.confirm(this, restart ? Confirm.APP_RESTART : Confirm.APP_SHUTDOWN)) {
      try {
        // The restart flag picks the confirmation and is passed to stopInstance; the dialog closes
        // only if the call returns without throwing.
        Gui.getManager().stopInstance(appState.getInstance(), restart);
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
      } catch (Exception e) {
        JOptionPane.showMessageDialog(this, "Unable to send application command.\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  

  private void doneButtonClicked() {
    // Without valid access the click is ignored and the dialog stays open.
    if (Gui.isAccessValid()) processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  
}
