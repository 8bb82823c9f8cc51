package com.valdato.zvt.helpers;

import com.valdato.zvt.helpers.hexConverters.DecimalConverter;

import java.util.HashMap;

/**
 * Represents ZVT protocol result codes and their standardized error messages.
 * <p>
 * This class maps hexadecimal result codes to human-readable error descriptions.
 * The error codes are standardized in the ZVT protocol specification.
 * </p>
 *
 * <p><b>German:</b> Repräsentiert ZVT-Protokoll-Resultcodes mit standardisierten Fehlermeldungen.
 * Die Codes basieren auf der ZVT-Protokollspezifikation.</p>
 */
public class Resultcode {
	/**
	 * A static map shared by all instances. It is refilled on every construction, and because the
	 * puts overwrite the same keys, the contents stay the same.
	 */
	private static HashMap<String, String> errorMapping = new HashMap<>();
	/**
	 * Holds the resolved message, not the hex code passed to the constructor.
	 */
	private String result;
	
	public enum Code {
		/**
		 * "00" maps to an empty message, so a no-error code yields "" rather than the unknown-code
		 * text.
		 */
		NO_ERROR("00", ""),
		CARD_NOT_READABLE("64", "card not readable (LRC-/parity-error)"),
		CARD_DATA_NOT_PRESENT("65", "card-data not present (neither track-data nor chip found)"),
		PROCESSING_ERROR("66",
			"processing-error (also for problems with card-reader mechanism)"),
		FUNCTION_NOT_PERMITTED_EC_MAESTRO("67",
			"function not permitted for ec- and Maestro-cards"),
		FUNCTION_NOT_PERMITTED_CREDIT_TANK("68",
			"function not permitted for credit- and tank-cards"),
		TURNOVER_FILE_FULL("6A", "turnover-file full"),
		FUNCTION_DEACTIVATED("6B", "function deactivated (PT not registered)"),
		ABORT("6C", "abort via timeout or abort-key"),
		CARD_IN_BLOCKED_LIST("6E", "card in blocked-list (response to command 06 E4)"),
		WRONG_CURRENCY("6F", "wrong currency"),
		CREDIT_NOT_SUFFICIENT("71", "credit not sufficient (chip-card)"),
		CHIP_ERROR("72", "chip error"),
		CARD_DATA_INCORRECT("73",
			"card-data incorrect (e.g. country-key check, checksum-error)"),
		DUKPT_ENGINE_EXHAUSTED("74", "DUKPT engine exhausted"),
		TEXT_NOT_AUTHENTIC("75", "text not authentic"),
		PAN_NOT_IN_WHITE_LIST("76", "PAN not in white list"),
		END_OF_DAY_BATCH_NOT_POSSIBLE("77", "end-of-day batch not possible"),
		CARD_EXPIRED("78", "card expired"),
		CARD_NOT_YET_VALID("79", "card not yet valid"),
		CARD_UNKNOWN("7A", "card unknown"),
		FALLBACK_MAGSTRIPE_GIROCARD_NOT_POSSIBLE("7B",
			"fallback to magnetic stripe for girocard not possible"),
		FALLBACK_MAGSTRIPE_NOT_POSSIBLE("7C",
			"fallback to magnetic stripe not possible (used for non girocard cards)"),
		COMMUNICATION_ERROR("7D",
			"communication error (communication module does not answer or is not present)"),
		FALLBACK_MAGSTRIPE_DEBIT_ADVICE_POSSIBLE("7E",
			"fallback to magnetic stripe not possible, debit advice possible (used only for girocard)"),
		FUNCTION_NOT_POSSIBLE("83", "function not possible"),
		KEY_MISSING("85", "key missing"),
		PIN_PAD_DEFECTIVE("89", "PIN-pad defective"),
		ZVT_PROTOCOL_ERROR("9A",
			"ZVT protocol error. e. g. parsing error, mandatory message element missing"),
		DIAL_UP_ERROR("9B", "error from dial-up/communication fault"),
		PLEASE_WAIT("9C", "please wait"),
		RECEIVER_NOT_READY("A0", "receiver not ready"),
		REMOTE_STATION_NO_RESPONSE("A1", "remote station does not respond"),
		NO_CONNECTION("A3", "no connection"),
		GELDKARTE_SUBMISSION_NOT_POSSIBLE("A4", "submission of Geldkarte not possible"),
		FUNCTION_NOT_ALLOWED_PCI_DSS("A5",
			"function not allowed due to PCI-DSS/P2PE rules"),
		MEMORY_FULL("B1", "memory full"),
		MERCHANT_JOURNAL_FULL("B2", "merchant-journal full"),
		ALREADY_REVERSED("B4", "already reversed"),
		REVERSAL_NOT_POSSIBLE("B5", "reversal not possible"),
		PRE_AUTHORISATION_INCORRECT("B7",
			"pre-authorisation incorrect (amount too high) or amount wrong"),
		ERROR_PRE_AUTHORISATION("B8", "error pre-authorisation"),
		VOLTAGE_SUPPLY_TOO_LOW("BF",
			"voltage supply to low (external power supply)"),
		CARD_LOCKING_MECHANISM_DEFECTIVE("C0", "card locking mechanism defective"),
		MERCHANT_CARD_LOCKED("C1", "merchant-card locked"),
		DIAGNOSIS_REQUIRED("C2", "diagnosis required"),
		MAXIMUM_AMOUNT_EXCEEDED("C3", "maximum amount exceeded"),
		CARD_PROFILE_INVALID("C4",
			"card-profile invalid. New card-profiles must be loaded."),
		PAYMENT_METHOD_NOT_SUPPORTED("C5", "payment method not supported"),
		CURRENCY_NOT_APPLICABLE("C6", "currency not applicable"),
		AMOUNT_TOO_SMALL("C8", "amount too small"),
		MAX_TRANSACTION_AMOUNT_TOO_SMALL("C9", "max. transaction-amount too small"),
		FUNCTION_ONLY_ALLOWED_IN_EURO("CB", "function only allowed in EURO"),
		PRINTER_NOT_READY("CC", "printer not ready"),
		CASHBACK_NOT_POSSIBLE("CD", "Cashback not possible"),
		FUNCTION_NOT_PERMITTED_SERVICE_CARDS("D2",
			"function not permitted for service-cards/bank-customer-cards"),
		CARD_INSERTED("DC", "card inserted"),
		ERROR_CARD_EJECT("DD",
			"error during card-eject (for motor-insertion reader)"),
		ERROR_CARD_INSERTION("DE",
			"error during card-insertion (for motor-insertion reader)"),
		REMOTE_MAINTENANCE_ACTIVATED("E0", "remote-maintenance activated"),
		CARD_READER_NO_ANSWER("E2",
			"card-reader does not answer / card-reader defective"),
		SHUTTER_CLOSED("E3", "shutter closed"),
		TERMINAL_ACTIVATION_REQUIRED("E4", "Terminal activation required"),
		GOODS_GROUP_NOT_FOUND("E7", "min. one goods-group not found"),
		NO_GOODS_GROUPS_TABLE("E8", "no goods-groups-table loaded"),
		RESTRICTION_CODE_NOT_PERMITTED("E9", "restriction-code not permitted"),
		CARD_CODE_NOT_PERMITTED("EA",
			"card-code not permitted (e.g. card not activated via Diagnosis)"),
		FUNCTION_NOT_EXECUTABLE_PIN_ALGORITHM("EB",
			"function not executable (PIN-algorithm unknown)"),
		PIN_PROCESSING_NOT_POSSIBLE("EC", "PIN-processing not possible"),
		/**
		 * Has the same text as "89". Only the hex code distinguishes the two.
		 */
		PIN_PAD_DEFECTIVE_ED("ED", "PIN-pad defective"),
		OPEN_END_OF_DAY_BATCH_PRESENT("F0", "open end-of-day batch present"),
		EC_CASH_MAESTRO_OFFLINE_ERROR("F1", "ec-cash/Maestro offline error"),
		OPT_ERROR("F5", "OPT-error"),
		OPT_DATA_NOT_AVAILABLE("F6",
			"OPT-data not available (= OPT personalisation required)"),
		ERROR_TRANSMITTING_OFFLINE_TRANSACTIONS("FA",
			"error transmitting offline-transactions (clearing error)"),
		TURNOVER_DATA_SET_DEFECTIVE("FB", "turnover data-set defective"),
		NECESSARY_DEVICE_NOT_PRESENT("FC",
			"necessary device not present or defective"),
		BAUDRATE_NOT_SUPPORTED("FD", "baudrate not supported"),
		REGISTER_UNKNOWN("FE", "register unknown"),
		SYSTEM_ERROR("FF",
			"system error (= other/unknown error), See TLV tags 1F16 and 1F17");
		
