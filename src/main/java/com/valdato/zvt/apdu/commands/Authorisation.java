package com.valdato.zvt.apdu.commands;

import com.valdato.zvt.apdu.Apdu;
import com.valdato.zvt.helpers.hexConverters.DecimalConverter;

/**
 * Authorisation (06 01): a payment of the amount, sent as BMP 04 (amount in cents, 6 bytes BCD).
 */
public class Authorisation extends Apdu {
	public Authorisation(double amount) {
		super(0x06, 0x01);
		addData("04" + DecimalConverter.toBcd(Math.round(amount * 100), 6));
	}
}
