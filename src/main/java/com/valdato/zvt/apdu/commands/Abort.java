package com.valdato.zvt.apdu.commands;

import com.valdato.zvt.apdu.Apdu;

/**
 * Abort (06 B0): asks the terminal to abort the running transaction. Without data.
 */
public class Abort extends Apdu {
	public Abort() {
		super(0x06, 0xB0);
	}
}
