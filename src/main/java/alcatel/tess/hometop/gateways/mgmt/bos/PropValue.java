package alcatel.tess.hometop.gateways.mgmt.bos;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * The PropValue class allows to used dbase methods for getting properties.
 */

public class PropValue {

  /**
   * The key is always exactly KEY_SIZE bytes on the wire, whatever array setKey receives.
   */
  static public final int KEY_SIZE          = 4;

  /**
   * Constructor.
   * @param module          the module.
   * @param instance        the instance.
   * @param name            the name of the property.
   * @param value            the value of the property.
   */

  public PropValue(
		String                module,
		String                instance,
		String                name,
		Object                value
		) {
    this.module = module;
    this.instance = instance;
    this.name = name;
    // Any non-String value must be a Vector of row Vectors, or the cast fails. The string value
    // then becomes the marker "Table".
    if (value instanceof String)
      this.value = (String) value;
    else {
      this.value = "Table";
      this.table = (Vector) value;
    }
  }

  /**
   * Internal Constructor (for management api).
   * @param buf the buffer with values to fill.
   */

  public PropValue(byte[] buf) throws Exception {

    // Layout: KEY_SIZE key bytes, then module, instance, name and value as modified UTF-8 strings;
    // when value is "Table", an int column count and the rows' strings follow.
    DataInputStream    in = new DataInputStream(new ByteArrayInputStream(buf));
    
    in.read(key,0,KEY_SIZE);
    module = in.readUTF();
    instance = in.readUTF();
    name = in.readUTF();
    value = in.readUTF();

    // No row count is stored; rows are read until the buffer ends, so each row must hold exactly
    // columns strings. Example: 2 rows of 3 columns is the int 3 followed by 6 strings.
    if(value.equals("Table") && in.available() != 0) {
      int columns = in.readInt();
      while (in.available() != 0) {
	Vector row = new Vector();
	table.add(row);
	for (int i=0; i<columns; i++) {
	  row.add(in.readUTF());
	}
      }
    }
    in.close();
  }

  public byte[] toByteArray() throws Exception { 
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream      dos = new DataOutputStream(out);

    // Must stay in the same order as the buffer constructor reads.
    dos.write(key, 0, KEY_SIZE);
    dos.writeUTF(module);
    dos.writeUTF(instance);
    dos.writeUTF(name);
    // writeUTF limits each string to 65535 encoded bytes and throws UTFDataFormatException beyond
    // that.
    dos.writeUTF(value);

    // The table is written whenever it is non-empty, but the reader expects it only when value
    // equals "Table"; keep the two in step for a round trip.
    if (table.size() != 0) {
      // The column count comes from the first row, while each row writes all its own entries;
      // every row must match the first row's length to be read back correctly.
      int maxColumns = getTableColumns();
      dos.writeInt(maxColumns);
      for (int i = 0; i < table.size(); i++) {
        Vector row = (Vector) table.elementAt(i);
        for (int j = 0; j < row.size(); j++) {
          String val = (String) row.elementAt(j);
          dos.writeUTF(val);
        }
      }
    }
    
    return out.toByteArray();
  }

  public boolean isPrivate() {
    return(!instance.equals(""));
  }

  /**
   * Sets The key value.
   * @param       K The key value.
   */
  public void setKey(byte[] K) {
    // K must hold at least KEY_SIZE bytes; only the first KEY_SIZE are copied.
    System.arraycopy(K, 0, key, 0, KEY_SIZE);
  }

  /**
   * Gets the key value.
   * @return the key value.
   */
  public byte[] getKey() {return(key);}

  private byte[]   key    = new byte[KEY_SIZE];

  /**
   * Sets The module.
   * @param  module the module.
   */
  public void setModule(String module) {this.module = module;}

  /**
   * Gets the module.
   * @return the module.
   */
  public String getModule() {return(module);}

  private String                module  = "";

  /**
   * Sets The instance.
   * @param  instance the instance.
   */
  public void setInstance(String instance) {this.instance = instance;}

  /**
   * Gets the instance.
   * @return the instance.
   */
  public String getInstance() {return(instance);}

  private String             instance  = "";

  /**
   * Sets The name.
   * @param  name the name.
   */
  public void setName(String name) {this.name = name;}

  /**
   * Gets the name.
   * @return the name.
   */
  public String getName() {return(name);}

  private String               name  = "";

  /**
   * Sets The value.
   * @param  value the value.
   */
  public void setValue(String value) {this.value = value;}

  /**
   * Gets the value.
   * @return the value.
   */
  public String getValue() {return(value);}

  private String                value  = "";

  /**
   * Returns true if the value is a table.
   */
  public boolean isTable() {return(table.size()!=0);}

  /**
   * Sets The table value.
   * @param  value the value.
   */
  public void setTableValue(Vector value) {this.table = value;}

  /**
   * Gets the table value.
   * @return the value.
   */
  public Vector getTableValue() {return(table);}

  private Vector                table  = new Vector();

  /**
   * Returns the number of rows of the table.
   */
  public int getTableRows() {return(table.size());}

  /**
   * Returns the number of columns of the table (Number of the first row).
   */
  public int getTableColumns() {return(getTableRow(0).size());}

  /**
   * Returns the row with the specified index.
   */
  public Vector getTableRow(int i) {return((Vector) table.elementAt(i));}

  /**
   * Sets the entry in the table, at the specified row and column.
   */
  public void setTableEntry(int row, int col, String e) {
    // The row must exist and col must be below that row's size; setElementAt does not grow the
    // row.
    getTableRow(row).setElementAt(e, col);
  }

  /**
   * Returns the entry at the specified row and column.
   */
  public String getTableEntry(int row, int col) {
    return((String) getTableRow(row).elementAt(col));
  }

  /**
   * Sets the new value.
   * @param newValue the new value
   */
  public void setNewValue(String newValue) {this.newValue = newValue;}

  /**
   * Gets the new value to be applie for this property.
   * @return the new value. 
   */
  public String getNewValue() {return(newValue);}

  private String             newValue = "";

  /**
   * Sets the new table value.
   * @param newTableValue the new table value
   */
  public void setNewTableValue(Vector newTableValue) {this.newTableValue = newTableValue;}

  /**
   * Gets the new table value to be applie for this property.
   * @return the new table value neto value. 
   */
  public Vector getNewTableValue() {return(newTableValue);}

  private Vector             newTableValue = new Vector();

}
