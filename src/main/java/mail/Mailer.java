package mail;

import java.io.File;

import midevia.PduiRGConstants;
import midevia.mail.MailResult;

/**
 * Interface und Hilfsklasse für den Mailversand.
 * Es gibt verschiedene Implementationen (TobitMailer, MAPIMailer, CommandlineMailer, OfficeMailer, SMTPMailer), hier ist nur das Interface zu finden.
 */
public interface Mailer {
  MailResult sendMail(String toAddress, String toCCAddress, String toBCCAddress, String sbj, String content, Attachment... files);

  /**
   * Sendet eine Mail mit den angegebenen Anhängen.
   */
  MailResult sendMail(String to, String subject, String textcontent, Attachment... attachments);

  /**
   * Liefert true wenn der konkrete Mailer den Mailversand unterstützt.
   */
  boolean isAvailable();

  /**
   * Liefert wahr wenn bei diesem Mailer der Benutzer Änderungen am Mailtext vornehmen kann.
   */
  boolean isInteractive();

  /**
   * Liefert wahr wenn der Mailer wirklich eine Mail verschickt.
   */
  boolean isRealMailer();

  /**
   * Falls der Mailer harte Grenzen für den Text hat, sagt er das mit dieser Methode.
   */
  boolean isHatingBorders();

  /**
   * Liefert den Datentyp den der Mailer für replacements braucht.
   */
  PduiRGConstants.DataType getAttachmentDataType();

  /**
   * Optional kann der Absender nachträglich mit dieser Methode gesetzt werden.
   */
  void setSenderAddress(String adresse);

  /**
   * Beinhaltet Name oder letzten Ausgabedatei sowie einen Labeltext
   */
  class Attachment {
    /**
     * Die zu verschickende Datei oder der Suchstring
     */
    public String filename;
    /**
     * Der im Mail widergegebene Dateiname (also was der Empfänger zu sehen bekommt)
     */
    public String label;

    public Attachment(String filename, String label) {
      this.filename = filename;
      this.label = label;

      // The marker in the filename overrides any given label:
      // "a.pdf::ATTACHEMENTNAME::Rechnung.pdf" gives filename "a.pdf" and label "Rechnung.pdf".
      // filename must not be null.
      final String NAME_PREFIX = "::ATTACHEMENTNAME::";
      int pos = filename.indexOf(NAME_PREFIX);
      if (pos >= 0) {
        // Direkt angegebener Dateiname
        this.label = filename.substring(pos + NAME_PREFIX.length());
        this.filename = filename.substring(0, pos);
      }
    }

    public Attachment(String filename) {
      // The label is derived from the whole string, marker included, but the other constructor
      // replaces it when the marker is present.
      this(filename, attachmentNameFromFile(new File(filename)));
    }

    public static Attachment[] fromStringArray(String[] filenames) {
      Attachment result[] = new Attachment[filenames.length];
      for (int inx = 0; inx < filenames.length; inx++) {
        result[inx] = new Attachment(filenames[inx]);
      }
      return result;
    }

    public static Attachment[] fromStringArrays(String filenames[], String labels[]) {
      Attachment[] attachments = new Attachment[filenames.length];
      for (int inx = 0; inx < filenames.length; inx++) {
        String filename = filenames[inx];
        // labels may be shorter than filenames. A missing, null or empty label falls back to the
        // derived name, and the marker still overrides it.
        String label = (inx < labels.length) ? labels[inx] : null;
        if (label == null || label.isEmpty()) {
          label = attachmentNameFromFile(new File(filename));

        }
        attachments[inx] = new Attachment(filename, label);
      }
      return attachments;
    }

    /**
     * Generiert einen Attachementnamen aus einem Dateinamen, dabei werden alle Punkte vor der letzten Extension durch Unterstriche ersetzt.
     * Aus "Beleg.17102009.pdf" wird z.B. "Beleg_17102009.pdf".
     *
     * @param aFile Datei, aus deren Namen der Attachementname gebildet wird
     */
    public static String attachmentNameFromFile(File aFile) {
      String filename = aFile.getName();
      int lastDot = filename.lastIndexOf('.');
      // lastDot > 0 leaves names whose only dot is the first character, like ".profile",
      // unchanged. Only the file name part is used; directories are dropped.
      if (lastDot > 0) {
        String result = filename.substring(0, lastDot);
        result = result.replace('.', '_');
        String extension = "";
        // result has length lastDot, so this checks for text after the last dot. "Beleg." stays
        // "Beleg.".
        if (filename.length() > result.length() + 1) {
          extension = filename.substring(lastDot + 1);
        }
        result += "." + extension;
        return result;
      } else {
        return filename;
      }
    }
  }

}
