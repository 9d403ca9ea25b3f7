package com.caltarex.mgmt.bos;

import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.StringTokenizer;
import java.util.Vector;

/** This class handles the retrieveing of property descriptions.
 *  A particular property description is obtained by invoking
 *  PropDesc(byte[] key, byte[] info) where "info" is the MM tree value
 *  of the property description. The data can then be retrieved by
 *  invoking the accessor methods defined for the object.
 *  <p>
 *  All information that relates to a particular property stored
 *  in the MM tree is called a PROPERTY DESCRIPTION.
 *
 *  <p>
 *  A console property description defines the following:
 *  <LI>The module and property name to which the property applies.
 *  <LI>A sequence number of the property that defines the sequence in
 *      which it is to be edited relative to the other properties of the
 *      module.
 *  <LI>The property type (integer, string, select etc.)
 *  <LI>The level at which the property is to be displayed.
 *      Basic
 *      <br>
 *      Advanced
 *      <br>
 *      Hidden
 *  <LI>The name to be used as a title wherever the property is displayed.
 *  <LI>The section name to be used to sub-categorize properties in the
 *  	context of the parent module.
 *  <LI>Any default value for the property.
 *  <LI>Any help information for the property.
 *  <LI>The (optional) name of a class implementing a validation interface.
 *  <LI>Whether the property is required.
 *  <LI>Whether the property is dynamic (filled dynamically by the application).
 *
 *  <p>Property formats supported:
 *  <br>
 *  ADDRESS
 *  <br>
 *  FILE
 *  <br>
 *  INTEGER
 *  <br>
 *  (M)SELECT
 *  <br>
 *  ORDERED
 *  <br>
 *  STRING
 *  <br>
 *  TABLE
 *  <br>
 *  EXTERNAL
 */
public class PropDesc implements java.lang.Comparable {

  /** Level of display */
  final public static int BASIC = 0; // Property visible to level BASIC users.
  final public static int ADVANCED = 1; // Property visible to level ADVANCED users.
  final public static int HIDDEN = 2; // Not visible to users but settable by root.

  /** Types of property */
  final public static int ADDRESS = 0; // Generic address (IP/FQDN+port).
  final public static int FILE = 2; // A file in the file cache.
  final public static int INTEGER = 3; // An integer property.
  final public static int MSELECT = 4; // Selection of zero or more entries from a list.
  final public static int ORDERED = 5; // Selection of an entry from an ordered list.
  final public static int SELECT = 6; // Selection of an entry from a list.
  final public static int STRING = 7; // A simple "String".
  final public static int FILEDATA = 8; // A file as data.
  final public static int TABLE = 9; // A table of values.
  final public static int EXTERNAL = 10; // An external element handled by a PropDescInterface

  /** Constant used by isDynamic() to indicate whether the property is filled dynamically */
  final public static int DYN_NO = 0;
  final public static int DYN_YES = 1;
  final public static int DYN_UNKNOWN = 2;

  /** The MM Tree key and value of the property description */
  public byte[] key, value;

  /**
   * Allow the title to be set for this instance of the property description.
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Allow the help to be set for this instance of the property description.
   */
  public void setHelp(String help) {
    this.help = help;
  }

  /** Deliver a copy of the description */
  public PropDesc copy() throws Exception {
    // Re-parses the stored key and value, always including help, so a title or help set afterwards
    // is not carried into the copy.
    return new PropDesc(key, value, true);
  }

  /**
   * Create the property definition using a given property description
   * (including the help info).
   *
   * @param key MM Tree key
   * @param info MM Tree value using the PROPERTY DESCRIPTION format
   * @exception Exception A problem occurred while initializing the description
   */
  public PropDesc(byte[] key, byte[] info) throws Exception {
    this(key, info, true);
  }

