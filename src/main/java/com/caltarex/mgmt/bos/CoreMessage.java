/*
 * Carries a string array and an int array as a UserMessage, encoding each as an int count followed
 * by its elements. A null array is written as count zero, so it decodes to an empty array rather
 * than null.
 */
package com.caltarex.mgmt.bos;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CoreMessage implements UserMessage {

	private String[] strParams;
	private int[] intParams;

	public CoreMessage() {
	}

	public CoreMessage(String[] sParams, int[] iParams) {
		strParams = sParams;
		intParams = iParams;
	}

	public void decode(DataInputStream in) throws Throwable {
		int n = in.readInt();
		strParams = new String[n];
		for (int i=0; i<n; i++) {
			strParams[i] = in.readUTF();
		}
		n = in.readInt();
		intParams = new int[n];
		for (int i=0; i<n; i++) {
			intParams[i] = in.readInt();
		}
	}

	public void encode(DataOutputStream out) throws Throwable {
		if (strParams == null) {
			out.writeInt(0);
		} else {
			out.writeInt(strParams.length);
			for (int i=0; i<strParams.length; i++) {
				out.writeUTF(strParams[i]);
			}
		}
		if (intParams == null) {
			out.writeInt(0);
		} else {
			out.writeInt(intParams.length);
			for (int i=0; i<intParams.length; i++) {
				out.writeInt(intParams[i]);
			}
		}
	}

	/**
	 * The getters need the arrays set, either by decode or by the two-argument constructor with
	 * non-null arrays; otherwise they throw NullPointerException.
	 */
	public int getNumIntParams() {
		return intParams.length;
	}

	public int[] getIntParams() {
		return intParams;
	}

	public int getIntParam(int i) {
		return intParams[i];
	}

	public int getNumStrParams() {
		return strParams.length;
	}

	public String[] getStrParams() {
		return strParams;
	}

	public String getStrParam(int i) {
		return strParams[i];
	}

}
