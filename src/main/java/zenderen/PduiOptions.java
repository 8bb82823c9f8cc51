/*
 * Holds the frontend settings as public fields with defaults, filled by load() from a properties
 * file whose keys are the field names. load() builds a fresh instance, reads the file, then walks
 * the public fields by reflection and converts each matching value to int, boolean or String.
 * Gui.getOptions() keeps one such instance, which the program reads and the tests change directly.
 */
package zenderen;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

import openauth.OpenAuthClientFactory;

/**
 * Die Einstellungen des Frontends. Jeder Schlüssel der Optionsdatei heißt wie sein Feld.
 */
public class PduiOptions {
  // OAuth 2 für SMTP
  public String smtpModernAuthProvider = "microsoft";
  public String smtpModernAuthClientId;
  public String smtpModernAuthClientSecret;
  /**
   * Keeps the default port constant from OpenAuthClientFactory unless the file gives a parseable
   * integer.
   */
  public int smtpModernAuthServerPort = OpenAuthClientFactory.DEFAULT_REDIRECT_PORT;
  public String smtpModernAuthLoginUrl = "https://login.microsoftonline.com";

  // ZVT-Terminal
  public boolean enableZVTRegistration;

  // Mailer
  public String tobitDebugFolder;
  public String tobitMailFolder;
  public String tobitMailAddressOverride;
  public String mailCommand;
  public String outlookProgram;
  public boolean ignoreMapiMailer;
  public String emailFromAddress;
  public String emailHost;
  public String emailUser;
  public String emailPassword;
  public String emailGlobalCcAddress;
  public String emailGlobalBccAddress;
  public boolean emailUseTLS;
  public boolean forceSetSmtpUser;
  public boolean useSmtpModernAuth;
  public boolean includeSenderInCC;
  public boolean emailDisableBasicAuth;
  public boolean splitEmailUser;
  public boolean debugMailSessions;
  public boolean replaceMailAttachmentUmlauts;
  public boolean replaceMailAttachmentWhitespace;
  public boolean emailPopBeforeSmtp;

  /**
   * Liest die Optionsdatei; fehlt sie, bleiben alle Voreinstellungen.
   */
  public static PduiOptions load(String path) {
    PduiOptions options = new PduiOptions();
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(path)) {
      properties.load(in);
    } catch (IOException ex) {
      System.out.println("PduiOptions#load: keine Optionsdatei \"" + path + "\", es gelten die Voreinstellungen");
      // Any failure to open or read the file returns an instance holding only the field defaults,
      // so nothing is half loaded.
      return options;
    }
    for (Field field : PduiOptions.class.getFields()) {
      String value = properties.getProperty(field.getName());
      // A field with no key keeps its default; static fields are skipped because they have no
      // per-instance value to set.
      if (value == null || Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      value = value.trim();
      try {
        if (field.getType() == int.class) {
          field.setInt(options, Integer.parseInt(value));
        } else if (field.getType() == boolean.class) {
          // Accepts "true" in any letter case, or "1"; any other text sets false, e.g. "yes" or an
          // empty value.
          field.setBoolean(options, Boolean.parseBoolean(value) || value.equals("1"));
        } else {
          field.set(options, value);
        }
      } catch (NumberFormatException | IllegalAccessException ex) {
        // A bad number such as "80a" is only logged, and that field keeps its default while
        // loading goes on with the next field.
        System.err.println("PduiOptions#load: ungültiger Wert \"" + value + "\" für " + field.getName());
      }
    }
    return options;
  }
}
