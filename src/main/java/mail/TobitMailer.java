package mail;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.mail.internet.MimeMessage;

import midevia.mail.MailResult;

/**
 * Übergibt die Mail dem Tobit-David-Server: sie wird mit ihren Anhängen als MIME-Datei (.eml)
 * in dessen Mail-Ordner geschrieben, den der Server abholt.
 */
public class TobitMailer extends AbstractMailer {
  private final String myMailFolder;
  private String myAddressOverride;
  private boolean myDebugMode;

  public TobitMailer(String mailFolder, String fromAddress) {
    myMailFolder = mailFolder;
    mySenderAddress = fromAddress;
  }

  /**
   * Ist die Adresse gesetzt, geht jede Mail nur an sie (ohne CC und BCC).
   */
  public void setMaiLAddressOverride(String address) {
    myAddressOverride = address;
  }

  /**
   * Im Debug-Modus ist der Ordner der Debug-Ordner, und der Mailer verschickt nicht wirklich.
   */
  public void setDebugMode(boolean debugMode) {
    myDebugMode = debugMode;
  }

  public MailResult sendMail(String to, String cc, String bcc, String sbj, String content, Attachment... files) {
    boolean override = myAddressOverride != null && myAddressOverride.trim().length() > 0;
    if (override) {
      System.out.println("TobitMailer: \"" + to + "\" wird an \"" + myAddressOverride + "\" umgeleitet");
    }
    return sendMimeMessage(override ? myAddressOverride : to, override ? "" : cc, override ? "" : bcc, sbj, content, files, msg -> {
      if (override) {
        msg.setRecipients(MimeMessage.RecipientType.CC, (String) null);
        msg.setRecipients(MimeMessage.RecipientType.BCC, (String) null);
      }
      // Erst unter anderem Namen schreiben, damit der Server keine halbe Datei abholt.
      Path temp = Files.createTempFile(Path.of(myMailFolder), "mail", ".tmp");
      try (OutputStream out = Files.newOutputStream(temp)) {
        msg.writeTo(out);
      }
      Path eml = Files.move(temp, Path.of(temp.toString().replaceFirst("\\.tmp$", ".eml")), StandardCopyOption.ATOMIC_MOVE);
      System.out.println("TobitMailer: Mail geschrieben nach " + eml);
      return null;
    });
  }

  public boolean isAvailable() {
    return myMailFolder != null && myMailFolder.trim().length() > 0 && new File(myMailFolder).isDirectory();
  }

  public boolean isInteractive() {
    return false;
  }

  @Override
  public boolean isRealMailer() {
    return !myDebugMode;
  }
}
