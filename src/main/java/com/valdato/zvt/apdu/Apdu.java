package com.valdato.zvt.apdu;

import com.valdato.zvt.helpers.Resultcode;
import com.valdato.zvt.helpers.hexConverters.ByteConverter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents an APDU command which consists of:
 * <pre>
 * class     (1 byte  in hex),
 * instruction (1 byte  in hex),
 * length       (1 byte  in hex), and
 * dataBlock       (0 to 255 bytes in hex).
 * </pre>
 * <p><b>Note:</b> The data block is divided into <b>bytes</b> (1 byte = 1 hex group).
 * This helps with parsing and manipulating binary protocol data
 * </p>
 */
public class Apdu {
	// APDU fields
	private String bmpClass; // Bitmap class
	private String instr; // Instruction code
	private int length; // Length of data in bytes
	private ArrayList<String> dataBlock; // Data payload
	
	/**
	 * Protected base constructor for subclasses.
	 */
	protected Apdu(String bmpClass, String instr, ArrayList<String> data) {
		this.bmpClass = bmpClass;
		this.instr = instr;
		// The length is the number of list entries, so each entry is expected to hold exactly one
		// byte as two hex characters.
		this.length = data.size();
		this.dataBlock = data;
	}
	
	protected Apdu(int bmpClass, int instr, ArrayList<String> data) {
		// "%02X" gives two uppercase hex digits, e.g. 6 becomes "06" and 255 becomes "FF".
		this(String.format("%02X", bmpClass), String.format("%02X", instr), data);
	}
	
	protected Apdu(int bmpClass, int instr) {
		this(String.format("%02X", bmpClass), String.format("%02X", instr));
	}
	
	protected Apdu(String bmpClass, String instr) {
		this(bmpClass, instr, new ArrayList<>());
	}
	
	/**
	 * Needs at least three entries (class, instruction, length), or get() throws
	 * IndexOutOfBoundsException. The length is read from the third entry, not counted from the
	 * remaining entries, so the two can differ.
	 */
	protected Apdu(String[] hex) {
		ArrayList<String> hexList = new ArrayList<>(Arrays.asList(hex));
		this.bmpClass = hexList.get(0);
		this.instr = hexList.get(1);
		this.length = Integer.parseInt(hexList.get(2), 16);
		// Each remove(0) shifts the list left, so removing index 0 three times strips the whole
		// header.
		hexList.remove(0); // Remove bitmpClass
		hexList.remove(0); // Remove instr
		hexList.remove(0); // Remove length
		this.dataBlock = hexList;
	}
	
	protected Apdu(byte[] bytes) {
		this(ByteConverter.bytesToHex(bytes));
	}
	
	/**
	 * Creates a Completion APDU.
	 *
	 * <p><b>German:</b> Abmeldung-Befehl (Completion / Abschluss).
	 * Wird verwendet, um einen aktiven Vorgang ordnungsgemäß zu beenden.
	 *
	 * @return Completion APDU (Code: 80 00)
	 */
	public static Apdu getCompletionAPDU() {
		return new Apdu("80", "00", new ArrayList<>());
	}
	
	/**
	 * Creates a Negative Acknowledgment (NAK) APDU with a specific error code.
	 *
	 * <p><b>German:</b> Negativer Rückmeldung-Befehl (NAK).
	 * Wird verwendet, um einen Fehler zu signalisieren oder einen Vorgang abzubrechen.
	 *
	 * @param resultCode Result code whose hex value is used as instruction (e.g., SYSTEM_ERROR for "FF")
	 * @return NAK APDU (Code: 84 &lt;resultCode&gt;)
	 */
	public static Apdu getNegativeAckAPDU(Resultcode.Code resultCode) {
		return new Apdu("84", resultCode.getHex(), new ArrayList<>());
	}
	
