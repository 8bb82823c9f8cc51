package mail;

import openauth.OpenAuthClientFactory;

import midevia.mail.MailResult;

import zenderen.Gui;
import zenderen.misc.Messages;

/**
 * Factory für die verschiedenen Mailer.
 */
public class MailerFactory {
  // Die erste Spalte enthält die Namen der Factory-Methoden in der Reihenfolge, in der sie ausprobiert werden,
  // die zweite gibt an ob der Mailer von getRealMailer berücksichtigt wird ("0" bedeutet gar nicht)
  private static final String[][] MAILER_PRIORITY = {
      {"getTobitMailer", "1"},
      {"getCommandlineMailer", "1"},
      {"getMAPIMailer", "1"},
      {"getOfficeMailer", "1"},
      {"getSMTPMailer", "1"},
  };


  /**
   * Returns the first available mailer in MAILER_PRIORITY order, interactive or not. Names are
   * resolved by reflection, so each must match a public static no-argument method of this class.
   * Any exception from the lookup, a factory or isAvailable ends the search with null, and later
   * entries are not tried.
   */
  public static Mailer getMailer() {
    try {

      for (String[] methodName : MAILER_PRIORITY) {
        Mailer mailer = (Mailer) MailerFactory.class.getMethod(methodName[0]).invoke(null);
        if (mailer.isAvailable()) {
          return mailer;
        }
      }
      return null; // Ansonsten isses halt null

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Liefert den ersten, verfügbaren Mailer der übereinstimmt.
   */
  public static Mailer getMailer(boolean shouldBeInteractive) {
    try {
      for (String[] methodName : MAILER_PRIORITY) {
        // Every call builds new mailer instances from the current options.
        Mailer mailer = (Mailer) MailerFactory.class.getMethod(methodName[0]).invoke(null);
        if (mailer.isAvailable() && mailer.isInteractive() == shouldBeInteractive) {
          return mailer;
        }
      }
      return null; // Ansonsten isses halt null
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Liefert den ersten, verfügbaren Mailer der wirklich verschickt.
   */
  public static Mailer getRealMailer(boolean shouldBeInteractive) {
    try {
      for (String[] methodName : MAILER_PRIORITY) {
        // All entries are currently "1", so this filter skips nothing.
        if (!methodName[1].equals("0")) {
          Mailer mailer = (Mailer) MailerFactory.class.getMethod(methodName[0]).invoke(null);
          if (mailer.isAvailable() && mailer.isInteractive() == shouldBeInteractive && mailer.isRealMailer()) {
            return mailer;
          }
        }
      }
      return null; // Ansonsten isses halt null
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  public static Mailer getTobitMailer() {
    String debugFolder = Gui.getOptions().tobitDebugFolder;
    // A non-blank debug folder replaces the mail folder and switches on debug mode.
    boolean debugMode = (debugFolder != null && debugFolder.trim().length() > 0);
    TobitMailer result = new TobitMailer(debugMode ? debugFolder : Gui.getOptions().tobitMailFolder, Gui.getOptions().emailFromAddress);
    result.setMaiLAddressOverride(Gui.getOptions().tobitMailAddressOverride);
    result.setDebugMode(debugMode);
    return result;
  }

  public static Mailer getSMTPMailer() {
    SMTPMailer result = new SMTPMailer(Gui.getOptions().emailHost, Gui.getOptions().emailFromAddress);
    result.setLogin(Gui.getOptions().emailUser, Gui.getOptions().emailPassword);
    return result;
  }

  public static Mailer getCommandlineMailer() {
    return new CommandlineMailer();
  }

  public static Mailer getMAPIMailer() {
    // With ignoreMapiMailer this slot yields an OfficeMailer, so Office is then tried twice in a
    // row.
    if (Gui.getOptions().ignoreMapiMailer) {
      return new OfficeMailer();
    }
    return new MAPIMailer();
  }

  public static Mailer getOfficeMailer() {
    return new OfficeMailer();
  }

  /**
   * Sendet eine eMail mit den aktuellen Standardeinstellungen über den ersten verfügbaren, nicht interaktiven Mailer mit den übergebenen Dateien als Anhang.
   *
   * @param to         Empfänger des Dokuments
   * @param subject    Subject der eMail
   * @param mailtext   Mailtext mit der Nachricht in der eMail
   * @param attachments Anhänge der eMail
   * @return Wahr wenn die e-Mail erfolgreich gesendet wurde, sonst falsch
   */
  public static boolean sendFilesByMail(String to, String subject, String mailtext, Mailer.Attachment... attachments) {
    return sendFilesByMail(to, subject, mailtext, null, attachments);
  }

  public static boolean sendFilesByMail(String to, String subject, String mailtext, String refreshtoken, Mailer.Attachment... attachments) {
    // Only a non-interactive mailer is used. If it is not an SMTPMailer, refreshtoken is ignored.
    Mailer mailer = getMailer(false);
    if (mailer == null) {
      System.err.println("MailerFactory.getMailer: Kein passender Mailer gefunden.");
      return false;
    }

    if (mailer instanceof SMTPMailer) {
      if (refreshtoken != null && !refreshtoken.isEmpty()) {
        // A new access token is fetched on every call and replaces the configured password login
        // for this mailer instance.
        var accesstoken = OpenAuthClientFactory.getNewAccesstoken(refreshtoken);
        ((SMTPMailer) mailer).setAccessToken(Gui.getOptions().emailUser, accesstoken);
      }
    }

    return checkMailResult(mailer, mailer.sendMail(to, subject, mailtext, attachments), to);
  }

  /**
   * Meldet ein fehlgeschlagenes Senden an "to" auf System.err. Liefert wahr, wenn gesendet wurde.
   */
  public static boolean checkMailResult(Mailer mailer, MailResult result, String to) {
    // Any result code other than 0 counts as failure, including the negative authentication codes
    // from SMTPMailer.
    if (result.getResultCode() != 0) {
      String errorstring = Messages.getString("PduiRgBuilder.dialog.mail_error_source") + mailer.getClass().getName()
          + '\n' + Messages.getString("PduiRgBuilder.dialog.mail_error_description") + result.getMessage()
          + '\n' + Messages.getString("PduiRgBuilder.dialog.mail_error_code") + result.getResultCode();
      System.err.println("Fehler beim Mailversand an \"" + to + "\"\n" + errorstring);
      return false;
    }
    return true;
  }

}
