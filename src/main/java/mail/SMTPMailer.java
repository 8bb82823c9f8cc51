/*
 * Sends mail over SMTP with JavaMail. All connection and auth settings live in one Properties
 * object: setServer, setLogin and setAccessToken fill it, and each send passes it to a new
 * Session. sendMail normalises recipients, picks password or XOAUTH2 token login, builds a
 * multipart message with a text or HTML body plus file attachments, optionally logs in to POP3
 * first, and then sends. The outcome is a MailResult whose code is 0 on success, positive for bad
 * addresses, missing files or send failures, and negative for auth problems.
 */
package mail;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import jghelpers.JGHelpers;

import openauth.SMTPModernAuthHandler;

import midevia.mail.MailResult;

import zenderen.Gui;

/**
 * Mailer für SMTP, verwendet Werte aus den Optionen.
 */

public class SMTPMailer extends AbstractMailer implements Mailer {
  /**
   * Keys are only ever put, never removed, so a setting such as the XOAUTH2 mechanism stays in
   * force for later sends once it is set.
   */
  Properties myProperties = new Properties();

  /**
   * Null when no usable login is set; the Session is then created without an authenticator.
   */
  private Authenticator myAuthenticator;

  private String mySenderAddress;

  private String myUsername;
  private String myPassword;

  private SMTPModernAuthHandler myModernAuthHandler;
  /**
   * Set by setAccessToken and cleared after a failed login under modern auth. While true,
   * usesModernAuth is true and sendMail requests no new token.
   */
  private boolean myHasAccessToken;


  public SMTPMailer(String smtphost, String senderAddress) {
    setServer(smtphost);
    mySenderAddress = senderAddress;
    myHasAccessToken = false;
  }

  /**
   * Splits "host[:port]" for SMTP and POP3 on the same host. For example, "mail.example:587" gives
   * port 587 for both, while "mail.example" gives SMTP port 25 and POP3 port 110. A null host
   * leaves the properties unset, so isAvailable stays false.
   */
  public void setServer(String smtphost) {
    if (smtphost != null) {
      String pop3host = smtphost;
      if (!smtphost.contains(":")) {
        smtphost += ":25";
      }
      myProperties.setProperty("mail.smtp.host", smtphost.split(":")[0]);
      myProperties.setProperty("mail.smtp.port", smtphost.split(":")[1]);

      if (!pop3host.contains(":")) {
        pop3host += ":110"; // Default POP3 port
      }

      myProperties.setProperty("mail.pop3.host", pop3host.split(":")[0]);
      myProperties.setProperty("mail.pop3.port", pop3host.split(":")[1]);
    }
  }


  @Override
  public boolean isAvailable() {
    // True only once setServer has received a non-null host.
    return myProperties.getProperty("mail.smtp.host") != null;
  }


  public boolean isInteractive() {
    return false;
  }

  @Override
  public void setSenderAddress(String adresse) {
    mySenderAddress = adresse;
  }

  /**
   * The token is passed to setLogin as the password, so the Authenticator supplies it for XOAUTH2.
   * Because setLogin runs after these puts, a blank token makes its else branch reset auth and
   * STARTTLS to false.
   */
  public void setAccessToken(String username, String accessToken) {
    myProperties.put("mail.smtp.auth", "true");
    myProperties.put("mail.smtp.auth.mechanisms", "XOAUTH2");
    myProperties.put("mail.smtp.starttls.enable", "true");
    setLogin(username, accessToken);
    myHasAccessToken = true;
  }

  /**
   * Both values must be non-null and non-blank to get an Authenticator. Port 465 then also enables
   * implicit SSL, and the emailUseTLS option enables STARTTLS; otherwise auth and STARTTLS are
   * switched off.
   */
  public void setLogin(String username, String password) {
    if ((username != null) && (password != null) && (password.trim().length() > 0) && (username.trim().length() > 0)) {
      myAuthenticator = new Authenticator() {
        protected PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(username, password);
        }
      };
      myProperties.put("mail.smtp.auth", "true");
      if (myProperties.getProperty("mail.smtp.port").equals("465")) {
        myProperties.put("mail.smtp.ssl.enable", "true");
      }
      if (Gui.getOptions().emailUseTLS) {
        myProperties.put("mail.smtp.starttls.enable", "true");
      }
    } else {
      myAuthenticator = null;
      myProperties.put("mail.smtp.auth", "false");
      myProperties.put("mail.smtp.starttls.enable", "false");
    }
    // Applied whenever the username is non-null, even if the password is blank.
    if (Gui.getOptions().forceSetSmtpUser && username != null) {
      myProperties.put("mail.smtp.user", username);
    }

