/*
 * Shows a modal dialog for renaming an application instance, moving it to another host,
 * configuring its properties or destroying it. update fills the static fields (host list, active
 * state, whether properties exist) before constructing the dialog, because the constructor reads
 * them to decide which controls are enabled and which buttons exist. Each button handler first
 * checks Gui.isAccessValid, and each handler that finishes closes the dialog by sending a
 * WINDOW_CLOSING event to the listener that disposes it. All state is static, so each call to
 * update overwrites what an earlier dialog used.
 */
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.AppInstance;
import com.caltarex.mgmt.manager.ManagerException;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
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
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class UpdateInstance extends JDialog {
    private static UpdateInstance dialog;
    /**
     * The instance being edited, shared by the constructor and the button handlers.
     */
    private static AppInstance inst;
    private static JTextField instanceName;
    private static JComboBox hostList;
    private static boolean instanceActive = false;
    private static boolean hasProperties = false;

    /**
     * handles the update of an instance. Displays the appropriate dialog if the manager answered with the needed
     * information.
     */
    static void update(AppInstance inst) {
        // Stored before the lookups because the constructor reads it to fill the title and fields.
        UpdateInstance.inst = inst;
        try {
            hostList = new JComboBox(new Vector(Gui.getManager().getKnownHosts()));
            instanceActive = Gui.getManager().isInstanceActive(UpdateInstance.inst.getInstance());
            hasProperties = InstanceConfig.setup(UpdateInstance.inst);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(dialog, "Unable to retrieve instance information:\n" + ex, "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }

        dialog = new UpdateInstance();
        // With the default close action disabled, every close, including the events the handlers
        // send, goes through windowClosing, which disposes the dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                dialog.dispose();
            }
        });

        // The dialog is modal, so this call blocks until the dialog is disposed.
        dialog.setVisible(true);
    }

    /**
     * builds the interface
     */
    UpdateInstance() {
        setTitle("Application instance update");
        setModal(true);

        JPanel contentPane = new JPanel();
        contentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(contentPane);

        contentPane.setLayout(new BorderLayout());

        JLabel title = new JLabel("<html><font color=red size=+1><B>Instance '" + inst.getInstance()
                + "' update</B></font></html>");
        title.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPane.add(title, BorderLayout.NORTH);
        title.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel panel = new JPanel();
        contentPane.add(panel, BorderLayout.CENTER);
        panel.setLayout(new GridLayout(0, 2));
        panel.add(new JLabel("Application name"));

        JLabel label = new JLabel(inst.getName());
        panel.add(label);

        panel.add(new JLabel("Instance name"));
        instanceName = new JTextField(inst.getInstance());

        // An active instance cannot be renamed or moved, so its fields are disabled; Done then
        // sees no change and simply closes.
        if (instanceActive) {
            instanceName.setToolTipText("Cannot rename an active instance");
            instanceName.setEnabled(false);
        } else
            instanceName.setToolTipText("Rename this instance");
        panel.add(instanceName);

        panel.add(new JLabel("Host"));
        if (instanceActive) {
            hostList.setToolTipText("Cannot transfer an active instance to another host");
            hostList.setEnabled(false);
        } else
            hostList.setToolTipText("Transfer this instance to another host");
        panel.add(hostList);
        // Preselects the instance's current host. If that host is not in the list, the combo keeps
        // its first entry, which Done then treats as a host change.
        for (int i = 0; i < hostList.getItemCount(); i++) {
            if (inst.getHost().equals((String)hostList.getItemAt(i))) {
                hostList.setSelectedIndex(i);
                break;
            }
        }

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        // Configure appears only when InstanceConfig.setup reported properties for this instance.
        if (hasProperties) { // add a property button
            JButton propertyButton = new JButton("Configure");
            propertyButton.setToolTipText("View or update instance properties");
            buttonPanel.add(propertyButton);
            propertyButton.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    UpdateInstance.this.configButtonClicked();
                }
            });
        }

        // Destroy is offered only for inactive instances.
        if (!instanceActive) { // add a delete button
            JButton deleteButton = new JButton("Destroy");
            deleteButton.setToolTipText("Permanently remove this application instance");
            buttonPanel.add(deleteButton);
            deleteButton.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    UpdateInstance.this.deleteButtonClicked();
                }
            });
        }

        // The glue pushes Done and Cancel to the right edge.
        buttonPanel.add(Box.createHorizontalGlue());

        JButton doneButton = new JButton("Done");
        doneButton.setToolTipText("Apply all changes");
        buttonPanel.add(doneButton);
        doneButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                UpdateInstance.this.updateButtonClicked();
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setToolTipText("Cancel all changes");
        buttonPanel.add(cancelButton);
        cancelButton.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                UpdateInstance.this.cancelButtonClicked();
            }
        });
        pack();
        setResizable(true);
    }

    private void configButtonClicked() {
        if (!Gui.isAccessValid())
            return;
        InstanceConfig.configure();
    }

    /**
     * handles the deletion of an instance
     */
    private void deleteButtonClicked() {
        // Both valid access and the user's confirmation are required before anything is sent to
        // the manager.
        if (!Gui.isAccessValid() || !Confirm.confirm(this, 9))
            return;

        try {
            Gui.getManager().destroyInstance(inst.getInstance());
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(dialog, "Unable to destroy instance:\n" + ex, "Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // After a successful destroy, the instance reference is cleared before the dialog closes.
        inst = null;
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * validates an instance update
     */
    private void updateButtonClicked() {
        if (!Gui.isAccessValid())
            return;

        // The typed name is trimmed before comparing, so surrounding spaces alone do not count as
        // a rename.
        String newInstance = instanceName.getText().trim();
        String newHost = (String)hostList.getSelectedItem();

        // When nothing changed, the dialog closes without calling the manager.
        if (newInstance.equals(inst.getInstance()) && newHost.equals(inst.getHost())) {
            processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
            return;
        }
        // A host change asks for a different confirmation than a rename on the same host;
        // declining leaves the dialog open.
        if (!newHost.equals(inst.getHost())) {
            if (!Confirm.confirm(this, 8))
                return;
        } else {
            if (!Confirm.confirm(this, 7))
                return;
        }
        try {
            Gui.getManager().updateInstance(inst.getInstance(), newHost, newInstance);
        } catch (ManagerException ex) {
            JOptionPane.showMessageDialog(dialog, "Unable to update instance information:\n" + ex, "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    private void cancelButtonClicked() {
        // Cancel sends nothing to the manager, but it too is blocked while access is invalid; the
        // window close button still works.
        if (!Gui.isAccessValid())
            return;
        processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }
}
