package com.valdato.zvt.helpers.hexConverters;

// SKELETON
public class DecimalConverter {
	public static String decToHex(int value) { throw new UnsupportedOperationException(); }
}
