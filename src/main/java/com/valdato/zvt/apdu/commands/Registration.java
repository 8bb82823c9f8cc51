package com.valdato.zvt.apdu.commands;

import com.valdato.zvt.apdu.Apdu;

// SKELETON
public class Registration extends Apdu {
	public enum RegistrationType { RFU }
	public Registration(String password, RegistrationType type) { super(0x06, 0x00); }
}
