package com.valdato.zvt.apdu.commands;

import com.valdato.zvt.apdu.Apdu;

// SKELETON
public class Refund extends Apdu {
	public Refund(String password, double amount) { super(0x06, 0x00); }
}
