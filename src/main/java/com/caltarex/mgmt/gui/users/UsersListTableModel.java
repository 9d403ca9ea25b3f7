/*
 * Holds the connected users in one static Vector shared by every instance and exposes seven
 * read-only string columns derived from each SysUser. The dialog adds and removes users in batches
 * while holding its own lock on the model, and it decides whether change events fire. setTable
 * styles the header and cell renderers and sizes each column to the wider of its header and a
 * sample value.
 */
package com.caltarex.mgmt.gui.users;

import com.caltarex.mgmt.bos.SysUser;

import java.awt.Color;
import java.awt.Component;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class UsersListTableModel extends AbstractTableModel {
	
	/**
	 * Column metadata and the user list are static, so every instance fills and reads the same
	 * arrays.
	 */
	private static final String[] columnNames = new String[7];
	private static final String[] headerTooltips = new String[7];
	private static final Vector list = new Vector();
	private static final Object[] longValues = new Object[7];
	
	public UsersListTableModel() {
		columnNames[0] = "Type";
		columnNames[1] = "Clid";
		columnNames[2] = "IP address";
		columnNames[3] = "Secure";
		columnNames[4] = "Location";
		columnNames[5] = "Info";
		columnNames[6] = "Since";
		headerTooltips[0] = "Click to sort by Type";
		headerTooltips[1] = "Click to sort by Clids";
		headerTooltips[2] = "Click to sort by IP addresses";
		headerTooltips[3] = "Click to sort by secured sessions";
		headerTooltips[4] = "Click to sort by location";
		headerTooltips[5] = "Click to sort by info";
		headerTooltips[6] = "Click to sort by dates";
	}
	
	void setTable(JTable table) {
		// Sample values used only to measure the preferred column widths.
		longValues[0] = "XXX";
		longValues[1] = "+33612345678";
		longValues[2] = "000.000.000.000";
		longValues[3] = "Yes";
		longValues[4] = "localhost";
		longValues[5] = "xxxxxxxxxxx";
		longValues[6] = "0000/00/00 00:00:00";
		TableColumn column;
		DefaultTableCellRenderer renderer;
		Component rendered;
		int columnWidth, prefWidth;
		for(int i=0; i<getColumnCount(); i++) {
			column = table.getColumnModel().getColumn(i);
			// general header style
			renderer = new DefaultTableCellRenderer();
			renderer.setHorizontalAlignment(JLabel.CENTER);
			// Header shades alternate: even columns get grey 170, odd columns 187 (170 + 1 * 17).
			renderer.setBackground(new Color(170+(i&1)*17,170+(i&1)*17,170+(i&1)*17));
			renderer.setForeground(new Color(0,0,0));
			column.setHeaderRenderer(renderer);
			renderer.setToolTipText(headerTooltips[i]);
			// compute header width
			rendered = renderer.getTableCellRendererComponent(table,column.getHeaderValue(),false,false,0,i);
			columnWidth = rendered.getPreferredSize().width;
			// general column style
			renderer = (DefaultTableCellRenderer)table.getCellRenderer(0,i);
			renderer.setToolTipText("Select a user to be able to disconnect it");
			// compute column width
			rendered = renderer.getTableCellRendererComponent(table,longValues[i],false,false,0,i);
			renderer.setHorizontalAlignment(JLabel.CENTER);
			prefWidth = rendered.getPreferredSize().width;
			renderer.setBackground(new Color(255,204,102));
			renderer.setForeground(new Color(32,0,0));
			// finally set column width to the wider of header and content
			column.setPreferredWidth(Math.max(columnWidth,prefWidth));
		}
		table.revalidate();
		table.sizeColumnsToFit(-1);
	}

	void showDataItems() {
		// A full change event makes the table reread every row; it is used when the dialog is
		// shown after silent updates.
		fireTableChanged(new TableModelEvent(this));
	}
	
	void clearDataItems() {
		list.clear();
	}
	
	void addDataItems(Vector items, boolean active) {
		// Empty batches return early without an event, so a timer flush with nothing pending
		// causes no repaint.
		if(items.size()==0) return;
		list.addAll(items);
		if(active)
			fireTableChanged(new TableModelEvent(this));
	}
	
	void removeDataItems(Vector items, boolean active) {
		if(items.size()==0) return;
		for(int i=0; i<items.size(); i++)
				list.remove(items.elementAt(i));
		if(active)
			fireTableChanged(new TableModelEvent(this));
	}

	int indexOf(SysUser su) {
		return list.indexOf(su);
	}
	
	SysUser elementAt(int row) {
		return (SysUser)list.elementAt(row);
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public int getRowCount() {
		return list.size();
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public Object getValueAt(int row, int col) {
		try {
			// Any exception, such as an out-of-range row, yields null instead of propagating.
			SysUser su = (SysUser)list.elementAt(row);
			switch(col) {
				case 0: return su.getUserInterface().getType();
				case 1: return su.getClid();
				case 2: return su.getIpAddress();
				case 3: return su.isSecured()?"Yes":"No";
				case 4: return su.getUserInterface().getLocation();
				case 5: return su.getUserInterface().getInfo();
				// Column 6 and any higher index show the date string.
				default: return su.getDateString();
			}
		}
		catch (Exception ex) {
			return null;
		}
	}

	public Class getColumnClass(int c) {
		// Every column reports String, which makes all columns share the same default renderer.
		return "".getClass();
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}
}
