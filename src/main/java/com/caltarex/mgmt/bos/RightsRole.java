package com.caltarex.mgmt.bos;

import com.caltarex.dbase.api.FastCache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * This class represents the information linked to a role.
 * A Role contains:
 * <li> - the name of the role
 * <li> - a set of operations
 */
public class RightsRole {

  private String rolename;
  private String[] operation;
  private int operationNum;

  /**
   * Leaves the role with no name and no operations. rolename must be set before store or remove is
   * called.
   */
  public RightsRole() {
  }

  /**
   * Initialization
   */
  public RightsRole(String rolename, String[] operation) {
    this.rolename = rolename;
    this.operation = operation;
    // A null array leaves the operation count at zero.
    if (operation != null)
      operationNum = operation.length;
  }

  /**
   * Initialization
   */
  public RightsRole(byte[] key, byte[] value) throws Exception {
    // skip the 2-byte length prefix written by writeUTF
    StringTokenizer tokenizer = new StringTokenizer(new String(value, 2, value.length - 2), "/");
    // The value layout is "count/op1/op2/...". The count must not exceed the number of names that
    // follow, or nextToken throws. Names cannot contain a slash.
    this.operationNum = Integer.parseInt(tokenizer.nextToken());
    this.operation = new String[operationNum];
    for (int i = 0; i < operationNum; i++)
      this.operation[i] = tokenizer.nextToken();
    this.rolename = new String(key);
  }

  /**
   * Stores this object in a cache
   * @param cache the cache storing management data.
   * @throws Exception if there is a problem storing this object in the cache.
   */
  public void store(FastCache cache) throws Exception {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    StringBuffer buffer = new StringBuffer();
    // Builds the same "count/op..." layout that the byte constructor reads, written as a single
    // writeUTF string.
    buffer.append(String.valueOf(operationNum));
    for (int i = 0; i < operationNum; i++) {
      buffer.append('/');
      buffer.append(operation[i]);
    }
    DataOutputStream dos = new DataOutputStream(baos);
    dos.writeUTF(buffer.toString());
    // Inserts the role when it is absent and otherwise overwrites the existing entry.
    if (!cache.check(235, rolename.getBytes()))
      cache.put(235, rolename.getBytes(), baos.toByteArray(), null);
    else
      cache.update(235, rolename.toString().getBytes(), baos.toByteArray(), null, false);
    dos.close();
  }

  /** Creates new RightsRole using the cache and role name. */
  public static RightsRole getRightsRole(String rolename, FastCache cache) throws Exception {
    return new RightsRole(rolename.getBytes(), cache.get(235, rolename.getBytes()));
  }

  /** Removes this role from the cache. */
  public void remove(FastCache cache) throws Exception {
    cache.remove(235, rolename.toString().getBytes());
  }

  /**
   * Get the role name.
   */
  public String getName() {
    return rolename;
  }

  /**
   * Get the name.
   */
  public String getRolename() {
    return rolename;
  }

  /**
   * Set the name.
   */
  public void setRolename(String rolename) {
    this.rolename = rolename;
  }

  /**
   * Get the operations.
   */
  public String[] getOperation() {
    return operation;
  }

  /**
   * Get operation number.
   */
  public int getOperationNum() {
    return operationNum;
  }

  /**
   * Remove all operations.
   */
  public void removeOperations() {
    operationNum = 0;
    operation = null;
  }

  /**
   * Add a operation.
   */
  public void addOperation(String operation) {
    // Each add grows the array by one and copies the old entries across. After removeOperations,
    // the first add starts a fresh one-element array.
    operationNum++;
    String[] old = null;
    if (operationNum > 1)
      old = this.operation;
    this.operation = new String[operationNum];
    if (operationNum > 1)
      System.arraycopy(old, 0, this.operation, 0, old.length);
    this.operation[operationNum - 1] = operation;
  }

  /**
   * Tests if a operation belongs to the role
   */
  public boolean isInOperation(String operationName) {
    // Returns false when no operations are set.
    return operation != null && Arrays.asList(operation).contains(operationName);
  }

}
