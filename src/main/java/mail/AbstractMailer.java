package mail;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import midevia.PduiRGConstants;
import midevia.mail.MailResult;

import zenderen.Gui;

/**
 * Gemeinsame Teile aller Mailer: die globalen CC/BCC-Adressen aus den Optionen und der Aufbau
 * einer MIME-Nachricht für die Mailer, die eine fertige Nachricht weiterreichen.
 */
public abstract class AbstractMailer implements Mailer {
  protected static final String DEFAULT_CHARSET = "UTF-8";

  protected String mySenderAddress;

  /**
   * Adresse(n), die jede Mail als CC bekommt (Option emailGlobalCcAddress), oder null.
   */
  public static String getGlobalCcAddress() {
    return Gui.getOptions().emailGlobalCcAddress;
  }

  /**
   * Adresse(n), die jede Mail als BCC bekommt (Option emailGlobalBccAddress), oder null.
   */
  public static String getGlobalBccAddress() {
    return Gui.getOptions().emailGlobalBccAddress;
  }

  /**
   * Verbindet zwei Adresslisten mit ";"; leere oder fehlende Listen fallen weg. Liefert nie null.
   */
  protected static String combineEmailAddresses(String a, String b) {
    boolean hasA = a != null && a.trim().length() > 0;
    boolean hasB = b != null && b.trim().length() > 0;
    if (hasA && hasB) {
      return a.trim() + ";" + b.trim();
    }
    return hasA ? a.trim() : (hasB ? b.trim() : "");
  }

  public boolean isRealMailer() {
    return true;
  }

  public boolean isHatingBorders() {
    return false;
  }

  public PduiRGConstants.DataType getAttachmentDataType() {
    return PduiRGConstants.DataType.PDF;
  }

  public void setSenderAddress(String adresse) {
    mySenderAddress = adresse;
  }

  protected static boolean isHtmlContent(String content) {
    String trimmed = content.trim().toLowerCase();
    return trimmed.startsWith("<html") || trimmed.startsWith("<!doctype html");
  }

  public MailResult sendMail(String to, String subject, String textcontent, Attachment... attachments) {
    return sendMail(to, "", "", subject, textcontent, attachments);
  }

  /**
   * Liefert den Fehler mit Code 3 für den ersten Anhang, dessen Datei fehlt, sonst null.
   * Anhänge ohne Dateinamen werden übergangen.
   */
  protected static MailResult checkAttachments(Attachment... attachments) {
    if (attachments != null) {
      for (Attachment attachment : attachments) {
        if (attachment.filename.length() != 0 && !new File(attachment.filename).isFile()) {
          System.err.println("File not found: " + attachment.filename);
          return new MailResult(3, "Datei: " + attachment.filename, true);
        }
      }
    }
    return null;
  }

  /**
   * Die Übergabe einer fertigen MIME-Nachricht; liefert das Fehlerergebnis oder null.
   */
  protected interface MimeDelivery {
    MailResult deliver(MimeMessage msg) throws Exception;
  }

  /**
   * Prüft die Anhänge, baut die MIME-Nachricht und reicht sie weiter. Code 0 wenn die Übergabe
   * gelang, 1 bei ungültigen Adressen, 2 bei anderen Fehlern, 3 bei fehlenden Anhängen.
   */
  protected MailResult sendMimeMessage(String to, String cc, String bcc, String subject, String content, Attachment[] attachments,
      MimeDelivery delivery) {
    MailResult missing = checkAttachments(attachments);
    if (missing != null) {
      return missing;
    }
    try {
      MailResult failed = delivery.deliver(createMimeMessage(to, cc, bcc, subject, content, attachments));
      if (failed != null) {
        return failed;
      }
    } catch (AddressException e) {
      System.out.println("Email problem: invalid address(es): " + e.getMessage());
      return new MailResult(1, e.getMessage(), true);
    } catch (Exception e) {
      e.printStackTrace();
      return new MailResult(2, e.getMessage(), true);
    }
    return new MailResult(0, true);
  }

  /**
   * Baut die MIME-Nachricht mit Absender (falls gesetzt), den Empfängern (mit ";" oder ","
   * getrennt, die globalen CC/BCC-Adressen kommen dazu), Text- oder HTML-Teil und den Anhängen
   * unter ihrem Label.
   */
  protected MimeMessage createMimeMessage(String to, String cc, String bcc, String subject, String content, Attachment... attachments)
      throws MessagingException {
    MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
    if (mySenderAddress != null && mySenderAddress.trim().length() > 0) {
      msg.setFrom(new InternetAddress(mySenderAddress));
    }
    msg.setRecipients(Message.RecipientType.TO, parseAddresses(to));
    msg.setRecipients(Message.RecipientType.CC, parseAddresses(combineEmailAddresses(cc, getGlobalCcAddress())));
    msg.setRecipients(Message.RecipientType.BCC, parseAddresses(combineEmailAddresses(bcc, getGlobalBccAddress())));
    msg.setSubject(subject == null ? "" : subject, DEFAULT_CHARSET);

    Multipart mp = new MimeMultipart();
    MimeBodyPart textPart = new MimeBodyPart();
    String text = content == null ? "" : content;
    textPart.setContent(text, (isHtmlContent(text) ? "text/html" : "text/plain") + "; charset=" + DEFAULT_CHARSET);
    mp.addBodyPart(textPart);
    if (attachments != null) {
      for (Attachment attachment : attachments) {
        if (attachment.filename.length() != 0) {
          MimeBodyPart attachPart = new MimeBodyPart();
          attachPart.setDataHandler(new DataHandler(new FileDataSource(attachment.filename)));
          attachPart.setFileName(attachment.label);
          mp.addBodyPart(attachPart);
        }
      }
    }
    msg.setContent(mp);
    msg.saveChanges();
    return msg;
  }

  private static InternetAddress[] parseAddresses(String addresses) throws MessagingException {
    return InternetAddress.parse(addresses == null ? "" : addresses.replaceAll(";", ","), false);
  }
}
