/*
 * Writes a string of any length as a magic UTF marker, then an int byte count, then the raw UTF-8
 * bytes.
 */
package com.caltarex.mgmt.bos;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LongStringValue {
	
	public static final String MAGIC_BYTES = "LongString";

	private String value;

	public static void encode(DataOutputStream out, String stringValue) throws IOException {		
		// change charset if required
		byte[] bytes = stringValue.getBytes("UTF-8");
		out.writeUTF(MAGIC_BYTES);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/**
	 * Reads only the count and the bytes, so the caller must already have consumed the marker
	 * written by encode. A single read that returns fewer bytes than the count raises
	 * IllegalArgumentException.
	 */
	public static String decode(DataInputStream in) throws IOException {
		int longStringSize = in.readInt();
		byte[] bytes = new byte[longStringSize];
		int readedSize = in.read(bytes);
		if (longStringSize != readedSize)
			throw new IllegalArgumentException("Wrong string size. longStringSize = " + longStringSize + ", readedSize = " + readedSize);
		// change charset if required
		return new String(bytes, "UTF-8");
	}

	public LongStringValue(DataInputStream in) throws IOException {
		value = decode(in);
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return getValue();
	}

}
