package com.caltarex.mgmt.bos;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * Table Property value object.
 */
public class TableValue {

  private Vector table;

  
  /**
   * Instantiates a table property value object.
   * @param table The table of values.
   */
  public TableValue(Vector table) {
    this.table = table;
  }
  
  
  /**
   * Binary constructor.
   */
  TableValue(DataInputStream in) throws Exception {
    // Reads a row count, then a column count, then rows*columns UTF strings row by row, the order
    // store writes them. The "Table" tag that store writes first is not read here, so the stream
    // must already be past it.
    table = new Vector();
    int rows = in.readInt();
    int columns = in.readInt();
    for (int i=0 ; i < rows ; i++) {
      Vector row = new Vector();
      table.add(row);
      for (int j=0 ; j < columns ; j++) {
        row.add(in.readUTF());
      }
    }
  }

  
  /**
   * Generates the binary data for this table value.
   */
  void store(DataOutputStream out) throws Exception {
    out.writeUTF("Table");
    // The column count comes from row 0 only. Every row must hold that many strings, because the
    // reader takes exactly rows*columns of them. An empty table throws here.
    int rows = getTableRows();
    int columns = getTableColumns();
    out.writeInt(rows);
    out.writeInt(columns);
    for (int i=0 ; i < table.size() ; i++) {
      Vector row = (Vector)table.elementAt(i);
      for (int j=0 ; j < row.size() ; j++) {
        out.writeUTF((String)row.elementAt(j));
      }
    }
  }

  
  /**
   * Gets the table value.
   * @return The table of values.
   */
  public Vector getTable() {
    return table;
  }


  /**
   * Gets the number of rows of the value table.
   */
  public int getTableRows() {
    return table.size();
  }

  
  /**
   * Gets the number of columns of the value table.
   */
  public int getTableColumns() {
    // Reads row 0, so a table with no rows throws instead of returning 0.
    return ((Vector)getTableRow(0)).size();
  }

  
  /**
   * Gets a row from the value table.
   * @param row The row number to retrieve.
   * @return The row at the specified row.
   */
  public Vector getTableRow(int row) {
    return (Vector)table.elementAt(row);
  }

  
  /**
   * Sets a value in the value table.
   * @param row The row in the value table.
   * @param column The column in the value table.
   * @param value The entry value.
   */
  public void setTableEntry(int row, int column, String value) {
    getTableRow(row).setElementAt(value, column);
  }

  
  /**
   * Gets a value from the value table.
   * @param row The row in the value table.
   * @param column The column in the value table.
   * @return The value at the specified row and column.
   */
  public String getTableEntry(int row, int column) {
    return (String)getTableRow(row).elementAt(column);
  }

  
  /**
   * Tests if this table value is valid.
   * @param rows The number of valid rows.
   * @param columns The number of valid columns.
   * @return True if the table value is valid.
   */
  public boolean validate(int rows, int columns) {
    // Valid only when the sizes match exactly and every cell is a non-null String.
    if (table.size() != rows) return false;
    for (int i=0 ; i < table.size() ; i++) {
      Vector row = (Vector)table.elementAt(i);
      if (row.size() != columns) return false;
      for (int j=0 ; j < row.size() ; j++) {
        Object value = row.elementAt(j);
        if (value == null) return false;
        if (!(value instanceof String)) return false;
      }
    }
    return true;
  }
  
  
  /**
   * True when every cell is "", and also for a table with no rows. A null cell or a non-String
   * cell throws.
   */
  public boolean isEmpty() {
    for (int i=0 ; i < table.size() ; i++) {
      Vector row = (Vector)table.elementAt(i);
      for (int j=0 ; j < row.size() ; j++) {
        if (!((String)row.elementAt(j)).equals("")) return false;
      }
    }
    return true;
  }

  
  /**
   * Gets a string representation of this table.
   * @return A multi-line string with comma-separated columns and rows.
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    int rows = getTableRows();
    // Every row is printed with row 0's width. An empty table throws here.
    int columns = getTableColumns();
    for (int i=0 ; i < rows ; i++) {
      for (int j=0 ; j < columns ; j++) {
        sb.append(getTableEntry(i,j));
        if (columns - 1 == j)
          sb.append("\n");
        else 
          sb.append(", ");
      }
    }
    return sb.toString();
  }
  
}
