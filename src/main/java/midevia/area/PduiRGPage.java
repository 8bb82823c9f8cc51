package midevia.area;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import midevia.mail.MailData;

/**
 * Eine Seite des Dokuments: die Feldwerte eines Datensatzes und, falls der Datensatz Automail-
 * Schlüsselwörter trägt, seine Maildaten.
 */
public class PduiRGPage {
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

	private final Map<String, String> myValues = new LinkedHashMap<String, String>();
	private MailData myMailData;

	public Map<String, String> getValues() {
		return myValues;
	}

	public MailData getMailData() {
		return myMailData;
	}

	public void setMailData(MailData mailData) {
		myMailData = mailData;
	}

	/**
	 * Ersetzt jeden Platzhalter {name} durch den Wert des Feldes; unbekannte Felder werden leer.
	 */
	public String merge(String text) {
		Matcher m = PLACEHOLDER.matcher(text);
		StringBuilder result = new StringBuilder();
		while (m.find()) {
			String value = myValues.get(m.group(1));
			m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(result);
		return result.toString();
	}
}
