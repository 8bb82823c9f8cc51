package mail;

import java.io.OutputStream;

import midevia.mail.MailResult;

import zenderen.Gui;

/**
 * Übergibt die Mail als MIME-Nachricht auf der Standardeingabe an das Mail-Kommando aus der
 * Option mailCommand (Konvention von "sendmail -t": die Empfänger stehen in den Kopfzeilen),
 * z.B. "/usr/sbin/sendmail -t" oder "msmtp -t". Das Kommando wird an Leerraum getrennt.
 */
public class CommandlineMailer extends AbstractMailer {
  private final String myCommand;

  public CommandlineMailer() {
    myCommand = Gui.getOptions().mailCommand;
    mySenderAddress = Gui.getOptions().emailFromAddress;
  }

  public MailResult sendMail(String to, String cc, String bcc, String sbj, String content, Attachment... files) {
    return sendMimeMessage(to, cc, bcc, sbj, content, files, msg -> {
      System.out.println("CommandlineMailer: " + myCommand + " (To: " + to + ", Subject: " + sbj + ")");
      Process process = new ProcessBuilder(myCommand.trim().split("\\s+")).inheritIO()
          .redirectInput(ProcessBuilder.Redirect.PIPE).start();
      try (OutputStream in = process.getOutputStream()) {
        msg.writeTo(in);
      }
      int exitCode = process.waitFor();
      return exitCode == 0 ? null : new MailResult(2, "Das Mail-Kommando endete mit " + exitCode, true);
    });
  }

  public boolean isAvailable() {
    return myCommand != null && myCommand.trim().length() > 0;
  }

  public boolean isInteractive() {
    return false;
  }
}
