package com.valdato.zvt.helpers.hexConverters;

import java.util.HexFormat;

/**
 * Converts between hex strings and bytes. Hex output is always two uppercase digits per byte.
 */
public class ByteConverter {
	
	/**
	 * Decodes a hex string such as "060F00" or "06 0F 00" (whitespace is ignored) into bytes.
	 *
	 * @throws IllegalArgumentException if the string has an odd number of digits or a non-hex
	 * character
	 */
	public static byte[] decodeHexStrings(String hex) {
		return HexFormat.of().parseHex(hex.replaceAll("\\s", ""));
	}
	
	/**
	 * Returns one entry per byte, e.g. {0x06, 0x0F} gives ["06", "0F"].
	 */
	public static String[] bytesToHex(byte[] bytes) {
		HexFormat hexFormat = HexFormat.of().withUpperCase();
		String[] result = new String[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			result[i] = hexFormat.toHexDigits(bytes[i]);
		}
		return result;
	}
}
