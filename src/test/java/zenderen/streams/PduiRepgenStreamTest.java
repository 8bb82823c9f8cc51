/*
 * Runs report jobs through PduiRepgenStream the way run does it: data lines are printed to the
 * stream, stream options are set, then execute starts the job. The tests cover the preview window,
 * a PDF file, direct printing to a cups-pdf queue, mail to a local GreenMail server, one mail per
 * address, and handing the PDF to an Outlook program. Tests that need a display or a PDF queue are
 * skipped by assumptions when none is there. Option fields that a test changes on the shared
 * Gui.getOptions object are put back in a finally block. eventLoops reads Gui's private static set
 * to see whether a job left an event loop running.
 */
package zenderen.streams;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.*;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.print.PrintServiceLookup;
import javax.swing.*;

import com.icegreen.greenmail.util.*;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;

import testsupport.StubProcess;
import zenderen.Gui;
import zenderen.PduiOptions;

/** Die Jobs des Report-Streams, so wie zenderen.Gui repgen ihn treibt. */
class PduiRepgenStreamTest {
  /**
   * Fields are split on semicolons; on the first line the second and third fields are page width
   * and height in points (A4 here), and braces in text fields are filled from the current dataset.
   */
  static final String DESIGN = "1;595;842\n# Kommentar\n10;50;60;12;2;Nr {nr}\n10;50;80;10;9;{name}\n";
  /**
   * Key=value lines make up a dataset and a dataset line closes it, so these three records give
   * three pages.
   */
  static final String DATA = "nr=1\nname=Anna\ndataset\nnr=2\nname=Bernd\ndataset\nnr=3\nname=Clara\n";

  static void run(String data, String... options) throws Exception {
    run(DESIGN.getBytes(StandardCharsets.UTF_8), data, options);
  }

  static void run(byte[] design, String data, String... options) throws Exception {
    PduiRepgenStream s = new PduiRepgenStream(design, new Gui());
    // Data goes in first, line by line with its newline, then the options, and execute comes last.
    for (String line : data.split("\n")) s.print(line + "\n");
    // Each option splits at its first equals sign only, so a value may contain one.
    for (String o : options) s.setOption(o.split("=", 2)[0], o.split("=", 2)[1]);
    s.execute();
  }

  /** Der Text jeder Seite eines PDFs. */
  static List<String> pages(PdfReader pdf) throws Exception {
    List<String> texts = new ArrayList<>();
    // PDF pages count from 1, so the loop runs up to the page count inclusive.
    for (int i = 1; i <= pdf.getNumberOfPages(); i++) texts.add(new PdfTextExtractor(pdf).getTextFromPage(i));
    return texts;
  }

  static Set<?> eventLoops() throws Exception {
    // The set is private and static, so it is read by reflection with no instance.
    var f = Gui.class.getDeclaredField("myEventLoops");
    f.setAccessible(true);
    return (Set<?>) f.get(null);
  }

