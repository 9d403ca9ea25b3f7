package com.caltarex.mgmt.servlet;

import java.util.Vector;

/**
 * The list of operations provided by the plugins
 */
public class OperationList
{
	/**
	 * Add an element to our list of operations
	 * 
	 * @param operationName -
	 *            the name of the operation to add
	 */
	void add (String operationName)
	{
		list.add(operationName);
	}


	/**
	 * The total numbers of operations we have
	 * 
	 * @return the total numbers of operations
	 */
	public int getOperationCount ()
	{
		return list.size();
	}

	/**
	 * Retrieve the name of a particular element
	 * 
	 * @param index -
	 *            The index of the operation to retrieve
	 * 
	 * @return the name of the operation 
	 */
	public String getOperation(int index)
	{
		String strName = null;		
		strName = (String)list.elementAt(index);
		
		return strName;
	}
	
	private Vector list = new Vector();
}