		/**
		 * Two uppercase hex characters. Used as the map key and as the NAK instruction in
		 * Apdu.getNegativeAckAPDU.
		 */
		private final String hex;
		
		private final String message;
		
		Code(String hex, String message) {
			this.hex = hex;
			this.message = message;
		}
		
		public String getHex() {
			return this.hex;
		}
		
		public String getMessage() {
			return this.message;
		}
	}
	
	public Resultcode(String hex) {
		// The mapping is rebuilt on every construction, so no separate setup call is needed before
		// the first lookup.
		initializeMapping();
		// The lookup needs the exact key string, so a lowercase code such as "6c" is not found and
		// gets the unknown-code text.
		this.result = errorMapping.get(hex);
		// A null code also reaches this fallback and gives "Unknown Error with the hexcode null".
		this.result =
			this.result == null ? "Unknown Error with the hexcode " + hex : this.result;
	}
	
	/**
	 * Initializes the error-code -> error-message mapping.
	 * <p>
	 * Maps all known ZVT result codes to their human-readable descriptions.
	 * Also adds support for generic network operator errors (1-99).
	 * </p>
	 *
	 * <p><b>German:</b> Initialisiert die Zuordnung von Fehlercodes zu Beschreibungen.
	 * Fügt auch generische Netzwerk-Operator-Fehler (1-99) hinzu.</p>
	 */
	private static void initializeMapping() {
		// Decimal 99 is hex 63, which is just below the lowest listed code "64". The message shows
		// the decimal number, e.g. code 0A reads "(10)".
		for (int i = 1; i <= 99; i++) {
			errorMapping.put(DecimalConverter.decToHex(i),
				"network-operator system/authorisation-system error (" + i + ")");
		}
		// Added after the numeric range, so any Code entry wins over a generated entry with the
		// same key.
		for (Code code : Code.values()) {
			errorMapping.put(code.getHex(), code.getMessage());
		}
	}
	
	/**
	 * Gets the human-readable error message for this result code.
	 * <p>
	 * Returns a descriptive error message for known result codes,
	 * or an "Unknown Error with the hexcode ..." message for unrecognized codes.
	 * </p>
	 *
	 * <p><b>German:</b> Gibt die menschenlesbare Fehlermeldung für diesen Resultcode zurück.
	 * Gibt eine generische "Unknown Error"-Nachricht für unbekannte Codes zurück.</p>
	 *
	 * @return The error message, or an "Unknown Error" text if the code is not recognized.
	 */
	public String getResultMessage() {
		return this.result == null ? "Unknown Error" : this.result;
	}
	
}
