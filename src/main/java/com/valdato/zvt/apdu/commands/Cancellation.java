package com.valdato.zvt.apdu.commands;

import com.valdato.zvt.apdu.Apdu;

// SKELETON
public class Cancellation extends Apdu {
	public Cancellation(String receiptNumber, String password) { super(0x06, 0x00); }
}
