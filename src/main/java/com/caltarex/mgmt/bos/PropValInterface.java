/*
 * Declares one check taking a property's module, instance, name and value, returning a String.
 */
package com.caltarex.mgmt.bos;

public interface PropValInterface {

  public String isValueValid(String moduleName, String instanceName, String propertyName, Object value);

}
