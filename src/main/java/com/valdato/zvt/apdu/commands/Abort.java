package com.valdato.zvt.apdu.commands;

import com.valdato.zvt.apdu.Apdu;

// SKELETON
public class Abort extends Apdu {
	public Abort() { super(0x06, 0x00); }
}
