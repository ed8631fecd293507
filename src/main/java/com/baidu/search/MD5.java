/*
 * Static helper that hashes a string into its lower-case hex MD5 text.
 */
package com.baidu.search;

import java.security.MessageDigest;

public class MD5 {
	/**
	 * The MD5 of the string's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String toMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff gives a value from 0 to 255, so each byte prints as exactly
				// two digits; e.g. byte -1 becomes 255, printed ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Checked failures from the digest lookup or the encoding are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
