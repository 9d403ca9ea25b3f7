/*
 * Stand-in for the FastCache database client, which cannot be had: see README.
 */
package com.caltarex.dbase.api;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An object that writes itself as the value of a FastCache entry. Implementations have a
 * no-argument constructor.
 */
public interface FastCacheSerializable {

  public void writeToDbase(DataOutput out) throws IOException;

  public void readFromDbase(DataInput in) throws IOException;
}
