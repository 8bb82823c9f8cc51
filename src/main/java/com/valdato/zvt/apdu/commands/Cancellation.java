package com.valdato.zvt.apdu.commands;

import com.valdato.zvt.apdu.Apdu;
import com.valdato.zvt.helpers.hexConverters.DecimalConverter;

/**
 * Reversal (06 30) of a payment: password (3 bytes BCD) and BMP 87 with the receipt number
 * (2 bytes BCD).
 */
public class Cancellation extends Apdu {
	public Cancellation(String receiptNumber, String password) {
		super(0x06, 0x30);
		addData(DecimalConverter.toBcd(Integer.parseInt(password), 3) + "87"
			+ DecimalConverter.toBcd(Integer.parseInt(receiptNumber), 2));
	}
}
