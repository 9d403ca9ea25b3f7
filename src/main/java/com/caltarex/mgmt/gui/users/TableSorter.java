package com.caltarex.mgmt.gui.users;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The rows of a table model in the order of one of its columns, chosen by a click on the header of
 * the column; a second click on the same column reverses the order. Until the first click the rows
 * keep the order of the model.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {

	private final TableModel model;
	private Integer[] rows = new Integer[0];
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
		sort();
	}

	public int getRowCount() {
		return rows.length;
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(modelIndex(row), column);
	}

	/**
	 * Returns the row of the model shown at the row of the table.
	 */
	public int modelIndex(int row) {
		return rows[row].intValue();
	}

	public void tableChanged(TableModelEvent e) {
		sort();
		fireTableDataChanged();
	}

	public void addMouseListenerToHeaderInTable(final JTable table) {
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int column = table.convertColumnIndexToModel(table.getColumnModel().getColumnIndexAtX(e.getX()));
				if (column == -1)
					return;
				ascending = (column != sortColumn) || !ascending;
				sortColumn = column;
				sort();
				fireTableDataChanged();
			}
		});
	}

	private void sort() {
		Integer[] order = new Integer[model.getRowCount()];
		for (int i = 0; i < order.length; i++)
			order[i] = new Integer(i);
		if (sortColumn >= 0) {
			Arrays.sort(order, new Comparator() {
				public int compare(Object a, Object b) {
					String x = String.valueOf(model.getValueAt(((Integer) a).intValue(), sortColumn));
					String y = String.valueOf(model.getValueAt(((Integer) b).intValue(), sortColumn));
					return ascending ? x.compareTo(y) : y.compareTo(x);
				}
			});
		}
		rows = order;
	}
}
