package com.caltarex.mgmt.bos;

import java.util.Vector;

/**
 * Supplies the data for EXTERNAL properties. PropDesc calls setPropertyData once, before any
 * getter, and then takes type, limits, table shape, lists and default from here.
 */
public interface PropDescInterface {

  /**
   * Set the property name, module and privacy.
   */
  public void setPropertyData(String moduleName, String propertyName, boolean isPrivate);

  /**
   * Retrieve the type of the property.
   */
  public int getType();

  /**
   * Retrieve the min value for INTEGER.
   */
  public int getMinValue();

  /**
   * Retrieve the max value for INTEGER.
   */
  public int getMaxValue();

  /**
   * Retrieve the number of columns in a TABLE
   */
  public int getColumns();

  /**
   * Retrieve the number of rows in a TABLE
   */
  public int getRows();

  /**
   * Retrieve the column headings in a TABLE
   */
  public Vector getHeadings();

  /**
   * Retrieve the appropriate list of values for SELECT, MSELECT or ORDERED.
   */
  public Vector getValueList();

  /**
   * Retrieve the default value of the property
   */
  public Object getDefaultValue();

}
