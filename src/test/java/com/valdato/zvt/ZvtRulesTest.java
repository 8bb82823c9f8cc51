/*
 * Offline unit tests of the ZVT encoding rules. They check the exact hex form of each command,
 * parse status and error replies built by status() or given as hex, and run ZVTClient.pay against
 * a proxy Communicator that returns a single negative reply, so no terminal or network is used.
 */
package com.valdato.zvt;

import static org.junit.jupiter.api.Assertions.*;

import com.valdato.zvt.apdu.ResponseApdu;
import com.valdato.zvt.apdu.commands.*;
import com.valdato.zvt.apdu.response.ErrorResponse;
import com.valdato.zvt.apdu.response.StatusResponse;
import com.valdato.zvt.exceptions.ZVTApduParsingException;
import com.valdato.zvt.helpers.TransactionData;
import com.valdato.zvt.helpers.communicator.Communicator;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;
import org.junit.jupiter.api.Test;

import static com.valdato.zvt.helpers.hexConverters.ByteConverter.decodeHexStrings;

class ZvtRulesTest {

	@Test
	void commandsCarryPasswordAndAmountAsBcd() {
		assertEquals("060006000123000978", new Registration("123", Registration.RegistrationType.RFU).toString());
		assertEquals("06010704000000015887", new Authorisation(158.87).toString());
		assertEquals("063006000123870042", new Cancellation("42", "123").toString());
		assertEquals("06310A00012304000000000150", new Refund("000123", 1.5).toString());
		assertEquals("06B000", new Abort().toString());
		// An amount too large for the amount field is rejected when the command is built.
		assertThrows(IllegalArgumentException.class, () -> new Authorisation(1e10));
	}

	static byte[] status(String data) {
		// Wraps hex data in a status header whose length byte is the data's byte count; e.g.
		// "8B0941" is 6 hex digits, so 3 bytes, giving "040F03" + "8B0941".
		return decodeHexStrings(String.format("040F%02X", data.length() / 2) + data);
	}

	@Test
	void statusParsesFixedLlvarLllvarAndTlvFields() throws Exception {
		// 27 result code, 22 LLVAR PAN, 06 TLV (tag 1F10 and tag 41), 3C LLLVAR text, 87 receipt
		StatusResponse status = (StatusResponse) ResponseApdu.readReponse(
			status("276C" + "22F0F312345F" + "06071F1002AABB4100" + "3CF0F0F24F4B" + "870042"));
		assertEquals("abort via timeout or abort-key", status.getMessage());
		TransactionData data = status.getTransactionData();
		assertEquals("12345", data.getPan());
		assertEquals(Map.of("1F10", "AABB", "41", ""), data.getTlv());
		assertEquals("OK", data.getAdditionalText());
		assertEquals("0042", data.getReceiptNumber());
		assertEquals("ZVT protocol error. e. g. parsing error, mandatory message element missing",
			new ErrorResponse(decodeHexStrings("849A00")).getMessage());
	}

	@Test
	void negativeAcknowledgementEndsTheCommandAsError() throws Exception {
		ResponseApdu nak = ResponseApdu.readReponse(decodeHexStrings("849A00"));
		assertEquals(ResponseApdu.ResponseType.ERROR, nak.getType());
		assertTrue(nak instanceof ErrorResponse && nak.hasFailed());
		// A negative acknowledgement with a different code is classed as unsupported rather than
		// as an error.
		assertEquals(ResponseApdu.ResponseType.UNSUPPORTED, ResponseApdu.readReponse(decodeHexStrings("848300")).getType());
		// A one-element array lets the lambda count calls, because the lambda cannot assign a
		// local variable.
		int[] reads = {0};
		Communicator terminal = (Communicator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Communicator.class},
			(proxy, method, args) -> {
				// Every method except receiveBytes returns null, so sends do nothing.
				if (!method.getName().equals("receiveBytes")) return null;
				// Only the first read gets the reply; any further read throws, so the client must
				// stop reading after the error.
				if (reads[0]++ > 0) throw new IOException("only one reply");
				return decodeHexStrings("849A00");
			});
		ZVTClient zvt = new ZVTClient(terminal, "123456", false);
		assertFalse(zvt.pay(1));
		// The client reports the same message as the parsed negative reply.
		assertEquals(nak.getMessage(), zvt.getErrorMessage());
	}

	@Test
	void statusRejectsUnknownBmpsAndFieldsRunningPastTheData() {
		// Each payload is either an unknown field or a field running past the data; the payload
		// itself is the failure message, so the failing case can be identified.
		for (String data : new String[] {"FE00", "2700" + "040000", "8BF0F941", "8B0941", "3CF0F0F9",
				"06051F1002AA", "0603410541", "06831F"}) {
			assertThrows(ZVTApduParsingException.class, () -> new StatusResponse(status(data)), data);
		}
	}
}
