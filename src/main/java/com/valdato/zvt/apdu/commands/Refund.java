package com.valdato.zvt.apdu.commands;

import com.valdato.zvt.apdu.Apdu;
import com.valdato.zvt.helpers.hexConverters.DecimalConverter;

/**
 * Refund (06 31): password (3 bytes BCD) and BMP 04 with the amount.
 */
public class Refund extends Apdu {
	public Refund(String password, double amount) {
		super(0x06, 0x31);
		addData(DecimalConverter.toBcd(Integer.parseInt(password), 3) + "04"
			+ DecimalConverter.toBcd(Math.round(amount * 100), 6));
	}
}
