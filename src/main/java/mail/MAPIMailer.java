/*
 * Sends mail through Windows Simple MAPI: sendMail checks the attachments, splits the TO, CC and
 * BCC lists, and copies them with the attachment paths into native structure arrays. It points the
 * message at those arrays and calls MAPISendMail, which shows the compose window. The MAPI32
 * library is loaded lazily into one static field shared by all instances, and that load also
 * decides isAvailable. A zero return code becomes MailResult code 0, and any other code becomes
 * code 2.
 */
package mail;

import java.io.File;
import java.lang.ref.Reference;
import java.util.Map;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import midevia.mail.MailResult;

/**
 * Windows Simple MAPI über JNA: MAPISendMail öffnet das Verfassen-Fenster des Standard-Mailprogramms
 * mit Empfängern, Betreff, Text und Anhängen. Verfügbar, wo sich die Bibliothek MAPI32 laden lässt.
 */
public class MAPIMailer extends AbstractMailer {
  /**
   * Lets MAPI show a logon prompt if no session exists yet.
   */
  private static final int MAPI_LOGON_UI = 0x00000001;
  /**
   * Shows the compose dialog instead of sending the mail without any interaction.
   */
  private static final int MAPI_DIALOG = 0x00000008;
  /**
   * Values for ulRecipClass, assigned to the TO, CC and BCC lists in that order.
   */
  private static final int MAPI_TO = 1;
  private static final int MAPI_CC = 2;
  private static final int MAPI_BCC = 3;

  /**
   * Die Funktion aus MAPI32 (ULONG ist 32 Bit, LHANDLE und ULONG_PTR sind zeigerbreit). Nur unter
   * 32-Bit-Windows gilt stdcall; sonst gibt es nur die eine Aufrufkonvention.
   */
  public interface MAPI32 extends Library {
    int MAPISendMail(Pointer lhSession, Pointer ulUIParam, MapiMessage lpMessage, int flFlags, int ulReserved);
  }

  /**
   * JNA lays out the fields in exactly this order, so the order has to match the native struct.
   */
  @Structure.FieldOrder({"ulReserved", "ulRecipClass", "lpszName", "lpszAddress", "ulEIDSize", "lpEntryID"})
  public static class MapiRecipDesc extends Structure {
    public int ulReserved;
    public int ulRecipClass;
    public String lpszName;
    public String lpszAddress;
    public int ulEIDSize;
    public Pointer lpEntryID;
  }

  @Structure.FieldOrder({"ulReserved", "flFlags", "nPosition", "lpszPathName", "lpszFileName", "lpFileType"})
  public static class MapiFileDesc extends Structure {
    public int ulReserved;
    public int flFlags;
    public int nPosition;
    public String lpszPathName;
    public String lpszFileName;
    public Pointer lpFileType;
  }

  @Structure.FieldOrder({"ulReserved", "lpszSubject", "lpszNoteText", "lpszMessageType", "lpszDateReceived",
      "lpszConversationID", "flFlags", "lpOriginator", "nRecipCount", "lpRecips", "nFileCount", "lpFiles"})
  public static class MapiMessage extends Structure {
    public int ulReserved;
    public String lpszSubject;
    public String lpszNoteText;
    public String lpszMessageType;
    public String lpszDateReceived;
    public String lpszConversationID;
    public int flFlags;
    public Pointer lpOriginator;
    public int nRecipCount;
    public Pointer lpRecips;
    public int nFileCount;
    public Pointer lpFiles;
  }

  /**
   * Stays null until a load succeeds; it is read and written only inside the synchronized
   * getLibrary.
   */
  private static MAPI32 theLibrary;

  /** Lädt MAPI32 beim ersten Erfolg; schlägt das Laden fehl, wird es beim nächsten Mal wieder versucht. */
  private static synchronized MAPI32 getLibrary() {
    if (theLibrary == null) {
      try {
        // On 32-bit Windows the library uses stdcall, so that convention is passed; everywhere
        // else the options map is empty.
        theLibrary = Native.load("MAPI32", MAPI32.class, Platform.isWindows() && !Platform.is64Bit()
            ? Map.of(Library.OPTION_CALLING_CONVENTION, StdCallLibrary.STDCALL_CONVENTION) : Map.of());
      } catch (UnsatisfiedLinkError e) {
        // Kein MAPI32 auf diesem Rechner: der Mailer ist nicht verfügbar.
      }
    }
    return theLibrary;
  }

