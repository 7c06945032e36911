package org.zalvilor.util;

/**
 * Compact text form of numbers: lower-case base 36. Non-negative values never carry a '-';
 * negative values carry a leading '-' and still convert back.
 */
public class HawkNumberConvert {
	/**
	 * Radix of the text form
	 */
	private static final int RADIX = 36;

	/**
	 * Number to text
	 * 
	 * @param value
	 * @return
	 */
	public static String convertString(long value) {
		// E.g. 35 gives "z" and 36 gives "10".
		return Long.toString(value, RADIX);
	}

	/**
	 * Text made by convertString back to the number
	 * 
	 * @param text
	 * @return
	 */
	public static long convertLong(String text) {
		// Upper-case digits are accepted too. Empty text, a non-base-36 digit or a value beyond
		// the long range throws NumberFormatException.
		return Long.parseLong(text, RADIX);
	}
}
