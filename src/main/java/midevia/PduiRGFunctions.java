package midevia;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Hilfsfunktionen des Reportgenerators.
 */
public class PduiRGFunctions {

	/**
	 * Lädt ein Bild aus den Ressourcen unter midevia/images/; null, wenn es fehlt.
	 */
	public static ImageIcon getImageIcon(String name) {
		URL url = PduiRGFunctions.class.getResource("images/" + name);
		return url == null ? null : new ImageIcon(url);
	}
}
