/*
 * Shows a modal editor for one managed property and sends the edited value to the manager.
 * updateProperty stores the description and current value in static fields before building the
 * dialog, because the constructor reads them to choose widgets by desc.getType(). Apply turns the
 * widgets back into a value with getPropertyValue and sends it through the private or public
 * update call. It then keeps the value the manager returns. updateProperty returns whatever value
 * holds once the modal dialog closes, so Cancel returns the original. Apply and Cancel both act
 * only while Gui.isAccessValid() is true.
 */
package com.caltarex.mgmt.gui;

import com.caltarex.mgmt.bos.PropDesc;
import com.caltarex.mgmt.bos.PropValue;
import com.caltarex.mgmt.bos.TableValue;
import com.caltarex.mgmt.manager.ManagerException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;

public class PropertyDialog extends JDialog
{
  /**
   * Static so the static close handler can reach the current dialog; each updateProperty call
   * replaces it.
   */
  private static PropertyDialog dialog;
  private static PropDesc desc;
  /**
   * Input value on entry, replaced by the manager's result after a successful Apply.
   */
  private static PropValue value;
  /**
   * Only the widget matching desc.getType() is created; the others stay null and getPropertyValue
   * reads only the matching one.
   */
  private JTextField textField;
  private JTextArea  editField;
  private JList      list;
  private DNDList    orderedList;
  private JTable     table;

  static PropValue updateProperty(PropDesc d, PropValue v)
  {
    PropertyDialog.desc  = d;
    PropertyDialog.value = v;
    dialog = new PropertyDialog();
    dialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(new WindowAdapter() 
    {
      public void windowClosing(WindowEvent e)
      {
	dialogClosing();
      }
    });
    // Blocks until dispose, since the dialog is modal.
    dialog.setVisible(true);
    return(value);
  }

  private static void dialogClosing()
  {
    dialog.dispose();
  }

