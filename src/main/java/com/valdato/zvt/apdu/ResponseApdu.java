package com.valdato.zvt.apdu;

import com.valdato.zvt.apdu.response.AbortResponse;
import com.valdato.zvt.apdu.response.CompletedResponse;
import com.valdato.zvt.apdu.response.ErrorResponse;
import com.valdato.zvt.apdu.response.StatusResponse;
import com.valdato.zvt.exceptions.ZVTApduParsingException;
import com.valdato.zvt.helpers.Resultcode;
import com.valdato.zvt.helpers.hexConverters.ByteConverter;

import java.util.ArrayList;

/**
 * A terminal response whose type comes from class, instruction and length. readReponse returns a
 * more specific subclass for ABORT, COMPLETED, STATUS and ERROR.
 */
public class ResponseApdu extends Apdu {
	
	public enum ResponseType {
		OK, // Command received successfully (no further action needed)
		ERROR, // Command failed (e.g., invalid parameters)
		ABORT, // Command was aborted (e.g., user canceled)
		STATUS, // Intermediate status update (e.g., "Waiting for card")
		COMPLETED, // Command finished successfully
		UNSUPPORTED, // Command not recognized by the terminal
		DIAL_UP, // Terminal is initiating a connection (unexpected in ECR)
		UNKNOWN; // Unrecognized response (fallback for unhandled cases)
		
		public static ResponseType getReponseType(Apdu apdu) {
			return getReponseType(apdu.getBitmapClass(), apdu.getInstruction(), apdu.getLength());
		}
		
		/**
		 * Interprets the APDU response to determine the type of message.
		 *
		 * @param bitmapClass APDU class as hex string (e.g., "80", "84", "06", "04")
		 * @param instruction APDU instruction as hex string (e.g., "00", "0F")
		 * @param length Data length (checked for OK, ABORT and UNSUPPORTED)
		 */
		public static ResponseType getReponseType(String bitmapClass, String instruction, int length) {
			// The matches are exact, case-sensitive string comparisons against uppercase codes, so
			// "0f" does not match "0F".
			if (bitmapClass.equals("80") && instruction.equals("00") && length == 0) {
				return OK;
			} else if (bitmapClass.equals("84") && instruction.equals("00") && length == 0) {
				return OK;
			} else if (bitmapClass.equals("06") && instruction.equals("1E") && length > 0) {
				return ABORT;
			} else if (bitmapClass.equals("04") && instruction.equals("0F")) {
				return STATUS;
			} else if (bitmapClass.equals("06") && instruction.equals("0F")) {
				return COMPLETED;
			} else if (bitmapClass.equals("84") && instruction.equals("83") && length == 0) {
				return UNSUPPORTED;
			} else if (bitmapClass.equals("84") && !instruction.equals("00") && !instruction.equals("83")) {
				return ERROR;
			} else if (bitmapClass.equals("06") && (instruction.equals("D8") || instruction.equals("D9") || instruction.equals("DA") || instruction.equals("DB"))) {
				return DIAL_UP;
			} else {
				return UNKNOWN;
			}
		}
	}
	
	/**
	 * Defaults to false and changes only through setFailed.
	 */
	private boolean failed = false;
	private ResponseType response;
	private String message;
	
	/**
	 * Constructs a ResponseApdu from raw bytes and automatically classifies its type.
	 *
	 * <p>This constructor is `private` to enforce the factory pattern.
	 * Use {@link #readReponse(byte[])} to create instances of this class,
	 * as it ensures proper APDU structure (e.g., length validation).
	 *
	 * <p><b>German:</b> Erstellt ein ResponseApdu aus Rohbytes und klassifiziert automatisch den Response-Typ.
	 *
	 * @param bytes Raw APDU bytes (must include class, instruction, length, and data block)
	 * @see ResponseType#getReponseType(String, String, int)
	 */
	private ResponseApdu(byte[] bytes) {
		super(bytes);
		// Classification runs once here. setResponse can replace the result later.
		this.response = ResponseType.getReponseType(this);
	}
	
	/**
	 * The type is taken as given, and the bytes do not pass through validateApdu.
	 */
	public ResponseApdu(ResponseType typ, byte[] bytes) {
		super(bytes);
		this.response = typ;
	}
	
