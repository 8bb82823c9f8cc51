package jghelpers;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Kleine Hilfsfunktionen für Mailversand und Browser.
 */
public class JGHelpers {

  /**
   * Öffnet die URL im Browser des Benutzers: über java.awt.Desktop, wo das geht, sonst über
   * xdg-open (das $BROWSER beachtet).
   */
  public static void openHyperlink(String url) throws IOException {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
      Desktop.getDesktop().browse(URI.create(url));
    } else {
      new ProcessBuilder("xdg-open", url).inheritIO().start();
    }
  }

  /**
   * Microsoft 365 (office365.com, outlook.com) lässt keine Basic-Auth-Anmeldung zu.
   */
  public static boolean doesSmtpHostAllowBasicAuth(String host) {
    if (host == null) {
      return true;
    }
    String lowerHost = host.trim().toLowerCase();
    return !(lowerHost.endsWith("office365.com") || lowerHost.endsWith("outlook.com"));
  }

  /**
   * Ersetzt Umlaute und ß im Namen eines Anhangs: "Übersicht für Jörg.pdf" wird
   * "Uebersicht fuer Joerg.pdf".
   */
  public static String convertMailAttachmentName(String name) {
    if (name == null) {
      return null;
    }
    return name.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue")
        .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue").replace("ß", "ss");
  }

  /**
   * Ersetzt Leerraum im Namen eines Anhangs durch "_".
   */
  public static String convertMailAttachmentWhitespace(String name) {
    return name == null ? null : name.replaceAll("\\s", "_");
  }
}
