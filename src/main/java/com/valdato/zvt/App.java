/*
 * Decodes a fixed hex-encoded status reply into bytes, parses it as a StatusResponse and prints
 * its length, message and transaction data, without contacting a terminal.
 */
package com.valdato.zvt;

import com.valdato.zvt.apdu.response.StatusResponse;
import com.valdato.zvt.helpers.hexConverters.ByteConverter;

public class App 
{
	// The payment terminal IP address and port
	public static final String SERVER_IP = "10.42.0.201";
	public static final int SERVER_PORT = 5577;

	public static void main( String[] args ) throws Exception {

		// status example
		String hex = "040F5E2700040000000158870B0107530C1254030D0527296402654222F1F06805217710018068337F1700128741783B373431393435000019600E28128A058BF0F84769726F636172643CF0F1F55A61686C756E67206572666F6C677488004178";
		// StatusResponse parses a byte array, so the hex text is turned into raw bytes first, as a
		// terminal reply would arrive.
		byte[] receivedHex = ByteConverter.decodeHexStrings(hex);
		StatusResponse res = new StatusResponse(receivedHex);

		System.out.println(res.getLength());
		System.out.println(res.getMessage());
		System.out.println(res.getTransactionData());
	}
}
