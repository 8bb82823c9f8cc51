package mail;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import midevia.mail.MailResult;

import zenderen.Gui;

/**
 * Öffnet ein Outlook-Verfassen-Fenster über Outlooks Kommandozeile:
 * {@code outlook /c ipm.note /m "an&cc=..&bcc=..&subject=..&body=.." /a Datei}. Das Programm nennt
 * die Option outlookProgram. Der Benutzer schickt die Mail selbst ab.
 */
public class OfficeMailer extends AbstractMailer {
  private final String myProgram;

  public OfficeMailer() {
    myProgram = Gui.getOptions().outlookProgram;
  }

  public MailResult sendMail(String to, String cc, String bcc, String sbj, String content, Attachment... files) {
    MailResult missing = checkAttachments(files);
    if (missing != null) {
      return missing;
    }
    StringBuilder mailto = new StringBuilder(to == null ? "" : to);
    appendParameter(mailto, "cc", combineEmailAddresses(cc, getGlobalCcAddress()));
    appendParameter(mailto, "bcc", combineEmailAddresses(bcc, getGlobalBccAddress()));
    appendParameter(mailto, "subject", sbj);
    appendParameter(mailto, "body", content);
    List<String> command = new ArrayList<>(List.of(myProgram, "/c", "ipm.note", "/m", mailto.toString()));
    try {
      if (files != null) {
        for (Attachment attachment : files) {
          if (attachment.filename.length() != 0) {
            command.add("/a");
            command.add(labelledFile(attachment));
          }
        }
      }
      System.out.println("OfficeMailer: " + command);
      // Outlook bleibt laufen, wenn es nicht schon lief; daher wird nicht auf das Ende gewartet.
      new ProcessBuilder(command).inheritIO().start();
    } catch (Exception e) {
      e.printStackTrace();
      return new MailResult(2, e.getMessage(), true);
    }
    return new MailResult(0, true);
  }

  private static void appendParameter(StringBuilder mailto, String name, String value) {
    if (value != null && value.length() > 0) {
      mailto.append('&').append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20"));
    }
  }

  /**
   * Outlook zeigt den Dateinamen; weicht das Label davon ab, wird eine Kopie unter dem Label in
   * einem eigenen temporären Ordner angehängt.
   */
  private static String labelledFile(Attachment attachment) throws Exception {
    File file = new File(attachment.filename);
    if (attachment.label == null || attachment.label.isEmpty() || attachment.label.equals(file.getName())) {
      return file.getAbsolutePath();
    }
    Path dir = Files.createTempDirectory("outlook");
    dir.toFile().deleteOnExit();
    Path copy = Files.copy(file.toPath(), dir.resolve(new File(attachment.label).getName()));
    copy.toFile().deleteOnExit();
    return copy.toString();
  }

  public boolean isAvailable() {
    return myProgram != null && myProgram.trim().length() > 0 && new File(myProgram).isFile();
  }

  public boolean isInteractive() {
    return true;
  }
}