    // Stored unchanged; sendMail calls setLogin again with these, splitting the user name there if
    // configured.
    myUsername = username;
    myPassword = password;
  }

  /**
   * Created on first use with the user name current at that moment, then reused for token requests
   * and token deletion.
   */
  private SMTPModernAuthHandler getModernAuthHandler() {
    if (myModernAuthHandler == null) {
      var options = Gui.getOptions();
      myModernAuthHandler = new SMTPModernAuthHandler(myUsername, options.smtpModernAuthProvider,
          options.smtpModernAuthClientId, options.smtpModernAuthClientSecret, options.smtpModernAuthServerPort);
    }
    return myModernAuthHandler;
  }

  private String getAccessCode() throws Exception {
    return getModernAuthHandler().requestAccesstoken();
  }

  /**
   * True when the option is on or a token has already been set on this instance.
   */
  private boolean usesModernAuth() {
    return Gui.getOptions().useSmtpModernAuth || myHasAccessToken;
  }

  public MailResult sendMail(String toAddress, String subject, String textcontent, Attachment... attachments) {
    return sendMail(toAddress, "", "", subject, textcontent, attachments);
  }

  public MailResult sendMail(String toAddress, String toCCAddress, String toBCCAddress, String subject, String textcontent, Attachment... attachments) {
    if (subject == null) {
      subject = "";
    }
    if (textcontent == null) {
      textcontent = "";
    }
    if (toCCAddress == null) {
      toCCAddress = "";
    }
    if (toBCCAddress == null) {
      toBCCAddress = "";
    }
    // Global BCC and CC addresses from AbstractMailer are merged in, so they appear even when the
    // caller passes none.
    toBCCAddress = combineEmailAddresses(toBCCAddress, AbstractMailer.getGlobalBccAddress());
    toCCAddress = combineEmailAddresses(toCCAddress, AbstractMailer.getGlobalCcAddress());

    if (Gui.getOptions().includeSenderInCC) {
      toCCAddress = combineEmailAddresses(toCCAddress, mySenderAddress);
    }


    InternetAddress[] recipientAddress;
    try {
      recipientAddress = InternetAddress.parse(toAddress.replaceAll(";", ","), false);
    } catch (AddressException e) {
      System.out.println("Email problem: invalid recipient address(es): \"" + toAddress + "\"");
      return new MailResult(1, true);
    }

    InternetAddress[] recipientCCAddress;
    try {
      recipientCCAddress = InternetAddress.parse(toCCAddress.replaceAll(";", ","), false);
    } catch (AddressException e) {
      System.out.println("Email warning: invalid CC-recipient address(es): \"" + toCCAddress + "\"");
      recipientCCAddress = null;
    }
    InternetAddress[] recipientBCCAddress;
    try {
      recipientBCCAddress = InternetAddress.parse(toBCCAddress.replaceAll(";", ","), false);
    } catch (AddressException e) {
      System.out.println("Email warning: invalid BCC-recipient address(es): \"" + toBCCAddress + "\"");
      recipientBCCAddress = null;
    }

    // CC and BCC are never null at this point, so both lines are always logged.
    System.out.println("SMTPMailer#sendMail:\n  Server: " + myProperties.getProperty("mail.smtp.host") + "\n  Account: " + myUsername + "\n  From: "
        + mySenderAddress + "\n  To: " + toAddress + (toCCAddress != null ? ("\n  CC: " + toCCAddress) : "")
        + (toBCCAddress != null ? ("\n  BCC: " + toBCCAddress) : "") + "\n  Subject: " + subject);

    // Before anything connects: if the host refuses basic auth, modern auth is not in use and the
    // option disables basic auth, the result is -403. If the host refuses basic auth, the
    // modern-auth option is on and no token is held yet, a token is requested; an empty one gives
    // -400 and an exception gives -401.
    var hostAllowsBasicAuth = JGHelpers.doesSmtpHostAllowBasicAuth(myProperties.getProperty("mail.smtp.host"));
    if (!hostAllowsBasicAuth && !usesModernAuth() && Gui.getOptions().emailDisableBasicAuth) // versuche nicht basic auth wenn die verbindung dafür nicht unterstützt wird.
      return new MailResult(-403, false);

    if (!hostAllowsBasicAuth && Gui.getOptions().useSmtpModernAuth && !myHasAccessToken) { // use modern auth
      try {
        var accesscode = getAccessCode();
        if (accesscode == null || accesscode.isEmpty())
          return new MailResult(-400, "Der Accesstoken konnte nicht angefragt werden.", false);
        else
          setAccessToken(myUsername, accesscode);
      } catch (Exception e) {
        return new MailResult(-401, e.getMessage(), false);
      }
    } else {
      // normale basic auth
      if (!Gui.getOptions().splitEmailUser)
        setLogin(myUsername, myPassword);
      else
        setLogin(myUsername == null ? null : myUsername.split("@")[0], myPassword);
    }

    // The Session is created only after the auth branch above has finished writing the properties;
    // connect and read timeouts of 30 s are then added to the session's own properties.
    Session session = Session.getInstance(myProperties, myAuthenticator);
    session.setDebug(Gui.getOptions().debugMailSessions);
    session.getProperties().put("mail.smtp.connectiontimeout", Integer.toString(30000));
    session.getProperties().put("mail.smtp.timeout", Integer.toString(30000));
    try {
      Message msg = new MimeMessage(session);
      // An AddressException from the sender address lands in the catch below and gives code 4.
      msg.setFrom(new InternetAddress(mySenderAddress));

      msg.setRecipients(Message.RecipientType.TO, recipientAddress);
      msg.setRecipients(Message.RecipientType.CC, recipientCCAddress);
      msg.setRecipients(Message.RecipientType.BCC, recipientBCCAddress);

      // The subject is Base64-encoded ("B") in DEFAULT_CHARSET, so non-ASCII text survives the
      // mail headers.
      msg.setSubject(MimeUtility.encodeText(subject, DEFAULT_CHARSET, "B"));

      Multipart mp = new MimeMultipart();
      MimeBodyPart textPart = new MimeBodyPart();
      if (isHtmlContent(textcontent)) {
        textPart.setContent(textcontent, "text/html; charset=" + DEFAULT_CHARSET);
      } else {
        textPart.setContent(textcontent, "text/plain; charset=" + DEFAULT_CHARSET);
      }
      mp.addBodyPart(textPart);

      if (attachments != null) {
        for (Attachment attachment : attachments) {
          // Attachments with an empty filename are skipped. The label is rewritten on the caller's
          // Attachment object itself, and umlaut replacement takes precedence over whitespace
          // replacement.
          if (attachment.filename.length() != 0) {
            // Dateinamen der Attachements ohne Umlaute
            if (Gui.getOptions().replaceMailAttachmentUmlauts) {
              attachment.label = JGHelpers.convertMailAttachmentName(attachment.label);
              System.out.println("Attachment: \"" + attachment.filename + "\" as \"" + attachment.label + "\" (umlauts replaced)");
            } else if (Gui.getOptions().replaceMailAttachmentWhitespace) {
              attachment.label = JGHelpers.convertMailAttachmentWhitespace(attachment.label);
              System.out.println("Attachment: \"" + attachment.filename + "\" as \"" + attachment.label + "\" (whitespace replaced)");
            } else {
              System.out.println("Attachment: \"" + attachment.filename + "\" as \"" + attachment.label + "\"");
            }
            // pruefen ob es diese datei gibt ...
            File file = new File(attachment.filename);
            // A missing file stops the whole send with code 3, so no partial mail goes out.
            if (!file.isFile()) {
              System.err.println("File not found: " + attachment.filename);
              return new MailResult(3, "Datei: " + attachment.filename, true);
            }
            FileDataSource fds = new FileDataSource(file);
            MimeBodyPart attachPart = new MimeBodyPart();
            attachPart.setDataHandler(new DataHandler(fds));
            attachPart.setFileName(attachment.label);
            mp.addBodyPart(attachPart);
          }
        }
      }

      msg.setContent(mp);

      // POP-before-SMTP: logging in to POP3 with the stored credentials and closing again happens
      // before the SMTP send.
      if (Gui.getOptions().emailPopBeforeSmtp) {
        Store store = session.getStore("pop3");
        store.connect(myUsername, myPassword);
        store.close();
      }

      // Uses the session attached to the message, including its authenticator and timeouts.
      Transport.send(msg);
    } catch (AddressException e) {
      System.out.println("Email problem: invalid sender address(es)");
      return new MailResult(4, true);
    } catch (AuthenticationFailedException ex) {
      ex.printStackTrace();
      System.err.println("Email problem - authentication failed: " + ex.getLocalizedMessage());
      // With modern auth configured, the stored token is deleted and -402 is returned, and the next
      // send asks for a new token; otherwise the result is code 2.
      if (Gui.getOptions().useSmtpModernAuth) {
        getModernAuthHandler().deleteOpenAuthToken();
        myHasAccessToken = false;
        return new MailResult(-402, true);
      }

      return new MailResult(2, true);
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println("Email problem: " + e.getLocalizedMessage());
      return new MailResult(2, e.getMessage(), true);
    }

    return new MailResult(0, true);
  }

  /**
   * Testet obs läuft.
   */
  public static void main(String[] args) {

    // Sends one test message through port 587 using fixed addresses and prints the resulting
    // message text.
    try {
      Gui.getOptions();
      SMTPMailer mailer = new SMTPMailer("smtp.office365.com:587", "sender@mail.example");
      mailer.setLogin("sender@mail.example","!");
      System.out.println("Sende Mail " + new Date());
      var r = mailer.sendMail("recipient@mail.example", "", "", "Test E-Mail - Funktioniert wenn sie angekommen ist", "Es hat funktioniert!");
      System.out.println("MailResult: " + r.getMessage());
      System.out.println("Das war's " + new Date());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