  public MailResult sendMail(String to, String cc, String bcc, String sbj, String content, Attachment... files) {
    MailResult missing = checkAttachments(files);
    if (missing != null) {
      return missing;
    }
    // The global CC and BCC addresses from the options are appended to the given lists before
    // splitting.
    String[][] recipients = {
        split(to), split(combineEmailAddresses(cc, getGlobalCcAddress())), split(combineEmailAddresses(bcc, getGlobalBccAddress()))};
    int[] classes = {MAPI_TO, MAPI_CC, MAPI_BCC};
    // With zero recipients, nRecipCount stays 0 and lpRecips stays null, and the compose window
    // opens without an addressee.
    int recipCount = recipients[0].length + recipients[1].length + recipients[2].length;
    MapiMessage message = new MapiMessage();
    message.lpszSubject = sbj;
    message.lpszNoteText = content;
    MapiRecipDesc[] recips = null;
    MapiFileDesc[] descs = null;
    if (recipCount > 0) {
      // toArray allocates one contiguous native block, so a pointer to the first element covers
      // all entries. Each write copies the Java fields into that block, because JNA does not sync
      // structures reached only through a Pointer.
      recips = (MapiRecipDesc[]) new MapiRecipDesc().toArray(recipCount);
      int inx = 0;
      for (int cls = 0; cls < classes.length; cls++) {
        for (String address : recipients[cls]) {
          recips[inx].ulRecipClass = classes[cls];
          recips[inx].lpszName = address;
          // The SMTP: prefix gives the address type together with the address.
          recips[inx].lpszAddress = "SMTP:" + address;
          recips[inx++].write();
        }
      }
      message.nRecipCount = recipCount;
      message.lpRecips = recips[0].getPointer();
    }
    // Counts only attachments with a file name, the same filter checkAttachments uses, so the
    // counter and the array length agree.
    int fileCount = 0;
    if (files != null) {
      for (Attachment attachment : files) {
        fileCount += attachment.filename.length() != 0 ? 1 : 0;
      }
    }
    if (fileCount > 0) {
      descs = (MapiFileDesc[]) new MapiFileDesc().toArray(fileCount);
      int inx = 0;
      for (Attachment attachment : files) {
        if (attachment.filename.length() != 0) {
          // -1 tells MAPI not to place the attachment at a position in the note text.
          descs[inx].nPosition = -1;
          // Passes an absolute path, so the mail program finds the file whatever its own working
          // directory is.
          descs[inx].lpszPathName = new File(attachment.filename).getAbsolutePath();
          descs[inx].lpszFileName = attachment.label;
          descs[inx++].write();
        }
      }
      message.nFileCount = fileCount;
      message.lpFiles = descs[0].getPointer();
    }
    System.out.println("MAPIMailer: MAPISendMail an \"" + to + "\", Betreff \"" + sbj + "\"");
    // A null session makes MAPI open a temporary session, and the null parent handle leaves the
    // dialog without an owner window.
    int rc = getLibrary().MAPISendMail(null, null, message, MAPI_LOGON_UI | MAPI_DIALOG, 0);
    // Die Felder zeigen in den Speicher der Arrays; der muss bis nach dem Aufruf bestehen.
    Reference.reachabilityFence(recips);
    Reference.reachabilityFence(descs);
    // Any nonzero MAPI code is reported as code 2 with the number in the message.
    if (rc != 0) {
      return new MailResult(2, "MAPISendMail lieferte " + rc, true);
    }
    return new MailResult(0, true);
  }

  private static String[] split(String addresses) {
    return addresses == null || addresses.trim().isEmpty() ? new String[0] : addresses.trim().split("\\s*[;,]\\s*");
  }

  /**
   * Calling this attempts the library load.
   */
  public boolean isAvailable() {
    return getLibrary() != null;
  }

  /**
   * MAPI_DIALOG always shows the compose window to the user.
   */
  public boolean isInteractive() {
    return true;
  }
}