  PropertyDialog()
  {
    setTitle("Property update");
    setModal(true);

    JPanel page = new JPanel();
    page.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    getContentPane().add(page);
    page.setLayout(new BorderLayout());

    JLabel label = new JLabel("<html><font color=red size=+1><B>" + desc.getTitle() + "</B></font></html>");
    label.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    page.add(label, BorderLayout.NORTH);
    label.setHorizontalAlignment(SwingConstants.CENTER);

    JPanel entryPanel = new JPanel();
    page.add(entryPanel, BorderLayout.CENTER);
    entryPanel.setLayout(new BorderLayout());

    JEditorPane editorPane = new JEditorPane();
    editorPane.setEditable(false);
    JScrollPane scroll = new JScrollPane(editorPane);
    scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scroll.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    scroll.setMinimumSize(new Dimension(500, 150));
    scroll.setPreferredSize(new Dimension(500, 150));
    entryPanel.add(scroll, BorderLayout.CENTER);
    editorPane.setContentType("text/html");
    // The help text from desc is placed inside the body as HTML, so it may carry its own markup.
    editorPane.setText("<html><head><title>" + desc.getTitle() + "</title>" + 
		       "<style>p, li, dt, dd {font-size:12.0pt; font-family:\"Times New Roman\";}</style>" +
		       "</head><body bgcolor=#9CCEFF>" + desc.getHelp() + "</body></html>");

    JPanel inputPanel = new JPanel();
    entryPanel.add(inputPanel, BorderLayout.SOUTH);
    inputPanel.setLayout(new GridLayout(0, 2));

    // Types 0, 2, 3 and 7 share a single text field; any code not listed falls to the true/false
    // list.
    switch (desc.getType()) {
    case 0:
    case 2:
    case 3:
    case 7:
      {
	JLabel subLabel = new JLabel(desc.getTitle());
	subLabel.setForeground(Color.black);
	subLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	inputPanel.add(subLabel);
	textField = new JTextField(20);
	textField.setText((String)value.getValue());
	inputPanel.add(textField);
      }
      break;
    case 4:
    case 6: 
      {
	JLabel subLabel = new JLabel(desc.getTitle());
	subLabel.setForeground(Color.black);
	subLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	inputPanel.add(subLabel);
	Vector selections = desc.getValueList();
	list = new JList(selections);
	// Shows at most six rows; longer lists scroll.
	list.setVisibleRowCount((selections.size() > 6) ? 6 : selections.size());
	// Type 4 allows several selections, type 6 only one.
	if (desc.getType() == 4)
	  list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	else
	  list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	JScrollPane subscroll = new JScrollPane(list);
	inputPanel.add(subscroll);
	Vector selection = new Vector();
	// The stored value is space-separated and each token selects every entry equal to it. Example:
	// entries a, b, c and value "c a" give indices 2 then 0; tokens with no match are ignored.
	StringTokenizer st = new StringTokenizer((String)value.getValue(), " ");
	while (st.hasMoreTokens()) {
	  String sv = st.nextToken();
	  for (int l = 0; l < selections.size(); l++) {
	    if (sv.equals(selections.elementAt(l)))
	      selection.add(new Integer(l));
	  }
	}
	int[] indices = new int[selection.size()];
	for (int l = 0; l < selection.size(); l++)
	  indices[l] = ((Integer)selection.elementAt(l)).intValue();
	list.setSelectedIndices(indices);
      }
      break;
    case 5:
      {
	// Copied so that removing accepted tokens leaves the descriptor's list untouched.
	Vector selections = new Vector(desc.getValueList());
	int visrows = (selections.size() > 6) ? 6 : selections.size();
	orderedList = new DNDList();
	orderedList.setVisibleRowCount(visrows);
	DefaultListModel model = new DefaultListModel();
	JPanel left = getListPanel(orderedList, "Accepted", model);
	// Tokens go to Accepted in their stored order and leave the copy, so what remains is Disabled.
	// Example: entries a, b, c and value "c a" give Accepted c, a and Disabled b; a token not
	// among the entries still lands in Accepted.
	StringTokenizer st = new StringTokenizer((String)value.getValue(), " ");
	while( st.hasMoreTokens() )
	{
	    String elem = st.nextToken();
	    orderedList.addElement(elem, -1 );
	    selections.remove( elem );
	}
	DefaultListModel right_modele = new DefaultListModel(); 
	DNDList right = new DNDList();
	right.setVisibleRowCount(visrows);
	JPanel right_panel = getListPanel(right, "Disabled", right_modele);
	for( int l = 0; l < selections.size(); l++ )
	  right.addElement((String)selections.elementAt(l), -1 );
	// Disabled is added first, so it fills the left grid cell and Accepted the right.
	inputPanel.add(right_panel);
	inputPanel.add(left);
      }
      break;
    case 8:
      inputPanel.setLayout(new GridLayout(0, 1));
      editField = new JTextArea((String)value.getValue());
      editField.setLineWrap(false);
      JScrollPane editScroll = new JScrollPane(editField);
      editScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      editScroll.setMinimumSize(new Dimension(500, 250));
      editScroll.setPreferredSize(new Dimension(500, 250));
      inputPanel.add(editScroll);
      break;
    case 9:
      inputPanel.setLayout(new GridLayout(0, 1));
      // This type's value is a TableValue; getPropertyValue fills in and returns this same object.
      TableValue tableval = (TableValue)value.getValue();
      table = new JTable(tableval.getTable(), desc.getHeadings());
      table.setPreferredScrollableViewportSize(new Dimension(500, 80));
      JScrollPane tableScroll = new JScrollPane(table);
      inputPanel.add(tableScroll);
      break;
    default: // boolean choice
      {
	JLabel subLabel = new JLabel(desc.getTitle());
	subLabel.setForeground(Color.black);
	subLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	inputPanel.add(subLabel);
	String[] values = new String[2];
	values[0] = "true";
	values[1] = "false";
	list = new JList(values);
	list.setVisibleRowCount(2);
	JScrollPane subscroll = new JScrollPane(list);
	// Anything other than the exact string true, including a different case, selects false.
	if (((String)value.getValue()).equals("true"))
	  list.setSelectedIndex(0);
	else
	  list.setSelectedIndex(1);
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	inputPanel.add(subscroll);
      }
      break;
    }

    JPanel buttonPanel = new JPanel();
    page.add(buttonPanel, BorderLayout.SOUTH);

    JButton apply = new JButton("Apply");
    apply.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e)
      {
	applyButtonClicked();
      }
    });
    buttonPanel.add(apply);

    JButton cancel = new JButton("Cancel");
    buttonPanel.add(cancel);
    cancel.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent e)
      {
	cancelButtonClicked();
      }
    });

    pack();
    setResizable(true);
  }

  /**
   * Wraps a list with a caption above it; the supplied model replaces the list's own before the
   * caller adds elements.
   */
  private JPanel getListPanel( DNDList list, String name, DefaultListModel liste_modele )
  {
      JPanel panel = new JPanel();
      JScrollPane scroll = new JScrollPane(list);
      list.setModel(liste_modele);
      JLabel subLabel = new JLabel(name, SwingConstants.CENTER);
      subLabel.setForeground(Color.black);
      panel.setLayout(new BorderLayout());
      panel.add(subLabel, BorderLayout.NORTH);
      panel.add(scroll, BorderLayout.CENTER);
      return panel;
  }

  private void cancelButtonClicked()
  {
    // When access is not valid the click is ignored and the dialog stays open.
    if (Gui.isAccessValid())
      processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
  }

  /**
   * On success the manager's returned value replaces value and the dialog closes; on
   * ManagerException an error is shown, value is kept and the dialog stays open for another try.
   */
  private void applyButtonClicked()
  {
    if (Gui.isAccessValid()) {
      try {
	// Private properties also need the instance carried in the current value.
	if (desc.isPrivate())
	  value = Gui.getManager().updatePrivatePropertyValue(desc.getModule(), value.getInstance(), desc.getName(), getPropertyValue());
	else
	  value = Gui.getManager().updatePublicPropertyValue(desc.getModule(), desc.getName(), getPropertyValue());
	processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
      } catch (ManagerException e) {
	JOptionPane.showMessageDialog(this, "Unable to update property value:\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Returns a trimmed, space-joined string for every type except 9, which returns the updated
   * TableValue.
   */
  private Object getPropertyValue() {
    Object ret = null;
    String retval;
    switch (desc.getType()) {
    case 0:
    case 2:
    case 3:
    case 7:
      retval = textField.getText();
      break;
    case 5:
      retval = "";
      int c = 0;
      String tmp = null;
      // Reads Accepted entries from index 0 until getElement gives null, joining them with spaces;
      // the final trim removes the trailing space.
      while( ( tmp = orderedList.getElement( c++ ) ) != null )
	  retval = retval + tmp + " ";
      break;
    case 8:
      retval = editField.getText();
      break;
    case 9:
      TableValue tableval = (TableValue)value.getValue();
      // An edit still in progress is not in the model yet, so it is committed first.
      if (table.isEditing())
	table.getCellEditor().stopCellEditing();
      TableModel tableModel = table.getModel();
      for (int row = 0; row < tableModel.getRowCount(); row++) {
	for (int col = 0; col < tableModel.getColumnCount(); col++)
	  tableval.setTableEntry(row, col, ((String)tableModel.getValueAt(row, col)).trim());
      }
      return(tableval);
    case 4:
    case 6: 
    // Also serves the true/false list; with nothing selected the result is an empty string.
    // Example: selected b and c build "b c ", which the trim turns into "b c".
    default:
      retval = "";
      Object[] selections = list.getSelectedValues();
      for (int l = 0; l < selections.length; l++)
	retval = retval + selections[l] + " ";
      break;
    }
    return(retval.trim());
  }
};