  /**
   * Create the property definition using a given property description
   *
   * @param key MM Tree key
   * @param info MM Tree value using the PROPERTY DESCRIPTION format
   * @param asked true if help must be retrieved
   * @exception Exception A problem occurred while initializing the description
   */
  public PropDesc(byte[] key, byte[] info, boolean asked) throws Exception {
    // The raw key and value are kept so that copy() can rebuild the description from them.
    this.key = key;
    this.value = info;
    String str = new String(key);
    // A public key starts with a slash, as in "/mod/prop", and a private one does not, as in
    // "mod/prop". StringTokenizer skips the empty leading token, so both forms yield the module
    // first and then the name.
    isPrivate = !str.startsWith("/");
    StringTokenizer tokenizer = new StringTokenizer(str, "/");
    module = tokenizer.nextToken();
    name = tokenizer.nextToken();
    // Fields are read in the exact order they were written. Moving any read shifts every field
    // after it.
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(info));
    number = dis.readInt();
    section = dis.readUTF();
    level = dis.readInt();
    title = dis.readUTF();
    validationClass = dis.readUTF();
    String clname = null;
    // Only these types carry extra fields here. Any other type goes straight on to the required
    // flag.
    switch (type = dis.readInt()) {
      case INTEGER:
        minValue = dis.readInt();
        maxValue = dis.readInt();
        break;
      case MSELECT:
      case ORDERED:
      case SELECT:
        int size = dis.readInt();
        valueList = new Vector();
        for (int i = 0; i < size; i++) valueList.add(dis.readUTF());
        break;
      case TABLE:
        rows = dis.readInt();
        columns = dis.readInt();
        headings = new Vector();
        for (int i = 0; i < columns; i++)
          headings.add(dis.readUTF());
        break;
      case EXTERNAL:
        clname = dis.readUTF();
        break;
    }
    required = dis.readBoolean();
    dynamic = dis.readInt();
    // Tables store a plain string ahead of the table default. It is read and dropped so the stream
    // lines up with the TableValue data.
    if (type == TABLE) {
      // default value ignored for Tables
      dis.readUTF();
      defaultValue = new TableValue(dis);
    }
    else {
      defaultValue = dis.readUTF();
      // The literal "LongString" is a marker: the real default follows in the long-string
      // encoding.
      if ("LongString".equals(defaultValue))
        defaultValue = LongStringValue.decode(dis);
    }
    // Help is the last field, so when it is not asked for, only trailing bytes are left unread.
    if (asked)
      help = dis.readUTF();
    dis.close();
    // If the class cannot be loaded or cast, the error is dropped and handler stays null. The
    // getters then fall back to the fields parsed above.
    if (type == EXTERNAL) {
      // handler not necessarily there
      try {
        handler = (PropDescInterface) Beans.instantiate(getClass().getClassLoader(), clname);
      }
      catch (Throwable t) {}
    }
  }

  /** Retrieve the module that owns the property */
  public String getModule() {
    return module;
  }

  /** Retrieve the sequence number of the property */
  public int getNumber() {
    return number;
  }

  /** Retrieve the section name to be used to visualize this property in the context of a module */
  public String getSection() {
    return section;
  }

  /** Retrieve if the property is private */
  public boolean isPrivate() {
    return isPrivate;
  }

  /** Retrieve the name of the property */
  public String getName() {
    return name;
  }

  /** Retrieve the level of the property */
  public int getLevel() {
    return level;
  }

  /** Retrieve the long title of the property */
  public String getTitle() {
    return title;
  }

  /** Retrieve the validation class of the property */
  public String getValidationClass() {
    return validationClass;
  }

  /**
   * Hands the property identity to the handler once, on the first call that delegates to it.
   */
  private void initHandler() {
    if (handler != null && !handlerInitialized) {
      handler.setPropertyData(module, name, isPrivate);
      handlerInitialized = true;
    }
  }

  /** Retrieve the type of the property */
  public int getType() {
    initHandler();
    // When a handler is loaded, its answer replaces the parsed value. The other delegating getters
    // below work the same way.
    return handler != null ? handler.getType() : type;
  }

  /** Retrieve the min value for INTEGER */
  public int getMinValue() {
    initHandler();
    return handler != null ? handler.getMinValue() : minValue;
  }

  /** Retrieve the max value for INTEGER */
  public int getMaxValue() {
    initHandler();
    return handler != null ? handler.getMaxValue() : maxValue;
  }

  /** Retrieve the number of columns in a TABLE */
  public int getColumns() {
    initHandler();
    return handler != null ? handler.getColumns() : columns;
  }

  /** Retrieve the number of rows in a TABLE */
  public int getRows() {
    initHandler();
    return handler != null ? handler.getRows() : rows;
  }

  /** Retrieve the column headings in a TABLE */
  public Vector getHeadings() {
    initHandler();
    return handler != null ? handler.getHeadings() : headings;
  }

  /** Retrieve the appropriate list of values for SELECT, MSELECT or ORDERED. */
  public Vector getValueList() {
    initHandler();
    return handler != null ? handler.getValueList() : valueList;
  }

  /** Tests if the value is valid entry (for SELECT, MSELECT or ORDERED). */
  public boolean isValidListEntry(String value) {
    // This only has meaning for list types. For any other type without a handler the list is null
    // and this throws. value must not be null.
    Vector list = getValueList();
    for (int i = 0; i < list.size(); i++) {
      if (value.equals((String) list.elementAt(i)))
        return true;
    }
    return false;
  }

  /** Retrieve if a property is required or not */
  public boolean isRequired() {
    return required;
  }

  /** Retrieve if a property is dynamic or not */
  public int isDynamic() {
    // Returns the stored int unchanged, expected to be DYN_NO, DYN_YES or DYN_UNKNOWN.
    return dynamic;
  }

  /** Retrieve the default value of the property */
  public Object getDefaultValue() {
    initHandler();
    return handler != null ? handler.getDefaultValue() : defaultValue;
  }

  /** Retrieve the usage information for this property */
  public String getHelp() {
    return help;
  }

  public int compareTo(java.lang.Object o) {
    // Orders descriptions by ascending sequence number, which is their edit order.
    return number - ((PropDesc) o).getNumber();
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    // Rebuilds the key form: "/mod/prop" for a public property, "mod/prop" for a private one.
    if (!isPrivate)
      buffer.append('/');
    buffer.append(module);
    buffer.append('/');
    buffer.append(name);
    return buffer.toString();
  }

  private String module;
  private int number;
  private String section;
  private boolean isPrivate;
  private String name;
  private int level;
  private String title;
  private String validationClass;
  private int type;
  private int minValue; // INTEGER
  private int maxValue; // INTEGER
  private int columns; // TABLE
  private int rows; // TABLE
  private Vector headings; // TABLE
  private Vector valueList; // SELECT, MSELECT, ORDERED
  private PropDescInterface handler = null;
  private boolean handlerInitialized = false;
  private boolean required;
  private int dynamic;
  private Object defaultValue;
  private String help;

}