  @Test
  void previewShowsOnePagePerDatasetAndEndsWhenClosed() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    int loops = eventLoops().size();
    run(DATA);
    // The preview is found among all frames by its title; get throws if none is visible.
    JFrame frame = (JFrame) Arrays.stream(Frame.getFrames())
        .filter(f -> f.isVisible() && f.getTitle().equals("Reportvorschau")).findFirst().get();
    // The scroll pane's view panel holds one component per page, three for DATA.
    assertEquals(3, ((JPanel) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView()).getComponentCount());
    // An open preview keeps one event loop of its own, and closing the window on the event thread
    // must remove it again.
    assertEquals(loops + 1, eventLoops().size());
    SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    assertEquals(loops, eventLoops().size());
  }

  @Test
  void createPdfHoldsEachDatasetAndBadOptionIsIgnored() throws Exception {
    File pdf = File.createTempFile("report", ".pdf");
    int loops = eventLoops().size();
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
    try {
      // PREVIEW=0 keeps the window shut. DIRECTPRINT=x is not a valid value, which is only
      // reported on stderr while the PDF is still written.
      run(DATA, "CREATEPDF=" + pdf, "PREVIEW=0", "DIRECTPRINT=x");
    } finally {
      System.setErr(err);
    }
    assertTrue(log.toString(StandardCharsets.UTF_8).contains("Ungültiger Wert \"x\" für Streamoption \"DIRECTPRINT\""));
    List<String> texts = pages(new PdfReader(pdf.getPath()));
    assertEquals(3, texts.size());
    assertTrue(texts.get(1).contains("Nr 2") && texts.get(1).contains("Bernd"), texts.get(1));
    // Without a preview no event loop is left behind.
    assertEquals(loops, eventLoops().size());
    pdf.delete();
  }

  /** Druckt direkt auf die cups-pdf-Warteschlange PDF und liest das PDF, das sie schreibt. */
  static PdfReader printed(String design, String data) throws Exception {
    Path out = Path.of(System.getProperty("user.home"), "PDF");
    // Files already in the folder are remembered, so only a new PDF counts.
    Set<Path> before = out.toFile().isDirectory() ? Set.copyOf(Files.list(out).toList()) : Set.of();
    run(design.getBytes(StandardCharsets.UTF_8), data, "DIRECTPRINT=1", "USEPRINTER=PDF");
    // Polls up to 300 times at 100 ms, about 30 seconds, for the queue's output.
    for (int i = 0; i < 300; i++, Thread.sleep(100)) {
      Optional<Path> printed = out.toFile().isDirectory()
          ? Files.list(out).filter(p -> !before.contains(p) && p.toString().endsWith(".pdf")).findFirst() : Optional.empty();
      if (printed.isEmpty()) continue;
      try {
        // cups-pdf may still be writing; a partly written file makes PdfReader throw IOException,
        // and the next round tries again. The bytes are read before the file is deleted.
        PdfReader pdf = new PdfReader(Files.readAllBytes(printed.get()));
        Files.delete(printed.get());
        return pdf;
      } catch (IOException stillWriting) {
      }
    }
    // fail returns its generic type, so it can stand as the return value.
    return fail("nothing printed to " + out);
  }

  @Test
  void directPrintReachesThePrinter() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    assumeTrue(Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null)).anyMatch(p -> p.getName().equals("PDF")),
        "no cups-pdf queue PDF");
    List<String> texts = pages(printed(DESIGN, DATA));
    assertEquals(3, texts.size());
    assertTrue(texts.get(2).contains("Clara"), texts.get(2));
    // Ein Etikett 100 x 50 mm, breiter als hoch: jede Seite hat die Größe des Etiketts und alle Zeilen.
    PdfReader label = printed("1;283;142\n10;10;20;12;2;An: {name}\n10;10;120;8;8;Gewicht {kg} kg\n",
        "name=Anna\nkg=4,5\ndataset\nname=Bernd\nkg=1,25\n");
    texts = pages(label);
    assertEquals(2, texts.size());
    // Values such as 1,25 come out as they stand, comma and all.
    assertTrue(texts.get(1).contains("An: Bernd") && texts.get(1).contains("Gewicht 1,25 kg"), texts.get(1));
    // A tolerance of 1 point absorbs rounding of the page size; a page turned to portrait would
    // give 142 and 283 instead.
    assertEquals(283, label.getPageSizeWithRotation(2).getWidth(), 1);
    assertEquals(142, label.getPageSizeWithRotation(2).getHeight(), 1);
  }

  /** Startet GreenMail und setzt die SMTP-Optionen für die Dauer des Jobs. */
  static MimeMessage[] mail(int port, String data, String... options) throws Exception {
    GreenMail greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    greenMail.start();
    PduiOptions o = Gui.getOptions();
    // The previous values are kept so finally can put them back even when the job throws.
    String host = o.emailHost, from = o.emailFromAddress;
    o.emailHost = "127.0.0.1:" + port;
    o.emailFromAddress = "report@example.test";
    try {
      run(data, options);
      // Received messages are read before finally stops the server.
      return greenMail.getReceivedMessages();
    } finally {
      o.emailHost = host;
      o.emailFromAddress = from;
      greenMail.stop();
    }
  }

  /** Absender, Empfänger, der Name des PDF-Anhangs und der Text seiner Seiten. */
  static String describe(MimeMessage m) throws Exception {
    // The second body part is taken as the PDF attachment.
    var part = ((Multipart) m.getContent()).getBodyPart(1);
    // Whitespace runs collapse to one space, so a page text of Nr 1 and Anna on two lines reads
    // [Nr 1 Anna].
    return m.getFrom()[0] + " " + m.getAllRecipients()[0] + " " + part.getFileName() + " " + pages(new PdfReader(part.getInputStream())).toString().replaceAll("\\s+", " ");
  }

  @Test
  void sendMailSendsTheReportPdf() throws Exception {
    MimeMessage[] got = mail(StubProcess.freePort(), DATA, "SENDMAIL=1", "EMAILRECIPIENT=kunde@example.test",
        "EMAILSUBJECT=Ihre Rechnungen", "EMAILTEXT=Anbei", "ATTACHMENTNAME=Rechnungen.pdf");
    assertEquals(1, got.length);
    assertEquals("Ihre Rechnungen", got[0].getSubject());
    assertEquals("report@example.test kunde@example.test Rechnungen.pdf [Nr 1 Anna, Nr 2 Bernd, Nr 3 Clara]", describe(got[0]));
  }

  @Test
  void autoMailsSendEachAddressItsOwnPages() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    int port = StubProcess.freePort();
    // Anna's first dataset sets server, sender and attachment name, Bernd's only a subject, and
    // Anna comes back in the third, so her two datasets must go out in one mail.
    String data = "nr=1\nname=Anna\nautomailaddress=anna@example.test\nautomailattachmentname=Anna.pdf\n"
        + "automailserver=127.0.0.1:" + port + "\nautomailsender=auto@example.test\ndataset\n"
        + "nr=2\nname=Bernd\nautomailaddress=bernd@example.test\nautomailsubject=Ihre Rechnung\ndataset\n"
        + "nr=3\nname=Anna\nautomailaddress=anna@example.test\n";
    // mail points emailHost at the same port as automailserver, so mails without a server of their
    // own also reach this GreenMail.
    MimeMessage[] got = mail(port, data, "AUTOMAILDIRECTMAIL=1", "ATTACHMENTNAME=Rechnung.pdf");
    assertEquals(2, got.length);
    // A TreeSet sorts the descriptions, so the order of sending does not matter.
    Set<String> mails = new TreeSet<>();
    for (MimeMessage m : got) mails.add(describe(m));
    // Bernd's mail, with no sender or attachment name of its own, falls back to the options'
    // sender and to ATTACHMENTNAME.
    assertEquals("[auto@example.test anna@example.test Anna.pdf [Nr 1 Anna, Nr 3 Anna], "
        + "report@example.test bernd@example.test Rechnung.pdf [Nr 2 Bernd]]", mails.toString());
  }

  @Test
  void sendWithOutlookHandsThePdfToTheInteractiveMailer() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    Path dir = Files.createTempDirectory("outlook");
    PduiOptions o = Gui.getOptions();
    boolean ignoreMapi = o.ignoreMapiMailer;
    String program = o.outlookProgram;
    // With the MAPI mailer ignored, the job runs outlookProgram: here a copy of the stub script in
    // its own temp directory, where the test then looks for its output file.
    o.ignoreMapiMailer = true;
    o.outlookProgram = Files.copy(Path.of("stubs/outlook/outlook"), dir.resolve("outlook")).toString();
    try {
      run(DATA, "SENDWITHOUTLOOK=1", "EMAILRECIPIENT=kunde@example.test", "EMAILSUBJECT=Rechnungen", "ATTACHMENTNAME=Rechnungen.pdf");
    } finally {
      o.ignoreMapiMailer = ignoreMapi;
      o.outlookProgram = program;
    }
    Path out = dir.resolve("outlook-stub.txt");
    // Waits up to 100 times 50 ms for the output to end with the closing -- line.
    for (int i = 0; i < 100 && !(Files.exists(out) && Files.readString(out).endsWith("--\n")); i++) Thread.sleep(50);
    // Expects the switches /c ipm.note, /m with recipient and subject, and /a with the attachment
    // path, then a size of at least two digits, so at least 10 bytes.
    assertTrue(Files.readString(out).matches("(?s)/c\nipm.note\n/m\nkunde@example.test&subject=Rechnungen.*\n/a\n.*/Rechnungen.pdf\nsize: [1-9]\\d+\n--\n"),
        Files.readString(out));
  }
}
