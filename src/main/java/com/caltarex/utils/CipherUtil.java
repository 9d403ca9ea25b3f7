package com.caltarex.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way hashing of passwords.
 */
public class CipherUtil {

	/**
	 * Returns the MD5 hash of the password (its UTF-8 bytes), as 32 lower-case hex digits.
	 */
	public static String generatePassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < digest.length; i++)
				hex.append(Character.forDigit((digest[i] >> 4) & 0xf, 16)).append(Character.forDigit(digest[i] & 0xf, 16));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.toString());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
