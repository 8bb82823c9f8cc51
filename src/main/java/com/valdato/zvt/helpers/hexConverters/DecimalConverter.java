package com.valdato.zvt.helpers.hexConverters;

public class DecimalConverter {
	
	/**
	 * Two uppercase hex digits, e.g. 10 gives "0A" and 108 gives "6C".
	 */
	public static String decToHex(int value) {
		return String.format("%02X", value);
	}
	
	/**
	 * Packed BCD of the value in the given number of bytes as a hex string, two decimal digits per
	 * byte, e.g. (15887, 6) gives "000000015887" and (123, 3) gives "000123".
	 *
	 * @throws IllegalArgumentException if the value is negative or has too many digits
	 */
	public static String toBcd(long value, int bytes) {
		String digits = String.format("%0" + (bytes * 2) + "d", value);
		if (value < 0 || digits.length() > bytes * 2) {
			throw new IllegalArgumentException(value + " does not fit into " + bytes + " BCD bytes");
		}
		return digits;
	}
}
