package com.valdato.zvt.apdu.response;

import com.valdato.zvt.apdu.ResponseApdu;
import com.valdato.zvt.exceptions.ZVTApduParsingException;
import com.valdato.zvt.helpers.Resultcode;
import com.valdato.zvt.helpers.TransactionData;
import com.valdato.zvt.helpers.hexConverters.ByteConverter;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Status information (04 0F) from the terminal. Its data is a list of BMP fields (a BMP byte
 * followed by its value), parsed into a {@link TransactionData}. The message is the text of the
 * result code in BMP 27.
 *
 * <p>A value has a fixed length, or is LLVAR/LLLVAR (2 or 3 length bytes FxFyFz for the decimal
 * length xyz), or is the TLV container BMP 06 (BER length, then tag-length-value entries).</p>
 */
public class StatusResponse extends ResponseApdu {
	private static final int TLV = -1;
	private static final int LLVAR = -2;
	private static final int LLLVAR = -3;
	/**
	 * BMP -> length of its value in bytes, or TLV, LLVAR, LLLVAR.
	 */
	private static final Map<Integer, Integer> BMP_LENGTHS = new HashMap<>();
	/**
	 * Texts are in code page 437.
	 */
	private static final Charset TEXT_CHARSET = Charset.forName("IBM437");
	
	static {
		int[][] bmps = {
			{0x01, 1}, {0x02, 1}, {0x03, 1}, {0x04, 6}, {0x05, 1}, {0x06, TLV}, {0x0B, 3},
			{0x0C, 3}, {0x0D, 2}, {0x0E, 2}, {0x17, 2}, {0x19, 1}, {0x22, LLVAR},
			{0x23, LLVAR}, {0x24, LLLVAR}, {0x27, 1}, {0x29, 4}, {0x2A, 15}, {0x2D, LLVAR},
			{0x37, 3}, {0x3A, 2}, {0x3B, 8}, {0x3C, LLLVAR}, {0x3D, 3}, {0x49, 2},
			{0x60, LLLVAR}, {0x87, 2}, {0x88, 3}, {0x8A, 1}, {0x8B, LLVAR}, {0x8C, 1},
			{0x92, LLLVAR}, {0x9A, LLLVAR}, {0xA0, 1}, {0xAF, LLLVAR}, {0xBA, 5}};
		for (int[] bmp : bmps) {
			BMP_LENGTHS.put(bmp[0], bmp[1]);
		}
	}
	
	private final TransactionData transactionData = new TransactionData();
	
	public StatusResponse(byte[] bytes) throws ZVTApduParsingException {
		super(ResponseType.STATUS, bytes);
		int end = Math.min(bytes.length, 3 + getLength());
		int pos = 3;
		while (pos < end) {
			int bmp = bytes[pos] & 0xFF;
			Integer kind = BMP_LENGTHS.get(bmp);
			if (kind == null) {
				throw new ZVTApduParsingException("Unknown BMP " + hex(bmp) + " at byte " + pos + ".");
			}
			pos++;
			int length;
			if (kind == LLVAR || kind == LLLVAR) {
				length = readVarLength(bytes, pos, -kind, end, bmp);
				pos += -kind;
			} else if (kind == TLV) {
				int[] lengthAndPos = readBerLength(bytes, pos, end, "BMP 06");
				length = lengthAndPos[0];
				pos = lengthAndPos[1];
			} else {
				length = kind;
			}
			byte[] value = take(bytes, pos, length, end, "BMP " + hex(bmp));
			pos += length;
			store(bmp, value);
		}
		String code = transactionData.getResultCode();
		setMessage(code == null ? "" : new Resultcode(code).getResultMessage());
	}
	
	public TransactionData getTransactionData() {
		return transactionData;
	}
	
