/*
 * Tests the mailers against a GreenMail server with SMTP and POP3 on free loopback ports, a stub
 * MAPI library loaded via JNA, and a script named in outlookProgram. Each test sets fields on the
 * shared options instance from Gui.getOptions(), which MailerFactory and the mailers read. Before
 * each test that instance is reset to the field defaults and pointed at GreenMail, and after each
 * test it is restored from the copy taken when the test instance was built, so settings do not
 * leak between tests or into other classes.
 */
package mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.*;
import java.nio.file.*;
import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.*;
import org.junit.jupiter.api.*;
import com.icegreen.greenmail.util.*;
import jghelpers.JGHelpers;
import testsupport.StubProcess;
import zenderen.*;

class MailerTest {
  static GreenMail gm;
  static int smtp;
  @org.junit.jupiter.api.io.TempDir
  static Path dir;
  /**
   * JUnit builds a new instance for each test, so this snapshot is taken before every test and
   * holds the values that restore() puts back.
   */
  PduiOptions saved = copy(Gui.getOptions(), new PduiOptions());
  PduiOptions o = Gui.getOptions();

  @BeforeAll
  static void start() throws Exception {
    smtp = StubProcess.freePort();
    // The test user "me" with password "pw" is the account the SMTP login and POP-before-SMTP must
    // use.
    gm = new GreenMail(new ServerSetup[] {new ServerSetup(smtp, "127.0.0.1", "smtp"), new ServerSetup(StubProcess.freePort(), "127.0.0.1", "pop3")});
    gm.start();
    gm.setUser("me@mail.example", "me", "pw");
    // The attachment holds the 4 bytes "%PDF", which is why the outlook record later expects
    // "size: 4".
    Files.writeString(dir.resolve("a.pdf"), "%PDF");
    Files.createDirectories(Path.of("target/stubs"));
    // Builds the stub MAPI library and requires a zero exit code; JNA then finds it through
    // jna.library.path.
    assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", "target/stubs/libMAPI32.so", "stubs/mapi/mapi32.c").inheritIO().start().waitFor());
    System.setProperty("jna.library.path", Path.of("target/stubs").toAbsolutePath().toString());
  }

  @AfterAll
  static void stop() {
    gm.stop();
  }

  @BeforeEach
  void smtpSettings() throws Exception {
    gm.purgeEmailFromAllMailboxes();
    // Copying a fresh instance over the shared one resets every public field to its default before
    // the GreenMail settings are applied.
    copy(new PduiOptions(), o);
    o.emailHost = "127.0.0.1:" + smtp;
    o.emailFromAddress = "me@mail.example";
    o.emailUser = "me";
    o.emailPassword = "pw";
  }

  @AfterEach
  void restore() throws Exception {
    copy(saved, o);
  }

