package com.valdato.zvt.helpers.hexConverters;

// SKELETON
public class ByteConverter {
	public static byte[] decodeHexStrings(String hex) { throw new UnsupportedOperationException(); }
	public static String[] bytesToHex(byte[] bytes) { throw new UnsupportedOperationException(); }
}
