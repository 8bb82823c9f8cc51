/*
 * Loads a temporary properties file through PduiOptions.load and checks three things: keys name
 * option fields, spaces around the equals sign are dropped, and an unparsable value, an unknown
 * key or a missing file leaves the defaults.
 */
package zenderen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PduiOptionsTest {

  @Test
  void keysAreFieldNamesAndBadOrMissingValuesKeepDefaults() throws Exception {
    File file = File.createTempFile("pdui", ".properties");
    file.deleteOnExit();
    Files.writeString(file.toPath(), "emailHost = mail.example:2525\nuseSmtpModernAuth=1\nemailUseTLS=true\n"
        + "smtpModernAuthServerPort=x\nunknownKey=1\n");
    PduiOptions options = PduiOptions.load(file.getPath());
    assertEquals("mail.example:2525", options.emailHost);
    // A value of 1 is read as true, just like true.
    assertTrue(options.useSmtpModernAuth && options.emailUseTLS);
    // The port value x is not a number, so the default 5052 stays.
    assertEquals(5052, options.smtpModernAuthServerPort);
    assertEquals("microsoft", options.smtpModernAuthProvider);

    PduiOptions defaults = PduiOptions.load(file.getPath() + ".missing");
    assertNull(defaults.emailHost);
    assertFalse(defaults.enableZVTRegistration);
  }
}