	/**
	 * Extracts a human-readable error message from the APDU's result code.
	 *
	 * <p>The result code is expected to be the first byte of the data block.
	 * If the hex code is unknown, returns a generic error with the raw code.
	 *
	 * <p><b>Example:</b>
	 * <pre>
	 *   Input:  ["6C"] → "abort via timeout or abort-key"
	 *   Input:  ["ZZ"] → "Unknown Error with the hexcode ZZ"
	 * </pre>
	 *
	 * <p><b>German:</b> Extrahiert eine lesbare Fehlermeldung aus dem Result Code im APDU.
	 * Der Fehlercode wird aus dem ersten Byte der Datenblock-Liste gelesen.
	 *
	 * @param block List containing at least one element (the result code in hex)
	 * @return Human-readable error description or fallback text if unknown
	 * @throws IndexOutOfBoundsException If {@code block} is empty
	 * @see Resultcode#getResultMessage()
	 */
	protected String extractResultMessage(ArrayList<String> block) {
		// The first data entry is the result code. An empty list throws IndexOutOfBoundsException.
		String result = block.get(0);
		Resultcode resultCode = new Resultcode(result);
		return resultCode.getResultMessage();
	}
	
	/**
	 * Gets the classified type of this response.
	 *
	 * <p>The type is automatically determined during construction
	 * based on the APDU's class/instruction/length fields.
	 *
	 * <p><b>German:</b> Gibt den klassifizierten Response-Typ zurück.
	 * Der Typ wird bei der Erstellung automatisch anhand der APDU-Felder bestimmt.
	 *
	 * @return The response type (e.g., {@link ResponseType#OK}, {@link ResponseType#ABORT})
	 * @see ResponseType#getReponseType(String, String, int)
	 */
	public ResponseType getType() {
		return this.response;
	}
	
	/**
	 * Validates and potentially truncates an APDU response byte array according to ZVT protocol
	 * requirements.
	 *
	 * <p>This method performs the following checks:
	 * <ol>
	 *   <li>Ensures the byte array is not null or empty</li>
	 *   <li>Verifies minimum 3-byte APDU header (class, instruction, length)</li>
	 *   <li>Checks if complete APDU data is present based on length byte</li>
	 *   <li>Detects and truncates multiple APDUs in single response</li>
	 * </ol>
	 *
	 * <p><b>Multiple APDUs scenario:</b> Zero bytes following the first APDU are treated as
	 * padding and cut off; any other excess bytes (e.g., a second APDU) trigger an exception.
	 *
	 * <p><b>German:</b> Prüft und bereinigt eine APDU-Antwort gemäß ZVT-Protokollanforderungen.
	 * Stellt sicher, dass ein einzelner, vollständiger Datenblock vorliegt.
	 *
	 * @param bytes Raw response bytes from terminal
	 * @return Validated and potentially truncated APDU bytes (trailing zero padding removed)
	 * @throws ZVTApduParsingException If data is invalid, truncated, or contains multiple APDUs
	 * @see Apdu for APDU structure details
	 */
	private static byte[] validateApdu(byte[] bytes) throws ZVTApduParsingException {
		// 1. Check for null/empty
		if (bytes == null || bytes.length == 0) {
			throw new ZVTApduParsingException("APDU bytes must not be null or empty.");
		}
		
		// 2. Check minimum size (class, instruction, length = 3 bytes)
		if (bytes.length < 3) {
			String hex = String.join("", ByteConverter.bytesToHex(bytes));
			throw new ZVTApduParsingException(
				"APDU response too short. " +
					"Minimum 3 bytes required (class, instruction, length) " +
					"but received only " + bytes.length + " bytes. " +
					"Raw data: " + hex);
		}
		
		// 3. Extract and validate length field (3rd byte)
		int apduDataLength = bytes[2] & 0xFF;
		// For example, a length byte of 0x02 means 3 + 2 = 5 bytes in total.
		int expectedApduSize = 3 + apduDataLength;
		
		// 4. Check if we have enough data for the complete APDU
		if (bytes.length < expectedApduSize) {
			String hex = String.join("", ByteConverter.bytesToHex(bytes));
			throw new ZVTApduParsingException(
				"Incomplete APDU response. " +
					"Expected " + expectedApduSize + " bytes " +
					"but received only " + bytes.length + " bytes. " +
					"Raw data: " + hex);
		}
		
		// 5. Handle multiple APDUs in single response
		if (bytes.length > expectedApduSize) {
			// Check if excess bytes are all zeros (potential padding)
			for (int i = expectedApduSize; i < bytes.length; i++) {
				// Any non-zero byte after the first APDU rejects the whole buffer instead of
				// parsing only the first APDU.
				if (bytes[i] != 0) {
					String hex = String.join("", ByteConverter.bytesToHex(bytes));
					throw new ZVTApduParsingException(
						"Terminal sent multiple APDUs without waiting for ECR acknowledgement. " +
							"Received " + bytes.length + " bytes, " +
							"but first APDU is only " + expectedApduSize + " bytes. " +
							"Raw data: " + hex);
				}
			}
			// Return only the first APDU
			byte[] truncated = new byte[expectedApduSize];
			// Drops the zero padding, e.g. 80 00 00 00 00 becomes 80 00 00.
			System.arraycopy(bytes, 0, truncated, 0, expectedApduSize);
			return truncated;
		}
		
		// An exact-size input is returned as the same array, not a copy.
		return bytes;
	}
	
