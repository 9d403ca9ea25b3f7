/*
 * Shows a modal dialog that creates, checks or changes the management password kept in the
 * database handle from Gui.getManager() under the key "password". setMenuItem builds the widgets
 * into static fields, so it must run before either menuSelected. menuSelected reloads the stored
 * value, picks which fields and help page to show, then blocks on the modal dialog. The Ok button
 * runs handleUserInput, which validates the fields, writes the store and sets returnPassword. The
 * caller reads returnPassword once the dialog is disposed. All state lives in static fields, so
 * every instance shares it.
 */
package com.caltarex.mgmt.gui;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.dbase.api.FastCacheException;
import com.caltarex.mgmt.bos.Plugin;
import com.caltarex.utils.CipherUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class Password extends JDialog
  implements MenuInterface
{
  /**
   * Operation codes read by menuSelected and handleUserInput; menuSelected switches to CREATE by
   * itself whenever no password is stored.
   */
  private final static int CREATE = 0;
  final static int LOGIN  = 1;
  final static int TIMER  = 2;
  final static int CHANGE = 3;

  /**
   * Last constructed instance; the close listener disposes this one rather than the window named
   * in the event.
   */
  private static Password dialog;

  private static JMenuItem menu;

  private static JEditorPane editorPane;
  private static JLabel newLabel;
  private static JLabel oldLabel;
  private static JLabel confLabel;
  private static JPasswordField newField;
  private static JPasswordField oldField;
  private static JPasswordField confField;

  /**
   * Set by menuSelected and read by handleUserInput to decide which checks run.
   */
  private static int    operation;
  /**
   * True when the last Ok press failed in a way that must end the dialog rather than let the user
   * retry.
   */
  private static boolean queryFailure;
  /**
   * The stored form read from the store, which is the generatePassword output written by
   * handleUserInput, or null when nothing is stored or the read failed.
   */
  private static String currentPassword;
  /**
   * Result handed back by menuSelected; stays null unless Ok succeeds.
   */
  private static String returnPassword;


  Password()
  {
    dialog = this;
  }

  public String initPlugin(Plugin plugin)
  {
    return null;
  }

  public String getRootMenu()
  {
    return "System";
  }

  public String getMenuTitle()
  {
    return "Change password";
  }

  public String getTooltipText()
  {
    return "Change your access password";
  }

  /**
   * Builds the whole dialog; the static labels and fields used by menuSelected stay null until
   * this has run.
   */
  public void setMenuItem(JMenuItem menu)
  {
    Password.menu = menu;

    setTitle("Access Password");
    setModal(true);
    // Closing goes only through the listener below, so the close box, Cancel and a successful Ok
    // all end in dispose, which releases the modal setVisible in menuSelected.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() 
    {
      public void windowClosing(WindowEvent e)
      {
	dialog.dispose();
      }
    });
    
    JPanel page = new JPanel();
    page.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    getContentPane().add(page);
    page.setLayout(new BorderLayout());

    JLabel label = new JLabel("<html><font color=red size=+1><B>WAP Gateway management password</B></font></html>");
    label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    page.add(label, BorderLayout.NORTH);
    label.setHorizontalAlignment(SwingConstants.CENTER);

    JPanel entryPanel = new JPanel();
    page.add(entryPanel, BorderLayout.CENTER);
    entryPanel.setLayout(new BoxLayout(entryPanel, BoxLayout.Y_AXIS));

    editorPane = new JEditorPane();
    editorPane.setEditable(false);
    JScrollPane scroll = new JScrollPane(editorPane);
    scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scroll.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    scroll.setMinimumSize(new Dimension(500, 150));
    scroll.setPreferredSize(new Dimension(500, 150));
    entryPanel.add(scroll);

    entryPanel.add(Box.createRigidArea(new Dimension(0, 5)));

    JPanel inputPanel = new JPanel();
    entryPanel.add(inputPanel);
    entryPanel.add(Box.createRigidArea(new Dimension(0, 5)));
    inputPanel.setLayout(new GridLayout(0, 2));

    oldLabel = new JLabel("Old password:");
    oldLabel.setForeground(Color.black);
    oldLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    inputPanel.add(oldLabel);
    oldField = new JPasswordField("", 20);
    inputPanel.add(oldField);
    newLabel = new JLabel("New password:");
    newLabel.setForeground(Color.black);
    newLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    inputPanel.add(newLabel);
    newField = new JPasswordField("", 20);
    inputPanel.add(newField);
    confLabel = new JLabel("Confirmation:");
    confLabel.setForeground(Color.black);
    confLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    inputPanel.add(confLabel);
    confField = new JPasswordField("", 20);
    inputPanel.add(confField);

    JPanel buttonPanel = new JPanel();
    page.add(buttonPanel, BorderLayout.SOUTH);

    JButton apply = new JButton("Ok");
    apply.addMouseListener(new MouseAdapter() 
    {
      public void mouseClicked(MouseEvent e)
      {
	applyButtonClicked();
      }
    });
    buttonPanel.add(apply);

    JButton cancel = new JButton("Cancel");
    buttonPanel.add(cancel);
    cancel.addMouseListener(new MouseAdapter() 
    {
      public void mouseClicked(MouseEvent e)
      {
	destroyDialog();
      }
    });

    pack();
    setResizable(true);
  }

  /**
   * Routes Cancel through the same closing path as the window close box.
   */
  private void destroyDialog() {
    processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  /**
   * Menu entry point: forces the dialog to show, for a change or for creation when nothing is
   * stored, and passes a non-null result to Gui.setPassword.
   */
  public void menuSelected() {
    String pwd = menuSelected(CHANGE, true);
    if (pwd != null)
      Gui.setPassword(pwd);
  }

  /**
   * Returns null when the store cannot be read, the user cancels, or Ok fails with queryFailure;
   * for LOGIN or TIMER without forceQuery and with a stored password it returns that stored form
   * at once without showing anything.
   */
  String menuSelected(int op, boolean forceQuery) {
    operation = op;
    if (!getOldPassword()) {
      JOptionPane.showMessageDialog(Gui.getMainFrame(), "Unable to retrieve old password", "Error", JOptionPane.ERROR_MESSAGE);
      return null;
    }
    if (operation == LOGIN || operation == TIMER) {
      if (!forceQuery && currentPassword != null) {
	return currentPassword;
      }
    }
    // With nothing stored there is nothing to verify, so any requested operation becomes CREATE.
    if (currentPassword == null)
      operation = CREATE;
    String help;
    switch (operation) {
    case CREATE:
      help = "passwordnew.html";
      oldLabel.setVisible(false);
      oldField.setVisible(false);
      newLabel.setText("Password:");
      newLabel.setVisible(true);
      newField.setVisible(true);
      confLabel.setText("Confirmation");
      confLabel.setVisible(true);
      confField.setVisible(true);
      break;
    case LOGIN:
      help = "passwordold.html";
      oldLabel.setText("Password:");
      oldLabel.setVisible(true);
      oldField.setVisible(true);
      newLabel.setVisible(false);
      newField.setVisible(false);
      confLabel.setVisible(false);
      confField.setVisible(false);
      break;
    case TIMER:
      help = "passwordidle.html";
      oldLabel.setText("Password:");
      oldLabel.setVisible(true);
      oldField.setVisible(true);
      newLabel.setVisible(false);
      newField.setVisible(false);
      confLabel.setVisible(false);
      confField.setVisible(false);
      break;
    // Unknown codes use the CHANGE layout, matching the default branch in handleUserInput.
    default:
    case CHANGE:
      help = "passwordchange.html";
      oldLabel.setText("Old password:");
      oldLabel.setVisible(true);
      oldField.setVisible(true);
      newLabel.setText("New password:");
      newLabel.setVisible(true);
      newField.setVisible(true);
      confLabel.setText("Confirmation");
      confLabel.setVisible(true);
      confField.setVisible(true);
      break;
    }
    try
    {
      // A help page that fails to load only leaves the pane unchanged; the dialog still opens.
      editorPane.setPage(Config.getResource(Gui.getHelpPath() + help));
    }
    catch (Exception e)
    {
      System.out.println("Unable to retrieve help text (" + help + ")");
    }
    // Fields and result are reset on each call because the static widgets and returnPassword keep
    // their values between calls.
    newField.setText("");
    oldField.setText("");
    confField.setText("");
    returnPassword = null;
    // Blocks here because the dialog is modal; control returns only after dispose, by which time
    // the Ok handler may have set returnPassword.
    setVisible(true);
    return returnPassword;
  }

  /**
   * On a plain validation error the fields are cleared for another try; on queryFailure the cached
   * password is dropped and the dialog closes, so menuSelected returns null.
   */
  private void applyButtonClicked() {
    String error = handleUserInput();
    if (error == null)
      processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    else {
      JOptionPane.showMessageDialog(null, error, "Error", JOptionPane.ERROR_MESSAGE);
      if (queryFailure) {
	currentPassword = null;
	processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
      } else {
	newField.setText("");
	oldField.setText("");
	confField.setText("");
      }
    }
  }

  /**
   * Returns null on success or an error message; it compares generatePassword of the typed text
   * with currentPassword, because the store holds that generated form rather than the typed text.
   */
  private static String handleUserInput() {
    String old  = new String(oldField.getPassword());
    String newp = new String(newField.getPassword());
    String cnf  = new String(confField.getPassword());
    queryFailure = false;
    switch (operation) {
    case CREATE:
      // Example: a five-character entry such as abc12 is rejected here, while six characters pass.
      if (newp.length() < 6)
        return("The password needs to be at least 6 characters long...");
      if (!newp.equals(cnf))
	return("Your two passwords do not match. Please try again...");
      try {
	// put writes a new entry under the key password; the CHANGE path uses update on the same key.
	Gui.getManager().getDbHandle().put(15, "password".getBytes(), CipherUtil.generatePassword(newp).getBytes(), 0);
	returnPassword = newp;
	currentPassword = CipherUtil.generatePassword(newp);
	return null;
      } catch (Exception e) {
	queryFailure = true;
	return("Unable to store new password\n" + e);
      }
    case LOGIN:
    case TIMER:
      if (!CipherUtil.generatePassword(old).equals(currentPassword)) {
        queryFailure = true;
	return("Authorization failure");
      }
      // Login hands back the stored form, not the typed text.
      returnPassword = currentPassword;
      return null;
    // Reached for CHANGE and any unknown code; an old-password mismatch ends the dialog, while
    // length or confirmation errors allow a retry.
    default:
      if (!CipherUtil.generatePassword(old).equals(currentPassword)) {
        queryFailure = true;
	return("Authorization failure");
      }
      if (newp.length() < 6)
	return("The password needs to be at least 6 characters long...");
      if (!newp.equals(cnf))
	return("Your two passwords do not match. Please try again...");
      try {
	Gui.getManager().getDbHandle().update(15, "password".getBytes(), CipherUtil.generatePassword(newp).getBytes(), 0, true);
	returnPassword = newp;
	currentPassword = CipherUtil.generatePassword(newp);
	return null;
      } catch (Exception e) {
	queryFailure = true;
	return("Unable to update password\n" + e);
      }
    }
  }

  /**
   * Refreshes currentPassword from the store; returns false only when FastCacheException is
   * thrown, leaving currentPassword null.
   */
  private static boolean getOldPassword() {
    try {
      if (Gui.getManager().getDbHandle().check(15, "password".getBytes()))
	currentPassword = new String(Gui.getManager().getDbHandle().get(15, "password".getBytes()));
      else
	currentPassword = null;
      return true;
    } catch (FastCacheException e) {
      currentPassword = null;
      return false;
    }
  }
};
