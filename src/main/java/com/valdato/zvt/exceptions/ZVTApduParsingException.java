/*
 * Checked exception for APDU parsing failures; each constructor starts its message with the fixed
 * default text and appends any details after one space.
 */
package com.valdato.zvt.exceptions;

public class ZVTApduParsingException extends Exception {
	private static final String DEFAULT_MESSAGE = "Failed to parse ZVT APDU response.";
	
	public ZVTApduParsingException() {
		super(DEFAULT_MESSAGE);
	}
	
	/**
	 * For example, details "Raw data: 06" yield "Failed to parse ZVT APDU response. Raw data: 06".
	 */
	public ZVTApduParsingException(String details) {
		super(DEFAULT_MESSAGE + " " + details);
	}
	
	public ZVTApduParsingException(String details, Throwable cause) {
		super(DEFAULT_MESSAGE + " " + details, cause);
	}
	
}