	/**
	 * Factory method to construct the appropriate {@link ResponseApdu} subtype from raw bytes.
	 *
	 * <p>This method:
	 * <ol>
	 *   <li>First validates the APDU (length checks and multiple APDU detection)</li>
	 *   <li>Creates a base ResponseApdu using the private constructor</li>
	 *   <li>Uses factory methods to instantiate the most specific subclass</li>
	 * </ol>
	 *
	 * <p><b>German:</b> Erstellt die passende spezifische Response-Instanz aus Rohbytes. Führt zuerst eine Validierung durch (Längenprüfungen
	 * und Erkennung mehrerer APDUs), bevor die spezifische Klasse instanziiert wird.
	 *
	 * @param bytes Raw APDU data containing at least: <br>
	 * - 1 byte class <br>
	 * - 1 byte instruction <br>
	 * - 1 byte length <br>
	 * - Optional data block (depending on length) <br><br>
	 * <b>Note:</b> Trailing zero padding after the APDU is ignored
	 * @return A specialized ResponseApdu instance based on type
	 * @throws ZVTApduParsingException If the APDU is invalid, incomplete, or contains multiple
	 * APDUs
	 */
	public static ResponseApdu readReponse(byte[] bytes) throws ZVTApduParsingException {
		// Validating first ensures the Apdu constructor receives at least the three header bytes.
		bytes = validateApdu(bytes);
		ResponseApdu result = new ResponseApdu(bytes);
		ResponseType reponseType = result.getType();
		
		if (bytes.length < 3) {
			return result;
		}
		
		// The base instance exists only to classify the bytes. Each subclass parses the same
		// validated bytes again.
		if (reponseType == ResponseType.ERROR) {
			return new ErrorResponse(bytes);
		} else if (reponseType == ResponseType.ABORT) {
			return new AbortResponse(bytes);
		} else if (reponseType == ResponseType.COMPLETED) {
			return new CompletedResponse(bytes);
		} else if (reponseType == ResponseType.STATUS) {
			return new StatusResponse(bytes);
		} else {
			// OK, UNSUPPORTED, DIAL_UP and UNKNOWN are returned as the base type.
			return result;
		}
	}
	
	
	/**
	 * Sets the response type to override automatic classification.
	 *
	 * <p>Use this only for exceptional cases where the default logic
	 * needs to be overridden.
	 *
	 * <p><b>German:</b> Setzt den Response-Typ manuell.
	 * Nur in Ausnahmefällen verwenden, wenn die automatische Klassifizierung überschrieben
	 * werden muss.
	 *
	 * @param response The new response type
	 * @see ResponseType#getReponseType(String, String, int)
	 */
	public void setResponse(ResponseType response) {
		this.response = response;
	}
	
	/**
	 * Gets the classified response type.
	 *
	 * @return Current response type (e.g., {@link ResponseType#OK})
	 * @see ResponseType
	 */
	public ResponseType getResponse() {
		return response;
	}
	
	/**
	 * Sets a custom status message for this response.
	 *
	 * <p>Can be used to store additional context (e.g., for UI display).
	 *
	 * <p><b>German:</b> Setzt eine benutzerdefinierte Statusnachricht.
	 * Kann für zusätzliche Kontextinformationen (z. B. UI-Anzeige) verwendet werden.
	 *
	 * @param message Custom message (e.g., "Please wait")
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Gets the associated status message.
	 *
	 * @return The message set via {@link #setMessage(String)}, or null
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Checks if this response indicates a failure condition.
	 *
	 * <p><b>German:</b> Prüft, ob die Antwort einen Fehler signalisiert.
	 *
	 * @return `true` if the operation failed, `false` otherwise
	 */
	public boolean hasFailed() {
		return failed;
	}
	
	public void setFailed(boolean failed) {
		this.failed = failed;
	}
}
