package midevia.mail;

/**
 * Ergebnis eines Mailversands: 0 bedeutet versendet, jeder andere Code ist ein Fehler.
 */
public class MailResult {
	private final int resultCode;
	private final String message;

	/**
	 * @param flag wird von den Mailern mitgegeben, aber von keinem Aufrufer ausgewertet
	 */
	public MailResult(int resultCode, boolean flag) {
		this(resultCode, describe(resultCode), flag);
	}

	public MailResult(int resultCode, String message, boolean flag) {
		this.resultCode = resultCode;
		this.message = message;
	}

	private static String describe(int resultCode) {
		switch (resultCode) {
		case 0:
			return "Die Mail wurde versendet.";
		case 1:
			return "Ungültige Empfängeradresse.";
		case 2:
			return "Fehler beim Mailversand.";
		case 4:
			return "Ungültige Absenderadresse.";
		case -402:
			return "Die Anmeldung mit dem Accesstoken ist fehlgeschlagen.";
		case -403:
			return "Der Server erlaubt keine Basic-Auth-Anmeldung.";
		default:
			return "Fehlercode " + resultCode;
		}
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getMessage() {
		return message;
	}
}
