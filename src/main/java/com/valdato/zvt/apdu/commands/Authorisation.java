package com.valdato.zvt.apdu.commands;

import com.valdato.zvt.apdu.Apdu;

// SKELETON
public class Authorisation extends Apdu {
	public Authorisation(double amount) { super(0x06, 0x00); }
}
