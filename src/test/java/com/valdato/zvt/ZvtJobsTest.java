/*
 * Integration tests of the ZVT client against one stub terminal process, started for the whole
 * class on a free port with password "123456". They cover App.main's printed sample status, the
 * ZVTClient sequence of register, pay, cancel, refund and abort, and the TestZVTConnection work
 * packet run the way Gui.main runs one.
 */
package com.valdato.zvt;

import static org.junit.jupiter.api.Assertions.*;

import cyvafen.PduiWorkPacket;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import testsupport.StubProcess;
import zenderen.Gui;
import zenderen.PduiOptions;

class ZvtJobsTest {
	static int port;
	static StubProcess terminal;

	@BeforeAll
	static void start() throws Exception {
		port = StubProcess.freePort();
		// The port is passed to the stub both for StubProcess and as its own argument, next to the
		// password it accepts.
		terminal = StubProcess.startJava(port, "stubs/zvt/ZvtTerminal.java", "" + port, "123456");
	}

	@AfterAll
	static void stop() {
		terminal.close();
	}

	@Test
	void appPrintsTheSampleStatus() throws Exception {
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Output is captured with autoflush in UTF-8 and restored in finally, so a failing
		// App.main cannot leave System.out redirected.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			App.main(new String[0]);
		} finally {
			System.setOut(saved);
		}
		String text = out.toString("UTF-8");
		// The output must begin with "94" and contain each listed field line.
		assertTrue(text.startsWith("94"), text);
		for (String part : new String[] {"Amount: 158.87", "Receipt number: 4178", "Terminal ID: 64026542",
				"Card name: Girocard", "Additional text: Zahlung erfolgt"}) {
			assertTrue(text.contains(part), part + " in " + text);
		}
	}

	@Test
	void clientRunsEachOperationAgainstTheTerminal() {
		ZVTClient zvt = new ZVTClient("127.0.0.1", port, "123456", false);
		assertTrue(zvt.register(), zvt.getErrorMessage());
		assertTrue(zvt.pay(12.34), zvt.getErrorMessage());
		assertEquals(new BigDecimal("12.34"), zvt.getTransactionData().getAmount());
		String receipt = zvt.getTransactionData().getReceiptNumber();
		assertTrue(zvt.cancelPay(receipt), zvt.getErrorMessage());
		// After a successful call the error message is empty.
		assertEquals("", zvt.getErrorMessage());
		// Cancelling the same receipt a second time fails with its own message, which differs from
		// the message for an unknown receipt number.
		assertFalse(zvt.cancelPay(receipt));
		assertEquals("already reversed", zvt.getErrorMessage());
		assertFalse(zvt.cancelPay("9999"));
		assertEquals("reversal not possible", zvt.getErrorMessage());
		assertTrue(zvt.refund(5), zvt.getErrorMessage());
		assertEquals(new BigDecimal("5.00"), zvt.getTransactionData().getAmount());
		zvt.abort();
		assertEquals("abort via timeout or abort-key", zvt.getErrorMessage());

		// With a password the terminal does not accept, the refund is refused and no transaction
		// data is kept.
		ZVTClient wrongPassword = new ZVTClient("127.0.0.1", port, "999", false);
		assertFalse(wrongPassword.refund(1));
		assertEquals("function not possible", wrongPassword.getErrorMessage());
		assertFalse(wrongPassword.hasTransactionData());
	}

	@Test
	void testZvtConnectionWorkPacket() throws Exception {
		PduiOptions options = Gui.getOptions();
		// The options object is the process-wide one cached by Gui, so the flag is restored in
		// finally to keep other tests unaffected.
		boolean saved = options.enableZVTRegistration;
		try {
			for (boolean register : new boolean[] {false, true}) {
				options.enableZVTRegistration = register;
				// The argument is host;port;password;amount, and an empty result means success,
				// both with and without registration.
				assertEquals("", runPacket("127.0.0.1;" + port + ";123456;1.50"));
			}
			assertTrue(runPacket("127.0.0.1;" + port + ";999;1.50").endsWith("Error: function not possible"));
		} finally {
			options.enableZVTRegistration = saved;
		}
		// A freshly chosen free port has no listener, so the packet reports a failed connection.
		assertTrue(runPacket("127.0.0.1;" + StubProcess.freePort() + ";1;1").startsWith("Failed to connect"));
		assertTrue(runPacket("127.0.0.1;" + port + ";1").startsWith("Invalid arguments"));
		assertTrue(runPacket("127.0.0.1;x;1;1").startsWith("Invalid port number"));
		// A comma in "1,50" is not accepted as a decimal separator.
		assertTrue(runPacket("127.0.0.1;" + port + ";1;1,50").startsWith("Invalid amount"));
		assertTrue(runPacket("127.0.0.1;" + port + ";pw;1").endsWith("The password must be numeric, but was: \"pw\""));
	}

	/** As Gui.main runs "workpacket cyvafen.pos.TestZVTConnection <argument>". */
	static String runPacket(String argument) throws Exception {
		// Loads the packet class by name as Gui.main does, but returns the result instead of
		// printing it.
		PduiWorkPacket packet = (PduiWorkPacket) Class.forName("cyvafen.pos.TestZVTConnection")
			.getDeclaredConstructor().newInstance();
		packet.setArgument(argument);
		packet.run();
		return packet.getResult();
	}
}
