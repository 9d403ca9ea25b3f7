/*
 * Shows a modal dialog where the user picks an application from the manager's list and names a new
 * instance of it on a given host. createInstance stores the host in a static field before building
 * the dialog, because the constructor reads it for the heading, and then shows the dialog. Since
 * the dialog is modal, setVisible blocks until the dialog is disposed. Create asks the manager for
 * the instance, hands it to InstanceConfig for optional configuration and then closes the dialog.
 * Cancel only closes it, and both buttons first check Gui.isAccessValid.
 */
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.AppDesc;
import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.manager.ManagerException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A JDialog for the creation of a new application instance.
 */
public class CreateInstance
  extends JDialog {

  /**
   * The dialog currently shown; the close listener disposes it through this field.
   */
  private  static CreateInstance  dialog = null ;

  private static String host = null ;

  /**
   * Shared with createButtonClicked, which reads the selection and the typed name when Create is
   * pressed; each new dialog replaces both fields.
   */
  private static JComboBox  applList;

  private static JTextField  instanceName;

  static void createInstance (final String h) {
    host = h ;
    dialog = new CreateInstance() ;
    // Closing goes only through the listener below, so the title-bar close and the WINDOW_CLOSING
    // events sent by the buttons all end in dispose.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(
      new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          dialog.dispose() ;
        }
      }
    );
    dialog.setVisible(true) ;
  }

  CreateInstance() {
    setTitle("Application instance creation") ;
    setModal(true);
    JPanel  p = new JPanel() ;
    p.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    getContentPane().add(p) ;
    p.setLayout(new BorderLayout()) ;
    String  status = "<html><font color=red size=+1><B>Instance creation on "+host+"</B></font></html>" ;
    JLabel  l = new JLabel(status) ;
    l.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    p.add(l,"North");
    l.setHorizontalAlignment(JLabel.CENTER);
    JPanel  p1 = new JPanel() ;
    p.add(p1,BorderLayout.CENTER) ;
    p1.setLayout(new GridLayout(0,2)) ;
    Vector     v = null ;
    try {
      // The application list is copied into a Vector for the JComboBox constructor; its items are
      // later cast to AppDesc.
      v = new Vector(Gui.getManager().getApplications()) ;
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(this,
                                    "Unable to retrieve application list:\n"+e,
                                    "Error",
                                    JOptionPane.ERROR_MESSAGE );
      return ;
    }
    p1.add(new JLabel("Application to instantiate")) ;
    applList = new JComboBox(v) ;
    // Preselects the first application, so a selection exists whenever the list is non-empty.
    if (v.size() > 0)
      applList.setSelectedIndex(0) ;
    applList.setToolTipText("Select the application to instantiate");
    p1.add(applList) ;
    p1.add(new JLabel("Instance name")) ;
    instanceName = new JTextField("") ;
    p1.add(instanceName);
    JPanel  p2 = new JPanel() ;
    p.add(p2,"South");
    JButton  b = new JButton("Create") ;
    p2.add(b);
    b.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          createButtonClicked();
        }
      }
    );
    b = new JButton("Cancel") ;
    p2.add(b);
    b.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          cancelButtonClicked();
        }
      }
    );
    pack();
    setResizable(true) ;
  }

  private void createButtonClicked() {
    // Check if the access to the management service is still valid
    if ( !Gui.isAccessValid() )
      return ;
    // A declined confirmation returns early and leaves the dialog open with its entries.
    if (!Confirm.confirm(this,6))
      return ;
    AppDesc      desc = (AppDesc) applList.getSelectedItem() ;
    String       name = instanceName.getText() ;
    AppInstance  instance = null;

    try {
      // On a ManagerException the error is shown and the dialog closed, so no configuration is
      // attempted.
      instance = Gui.getManager().createInstance(host,desc.getName(),name,false);
    } catch (ManagerException e) {
      JOptionPane.showMessageDialog(this, "Unable to create the new instance:\n" + e, "Error",
          JOptionPane.ERROR_MESSAGE);
      processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
      return;
    }

    // configure runs only when setup returns true; an exception from either is reported, and the
    // dialog still closes below.
    try {
      if (InstanceConfig.setup(instance)) {
        InstanceConfig.configure();
      }
    } catch (Exception e) {
      JOptionPane.showMessageDialog(this, "Unable to check instance properties:\n" + e, "Error",
          JOptionPane.ERROR_MESSAGE);
    }

    processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  /**
   * Closes only while access is valid; otherwise the click does nothing.
   */
  private void cancelButtonClicked() {
    // Check if the access to the management service is still valid
    if ( Gui.isAccessValid() )
      processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

}
