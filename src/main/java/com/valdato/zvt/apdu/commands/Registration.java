package com.valdato.zvt.apdu.commands;

import com.valdato.zvt.apdu.Apdu;
import com.valdato.zvt.helpers.hexConverters.DecimalConverter;

/**
 * Registration (06 00): password (3 bytes BCD), config byte and the currency code for EUR (978).
 */
public class Registration extends Apdu {
	
	/**
	 * The config byte sent with the registration.
	 */
	public enum RegistrationType {
		/**
		 * No option bit set: the terminal prints the receipts and controls payment and
		 * administration functions itself.
		 */
		RFU(0x00);
		
		private final int configByte;
		
		RegistrationType(int configByte) {
			this.configByte = configByte;
		}
		
		public int getConfigByte() {
			return configByte;
		}
	}
	
	private static final String CURRENCY_EUR = "0978";
	
	public Registration(String password, RegistrationType type) {
		super(0x06, 0x00);
		addData(DecimalConverter.toBcd(Integer.parseInt(password), 3)
			+ DecimalConverter.decToHex(type.getConfigByte()) + CURRENCY_EUR);
	}
}