	private void store(int bmp, byte[] value) throws ZVTApduParsingException {
		String digits = String.join("", ByteConverter.bytesToHex(value));
		switch (bmp) {
			case 0x27 -> transactionData.setResultCode(digits);
			case 0x04 -> {
				try {
					transactionData.setAmount(new BigDecimal(digits).movePointLeft(2));
				} catch (NumberFormatException e) {
					throw new ZVTApduParsingException("Amount is not BCD: " + digits, e);
				}
			}
			case 0x0B -> transactionData.setTraceNumber(digits);
			case 0x0C -> transactionData.setTime(
				digits.substring(0, 2) + ":" + digits.substring(2, 4) + ":" + digits.substring(4));
			case 0x0D -> transactionData.setDate(digits.substring(0, 2) + "-" + digits.substring(2));
			case 0x0E -> transactionData.setExpiryDate(digits.substring(2) + "/" + digits.substring(0, 2));
			case 0x17 -> transactionData.setCardSequenceNumber(digits);
			case 0x19 -> transactionData.setPaymentType(digits);
			// The PAN is padded with F to whole bytes.
			case 0x22 -> transactionData.setPan(digits.replaceAll("F+$", ""));
			case 0x29 -> transactionData.setTerminalId(digits);
			case 0x3B -> transactionData.setAid(new String(value, TEXT_CHARSET).replace("\0", ""));
			case 0x3C -> transactionData.setAdditionalText(new String(value, TEXT_CHARSET));
			case 0x49 -> transactionData.setCurrency(digits);
			case 0x87 -> transactionData.setReceiptNumber(digits);
			case 0x88 -> transactionData.setTurnoverNumber(digits);
			case 0x8A -> transactionData.setCardType(value[0] & 0xFF);
			case 0x8B -> transactionData.setCardName(new String(value, TEXT_CHARSET));
			case 0x06 -> parseTlv(value);
			default -> {
				// A known BMP that TransactionData does not keep.
			}
		}
	}
	
	/**
	 * Tag (one byte, more bytes when its low five bits are all set, each further byte with bit 8
	 * set except the last), BER length, value; repeated.
	 */
	private void parseTlv(byte[] data) throws ZVTApduParsingException {
		int pos = 0;
		while (pos < data.length) {
			int tagStart = pos;
			if ((data[pos++] & 0x1F) == 0x1F) {
				do {
					take(data, pos, 1, data.length, "TLV tag");
				} while ((data[pos++] & 0x80) != 0);
			}
			String tag = String.join("", ByteConverter.bytesToHex(Arrays.copyOfRange(data, tagStart, pos)));
			int[] lengthAndPos = readBerLength(data, pos, data.length, "TLV tag " + tag);
			byte[] value = take(data, lengthAndPos[1], lengthAndPos[0], data.length, "TLV tag " + tag);
			pos = lengthAndPos[1] + lengthAndPos[0];
			transactionData.getTlv().put(tag, String.join("", ByteConverter.bytesToHex(value)));
		}
	}
	
	/**
	 * LLVAR/LLLVAR length: each length byte is Fx with the decimal digit x.
	 */
	private static int readVarLength(byte[] bytes, int pos, int count, int end, int bmp)
		throws ZVTApduParsingException {
		byte[] lengthBytes = take(bytes, pos, count, end, "Length of BMP " + hex(bmp));
		int length = 0;
		for (byte b : lengthBytes) {
			if ((b & 0xF0) != 0xF0 || (b & 0x0F) > 9) {
				throw new ZVTApduParsingException("Invalid length byte " + hex(b & 0xFF) + " of BMP " + hex(bmp) + ".");
			}
			length = length * 10 + (b & 0x0F);
		}
		return length;
	}
	
	/**
	 * BER length: one byte below 80, or 81 xx, or 82 xx xx. Returns {length, position after it}.
	 */
	private static int[] readBerLength(byte[] bytes, int pos, int end, String what)
		throws ZVTApduParsingException {
		int first = take(bytes, pos, 1, end, "Length of " + what)[0] & 0xFF;
		if (first < 0x80) {
			return new int[] {first, pos + 1};
		}
		int count = first & 0x7F;
		if (count > 2) {
			throw new ZVTApduParsingException("Invalid length byte " + hex(first) + " of " + what + ".");
		}
		int length = 0;
		for (byte b : take(bytes, pos + 1, count, end, "Length of " + what)) {
			length = (length << 8) | (b & 0xFF);
		}
		return new int[] {length, pos + 1 + count};
	}
	
	private static byte[] take(byte[] bytes, int pos, int length, int end, String what)
		throws ZVTApduParsingException {
		if (pos + length > end) {
			throw new ZVTApduParsingException(what + " needs " + length + " bytes at byte " + pos
				+ ", but the data ends at byte " + end + ".");
		}
		return Arrays.copyOfRange(bytes, pos, pos + length);
	}
	
	private static String hex(int value) {
		return String.format("%02X", value);
	}
}
