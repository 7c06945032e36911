package org.zalvilor.cryption;

import java.util.Base64;

/**
 * Standard Base64 (RFC 4648, with padding).
 */
public class HawkBase64 {
	/**
	 * Encode bytes to Base64 text
	 * 
	 * @param bytes
	 * @return
	 */
	public static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Decode Base64 text to bytes
	 * 
	 * @param text
	 * @return
	 */
	public static byte[] decode(String text) {
		// Throws IllegalArgumentException on text that is not valid Base64, including text with
		// line breaks.
		return Base64.getDecoder().decode(text);
	}
}