  /**
   * Copies every public field by reflection; both objects must be PduiOptions, and the copy is
   * shallow.
   */
  static PduiOptions copy(PduiOptions from, PduiOptions to) {
    try {
      for (Field f : PduiOptions.class.getFields()) {
        f.set(to, f.get(from));
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return to;
  }

  static String file(String name) {
    return dir.resolve(name).toString();
  }

  /**
   * Returns the first part's content type without parameters, followed by the decoded file names
   * of the other parts, separated by spaces.
   */
  static String names(MimeMessage m) throws Exception {
    MimeMultipart mp = (MimeMultipart) m.getContent();
    String s = mp.getBodyPart(0).getContentType().split(";")[0];
    for (int i = 1; i < mp.getCount(); i++) {
      s += " " + MimeUtility.decodeText(mp.getBodyPart(i).getFileName());
    }
    return s;
  }

  @Test
  void sendFilesByMailOverSmtp() throws Exception {
    o.emailGlobalCcAddress = "gcc@mail.example";
    o.emailGlobalBccAddress = "gbcc@mail.example";
    o.includeSenderInCC = true;
    o.replaceMailAttachmentUmlauts = true;
    o.replaceMailAttachmentWhitespace = true;
    assertTrue(MailerFactory.sendFilesByMail("a@mail.example; b@mail.example", "Grüße", "<html><b>Hi</b></html>",
        new Mailer.Attachment(file("a.pdf"), "Übersicht für Jörg.pdf"), new Mailer.Attachment(file("a.pdf") + "::ATTACHEMENTNAME::R 1.pdf")));
    MimeMessage[] got = gm.getReceivedMessages();
    // There are two TO addresses, the global CC, the sender (because includeSenderInCC is set) and
    // the global BCC, so GreenMail keeps 5 copies.
    assertEquals(5, got.length);
    assertEquals("Grüße", got[0].getSubject());
    assertEquals(2, got[0].getRecipients(RecipientType.TO).length);
    assertEquals("gcc@mail.example, me@mail.example", got[0].getHeader("Cc", ", "));
    // The BCC address receives the mail, but no Bcc header is sent.
    assertNull(got[0].getHeader("Bcc"));
    // With umlaut replacement on, Ü becomes Ue and so on, while spaces stay as they are.
    assertEquals("text/html Uebersicht fuer Joerg.pdf R 1.pdf", names(got[0]));

    o.emailPassword = "wrong";
    // A rejected SMTP login makes sendFilesByMail return false.
    assertFalse(MailerFactory.sendFilesByMail("a@mail.example", "s", "t"));
    o.emailPassword = "pw";

    gm.purgeEmailFromAllMailboxes();
    o.replaceMailAttachmentUmlauts = false;
    o.emailPopBeforeSmtp = true;
    o.emailHost = "127.0.0.1";
    SMTPMailer mailer = (SMTPMailer) MailerFactory.getMailer(false);
    // The host no longer carries a port, so the SMTP and POP3 ports are set directly in the
    // mailer's properties.
    mailer.myProperties.setProperty("mail.smtp.port", "" + smtp);
    mailer.myProperties.setProperty("mail.pop3.port", "" + gm.getPop3().getPort());
    assertEquals(0, mailer.sendMail("a@mail.example", "s", "Text", new Mailer.Attachment(file("a.pdf"), "R 1.pdf")).getResultCode());
    // With umlaut replacement off, whitespace replacement turns "R 1.pdf" into "R_1.pdf".
    assertEquals("text/plain R_1.pdf", names(gm.getReceivedMessages()[0]));
    mailer.myProperties.setProperty("mail.pop3.port", "" + StubProcess.freePort());
    // A POP3 port with no listener makes the send fail with code 2.
    assertEquals(2, mailer.sendMail("a@mail.example", "s", "t").getResultCode());
  }

  @Test
  void errorCodes() {
    Mailer smtpMailer = MailerFactory.getMailer(false);
    // Code 3 means a missing attachment file and code 1 a malformed address, and neither delivers
    // anything.
    assertEquals(3, smtpMailer.sendMail("a@mail.example", "s", "t", new Mailer.Attachment(file("none.pdf"))).getResultCode());
    assertEquals(1, smtpMailer.sendMail("<a@mail.example", "s", "t").getResultCode());
    assertFalse(MailerFactory.sendFilesByMail("<a@mail.example", "s", "t"));
    assertEquals(0, gm.getReceivedMessages().length);
  }

  @Test
  void sendsWithoutLoginWhenTheUserIsSplitOrForced() {
    // The chained assignments set both credentials to null and both flags to true.
    o.emailUser = o.emailPassword = null;
    o.splitEmailUser = o.forceSetSmtpUser = true;
    assertTrue(MailerFactory.sendFilesByMail("a@mail.example", "s", "t"));
    assertEquals(1, gm.getReceivedMessages().length);
  }

  @Test
  void smtpMailerMainPrintsResult() {
    // With basic authentication disabled, SMTPMailer.main prints the refusal text as its
    // MailResult.
    o.emailDisableBasicAuth = true;
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      SMTPMailer.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    assertTrue(buf.toString().contains("MailResult: Der Server erlaubt keine Basic-Auth-Anmeldung."), buf.toString());
  }

  @Test
  void factoryChoosesAndStandInsSend() throws Exception {
    Path tobit = Files.createDirectories(dir.resolve("tobit"));
    Path rc = dir.resolve("msmtprc");
    Files.writeString(rc, "account default\nhost 127.0.0.1\nport " + smtp + "\nfrom me@mail.example\nauth off\ntls off\n");
    o.tobitMailFolder = tobit.toString();
    o.mailCommand = "msmtp -C " + rc + " -t";
    o.outlookProgram = "stubs/outlook/outlook";
    Mailer.Attachment att = new Mailer.Attachment(file("a.pdf"), "Rechnung.pdf");

    // Although mailCommand and outlookProgram are also set, a configured tobitMailFolder makes
    // getMailer() return TobitMailer.
    assertTrue(MailerFactory.getMailer() instanceof TobitMailer);
    o.tobitMailAddressOverride = "test@mail.example";
    assertEquals(0, MailerFactory.getMailer(false).sendMail("a@mail.example", "cc@mail.example", "", "s", "t", att).getResultCode());
    String eml = Files.readString(Files.list(tobit).findFirst().get());
    // The override address replaces TO, the CC address is dropped, and the attachment name appears
    // in the written file.
    assertTrue(eml.contains("To: test@mail.example") && !eml.contains("cc@") && eml.contains("Rechnung.pdf"), eml);

    o.tobitDebugFolder = tobit.toString();
    assertTrue(MailerFactory.getMailer(false) instanceof TobitMailer);
    // getMailer still returns TobitMailer here, while getRealMailer returns the mailer behind it,
    // which runs mailCommand against GreenMail via the written rc file.
    Mailer cmd = MailerFactory.getRealMailer(false);
    assertEquals(0, cmd.sendMail("a@mail.example", "s", "t", att).getResultCode());
    assertEquals("text/plain Rechnung.pdf", names(gm.getReceivedMessages()[0]));
    o.mailCommand = "false";
    // The command "false" exits nonzero, which gives result code 2.
    assertEquals(2, MailerFactory.getRealMailer(false).sendMail("a@mail.example", "s", "t").getResultCode());

    Path rec = Path.of("target/stubs/mapi-stub.txt");
    // The stub library writes its record to this file, which is deleted first so the check sees
    // only this send.
    Files.deleteIfExists(rec);
    assertTrue(MailerFactory.getMailer(true) instanceof MAPIMailer);
    Mailer mapi = MailerFactory.getRealMailer(true);
    assertEquals(0, mapi.sendMail("a@mail.example", "b@mail.example", "", "Betreff", "Text", att).getResultCode());
    assertEquals("flags: 9\nsubject: Betreff\ntext: Text\nto: a@mail.example <SMTP:a@mail.example>\ncc: b@mail.example <SMTP:b@mail.example>\nfile: "
        + file("a.pdf") + " as Rechnung.pdf\n", Files.readString(rec));

    // With ignoreMapiMailer set, getMailer(true) uses outlookProgram; the script is copied into
    // the temp dir, where its record file is then read.
    o.ignoreMapiMailer = true;
    o.outlookProgram = Files.copy(Path.of("stubs/outlook/outlook"), dir.resolve("outlook")).toString();
    assertEquals(0, MailerFactory.getMailer(true).sendMail("a@mail.example", "Grüße", "x y", att).getResultCode());
    Path out = dir.resolve("outlook-stub.txt");
    // The program runs without being waited for, so the test polls up to 100 times at 50 ms (5 s)
    // until the record ends with "--\n".
    for (int i = 0; i < 100 && !(Files.exists(out) && Files.readString(out).endsWith("--\n")); i++) {
      Thread.sleep(50);
    }
    // Subject and body are URL-encoded as UTF-8, with a space as %20.
    assertTrue(Files.readString(out).matches("(?s)/c\nipm.note\n/m\na@mail.example&subject=Gr%C3%BC%C3%9Fe&body=x%20y\n/a\n.*/Rechnung.pdf\nsize: 4\n--\n"),
        Files.readString(out));
  }

  @Test
  void rules() {
    // Parts are trimmed, blank or null parts are dropped, and the rest are joined with ';'.
    assertEquals("a@x;b@x", AbstractMailer.combineEmailAddresses("a@x", " b@x "));
    assertEquals("b@x", AbstractMailer.combineEmailAddresses(" ", "b@x"));
    assertEquals("", AbstractMailer.combineEmailAddresses(null, ""));
    assertEquals("AeOeUeaeoeuess x.pdf", JGHelpers.convertMailAttachmentName("ÄÖÜäöüß x.pdf"));
    assertEquals("a_b_c.pdf", JGHelpers.convertMailAttachmentWhitespace("a b\tc.pdf"));
    // The host check trims the name and ignores letter case.
    assertFalse(JGHelpers.doesSmtpHostAllowBasicAuth("smtp.office365.com"));
    assertFalse(JGHelpers.doesSmtpHostAllowBasicAuth("SMTP-mail.Outlook.com "));
    assertTrue(JGHelpers.doesSmtpHostAllowBasicAuth("127.0.0.1"));
  }
}