	/**
	 * Splits a hex string into blocks of 2 characters (1 byte = 1 block).
	 * <p><b>Why?</b> ZVT protocol uses byte-based fields (e.g., length, amount).
	 *
	 * @param str Input hex string (e.g., "0A0B")
	 * @return List of 2-character chunks (e.g., ["0A", "0B"])
	 */
	private static List<String> getByteLongHexBlocks(String str) {
		List<String> strings = new ArrayList<>();
		int hexLength = 2;
		for (int index = 0; index < str.length(); index += hexLength) {
			// An odd-length input leaves a one-character last chunk, e.g. "ABC" becomes ["AB",
			// "C"].
			strings.add(str.substring(index, Math.min(index + hexLength, str.length())));
		}
		
		return strings;
	}
	
	/**
	 * Gets the Bitmap Class identifier (first byte of the APDU).
	 *
	 * @return Hex string of the bitmap class (e.g., "06")
	 */
	public String getBitmapClass() {
		return this.bmpClass;
	}
	
	/**
	 * Gets the instruction code (second byte of the APDU).
	 *
	 * @return Hex string of the instruction (e.g., "FE")
	 */
	public String getInstruction() {
		return this.instr;
	}
	
	/**
	 * Gets the length of the data block (third byte of the APDU).
	 *
	 * @return Integer representing the data length in bytes.
	 */
	public int getLength() {
		return this.length;
	}
	
	/**
	 * Gets the data block as a list of hex strings, automatically removing padding zeros.
	 *
	 * <p><b>Example:</b></p>
	 * <pre>
	 * Raw data (block):   "04" "D2" "00" "00" "00"
	 * Returned list:      "04" "D2"
	 * </pre>
	 *
	 * <p><b>Note:</b> This method is designed for fields with multiple bytes,
	 * e.g., amounts or codes. For SubFields (TLV-based), other parsing methods should be used.</p>
	 *
	 * @return List of data block hex strings, without trailing zeros.
	 */
	public ArrayList<String> getHEXData() {
		ArrayList<String> copiedData = new ArrayList<>(this.dataBlock);
		
		// Remove trailing padding zeros
		for (int j = copiedData.size() - 1; j >= 0; j--) {
			if (!copiedData.get(j).equals("00")) {
				break;
			}
			copiedData.remove(copiedData.size() - 1);
		}
		
		return copiedData;
	}
	
	/**
	 * Adds hex data to the data block (splits into bytes automatically).
	 *
	 * <p><b>Note:</b> The data block is divided into <b>bytes</b> (1 byte = 1 hex group).
	 * This helps with parsing and manipulating binary protocol data.</p>
	 *
	 * @param block Hex string (e.g., "0A0B")
	 * @throws NumberFormatException If block is not valid hex
	 */
	public void addData(String block) {
		try {
			// The parse only checks the format and its result is discarded. An empty string also
			// throws NumberFormatException here.
			new BigInteger(block, 16);
		} catch (NumberFormatException e) {
			System.err.println("\"" + block + "\" is not a hex string!");
			throw e; // Re-throw the exception
		}
		
		for (String dataBlock : getByteLongHexBlocks(block)) {
			this.dataBlock.add(dataBlock);
		}
		
		// Recomputed from the total character count, e.g. adding "0A0B" to an empty block gives 4
		// / 2 = 2.
		String combinedData = String.join("", this.dataBlock);
		this.length = combinedData.length() / 2;
	}
	
	/**
	 * Converts the APDU to a byte array.
	 *
	 * @return Byte array representation of the APDU
	 */
	public byte[] toBytes() {
		return ByteConverter.decodeHexStrings(this.toString());
	}
	
	@Override
	public String toString() {
		ArrayList<String> clonedData = new ArrayList<>(this.dataBlock);
		String length = String.format("%02X", this.length);
		// Inserting at index 0 in reverse order gives the wire order class, instruction, length,
		// data.
		clonedData.add(0, length);
		clonedData.add(0, this.instr);
		clonedData.add(0, this.bmpClass);
		return String.join("", clonedData);
	}
}
