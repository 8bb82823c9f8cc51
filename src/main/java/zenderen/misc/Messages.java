/*
 * Looks up frontend texts in a resource bundle that is loaded once, when the class is initialised.
 */
package zenderen.misc;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Die Texte des Frontends aus zenderen/misc/messages.properties.
 */
public class Messages {
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("zenderen.misc.messages");

  public static String getString(String key) {
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      // A missing key comes back between exclamation marks, e.g. "title" gives "!title!".
      return '!' + key + '!';
    }
  }
}
