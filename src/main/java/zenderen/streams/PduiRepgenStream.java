/*
 * Turns a stored report form and a data file into a report. The form bytes become a temporary
 * design file, and a report builder merges the stream's data file into it, then previews, prints,
 * writes a PDF or sends e-mail as the options decide. setOption fills fields that execute only
 * reads, so options have to be set before execute runs. The report work runs inside a JGSwingCmd,
 * and a window listener ties the builder's frame to Gui's event-loop registry so that the entry is
 * removed when the frame closes.
 */
package zenderen.streams;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import mail.Mailer;
import mail.MailerFactory;

import midevia.PduiRGBuilder;
import midevia.PduiRGConstants;
import midevia.PduiRGDataImport;
import midevia.PduiRGFileDataImport;
import midevia.area.PduiRGDocument;
import midevia.pdf.PduiRGGraphics;

import zenderen.Gui;
import zenderen.controls.components.JGSwingCmd;

public class PduiRepgenStream extends PduiStream {

  public static final String MATCHCODE_FORM = "MATCHCODE_FORM";

  /**
   * Raw design bytes; execute writes them unchanged to a temporary .rgd file.
   */
  private byte[] myForm;
  /**
   * Overwritten by four different options, so the last of them that is set decides whether the
   * frame is shown.
   */
  private boolean myNoPreview = false;
  private boolean mySendWithOutlook = false;
  private String myPdfFilename;
  private String myEmailRecepient = null;
  /**
   * Only a name that differs from this default is copied into the document's e-mail data during
   * execute.
   */
  private String myAttachementName = PduiRGConstants.DEFAULT_PDFFILENAME;
  private String myEmailSubject = null;
  private String myEmailText;
  private boolean myIsSendEmail;
  private String myPrinter = null;
  private boolean mySendAutoMailsDirect = false;
  private boolean myPrintDirect = false;
  /**
   * Handed to MailerFactory.sendFilesByMail with the other mail fields; setOption never logs its
   * value, only its length.
   */
  private String myModernAuthRefreshtoken = null;

  public PduiRepgenStream(byte[] form, Gui gui) throws IOException {
    super(".rgm", gui);
    super.print("Dokument\n");
    myForm = form;
  }

  @Override
  public void setOption(String option, String value) {
    // Upper-casing makes option names case-insensitive, so the constants are compared in upper
    // case.
    option = option.toUpperCase();

    // A refresh token is logged only as its length, for example "(refresh token, 0 chars)" when
    // the value is null; all other values are printed in quotes.
    System.out.println("PduiRepgenStream#setOption: " + option + " = "
        + (option.equals(PduiRGConstants.FGLKW_EMAIL_MODERN_AUTH_REFRESH_TOKEN)
            ? "(refresh token, " + (value == null ? 0 : value.length()) + " chars)"
            : "\"" + value + "\""));

    // A parse failure, such as "yes" for a numeric flag, or a null printer value, is caught below
    // and logged, and the field keeps its previous value.
    try {

      if (option.equals(PduiRGConstants.FGLKW_PREVIEW))
        myNoPreview = Integer.parseInt(value) == 0;
      else if (option.equals(PduiRGConstants.FGLKW_DIRECTPRINT)) {
        // Direct printing also suppresses the preview. If DIRECTPRINT=1 is followed by PREVIEW=1,
        // myNoPreview ends up false while myPrintDirect stays true, so the report is printed and
        // the frame is still shown.
        myNoPreview = Integer.parseInt(value) != 0;
        myPrintDirect = myNoPreview;
      } else if (option.equals(PduiRGConstants.FGLKW_SEND_WITH_OUTLOOK)) {
        mySendWithOutlook = Integer.parseInt(value) != 0;
        myNoPreview = mySendWithOutlook;
      } else if (option.equals(PduiRGConstants.FGLKW_SEND_MAIL))
        myIsSendEmail = Integer.parseInt(value) != 0;
      else if (option.matches(PduiRGConstants.FGLKW_EMAILRECIPIENT))
        myEmailRecepient = value;
      else if (option.equals(PduiRGConstants.FGLKW_EMAILTEXT))
        myEmailText = value;
      else if (option.matches(PduiRGConstants.FGLKW_ATTACHMENTNAME))
        myAttachementName = value;
      else if (option.equals(PduiRGConstants.FGLKW_EMAILSUBJECT))
        myEmailSubject = value;
      else if (option.equals(PduiRGConstants.FGLKW_USEPRINTER))
        myPrinter = value.equals("") ? null : value;
      else if (option.equals(PduiRGConstants.FGLKW_MAIL_DIRECT)) {
        mySendAutoMailsDirect = Integer.parseInt(value) != 0;
        myNoPreview = mySendAutoMailsDirect;
      } else if (option.equals(PduiRGConstants.FGLKW_CREATE_PDF))
        myPdfFilename = value;
      else if (option.equals(PduiRGConstants.FGLKW_EMAIL_MODERN_AUTH_REFRESH_TOKEN)) {
        myModernAuthRefreshtoken = value;
      } else
        System.err.println("Unknown stream option: \"" + option + "\"");

    } catch (Exception ex) {
      System.err.println("Ungültiger Wert \"" + value
          + "\" für Streamoption \"" + option + "\"");

      ex.printStackTrace();
    }
  }

  /**
   * The document draws onto an off-screen ARGB image the size of the page while the data is
   * merged. For example, a width of 595.3 gives a 595-pixel image. The graphics are disposed
   * before the PDF is written with the unrounded float size.
   */
  private static void writePDF(PduiRGBuilder rgb, String pdfFilename,
      PduiRGDataImport data) throws FileNotFoundException {

    PduiRGDocument pages = rgb.getRGDocument();
    float w = (float) pages.getPageFormat().getWidth();
    float h = (float) pages.getPageFormat().getHeight();

    BufferedImage img = new BufferedImage((int) w, (int) h,
        BufferedImage.TYPE_INT_ARGB);
    pages.setGraphics(new PduiRGGraphics(img.createGraphics()));
    rgb.mergeData(data, true);
    pages.getGraphics().dispose();
    pages.drawPdf(new File(pdfFilename), w, h);
  }

  @Override
  public void execute() {
    // Runs the parent's execute before the data file returned by getFileName() is read.
    super.execute();

    System.out
        .println("PduiRepgenStream#execute: report stream executing (dataFile=\""
            + getFileName() + "\")");

    final PduiRGDataImport dataImport = new PduiRGFileDataImport(getFileName());

    File f = null;
    FileOutputStream fos = null;
    try {
      // If createTempFile fails, f stays null; designFile is then null as well, and the exception
      // from calling getAbsolutePath on it is caught and printed inside the report command.
      f = File.createTempFile("pdui", ".rgd");

      fos = new FileOutputStream(f);
      fos.write(myForm);

    } catch (final IOException ex) {

      new JGSwingCmd() {

        @Override
        public void run() {
          JOptionPane.showMessageDialog(null, ex.getMessage(),
              "Fehler in PduiRepgenStream.execute", JOptionPane.ERROR_MESSAGE);
        }
      }.go();

    } finally {
      // Closing errors are swallowed so that the report run goes ahead after a write problem.
      if (fos != null)
        try {
          fos.close();
        } catch (Exception ex) {
        }
    }

    // f is assigned twice and so cannot be captured by the anonymous class; this final copy can.
    final File designFile = f;
    new JGSwingCmd() {

      @Override
      public void run() {
        try {

          PduiRGBuilder repgen = new PduiRGBuilder(true, 0);

          
          // Without a display no frame listener is attached and no event loop is registered.
          if(!GraphicsEnvironment.isHeadless()) {
          	WindowAdapter adapter = new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                  Gui.removeEventLoop(this);              
                }

                // Both closing and closed remove the entry, so it disappears whether the user
                // closes the frame or the code disposes it below.
                public void windowClosing(WindowEvent e) {
                  Gui.removeEventLoop(this);              
                }
              };
              
              Gui.addEventLoop(adapter);
              repgen.getFrame().addWindowListener(adapter);
              repgen.getFrame().setDefaultCloseOperation(
                  JFrame.DISPOSE_ON_CLOSE);
          }
            
          // Visibility is adjusted only when getEmailFromMerge returns false; otherwise the frame
          // is left as it is.
          if (!repgen.getEmailFromMerge(dataImport, false)) {
            if(!GraphicsEnvironment.isHeadless()) {
	            if (myNoPreview) {
	              // Minimize the creating RGBuilder frame.
	              repgen.getFrame().setState(JFrame.ICONIFIED);
	            } else {
	              // Show the creating RGBuilder frame.
	              repgen.getFrame().setVisible(true);
	            }
	        }
          }

          if (myPrinter != null) {
            repgen.setDefaultPrinter(myPrinter, false);
          }

          // Sending mail needs a PDF attachment, so a temporary PDF is created that is deleted
          // when the JVM exits, and its path routes the next step into writePDF.
          if (myIsSendEmail && myPdfFilename == null) {
            File f = File.createTempFile("pdui", ".pdf");
            f.deleteOnExit();
            myPdfFilename = f.getAbsolutePath();
          }

          // A PDF is written with or without a display; without a PDF name, the design is merged
          // into the builder only when a display exists, and a headless run does neither.
          if (myPdfFilename != null) {
            repgen.loadFileByName(designFile.getAbsolutePath());
            writePDF(repgen, myPdfFilename, dataImport);
          } else if (!GraphicsEnvironment.isHeadless()){
            repgen.loadDesignAndMerge(designFile.getAbsolutePath(), dataImport);
          }

          System.out.println("PduiRepgenStream#execute: email decision -> "
              + "sendWithOutlook=" + mySendWithOutlook + ", "
              + "sendFilesByMail=" + myIsSendEmail + ", "
              + "sendAutoMailsDirect=" + mySendAutoMailsDirect + "; "
              + "recipient=\"" + myEmailRecepient + "\", "
              + "subject=\"" + myEmailSubject + "\", "
              + "attachment=\"" + myAttachementName + "\", "
              + "pdfFile=\"" + myPdfFilename + "\", "
              + "bodyLength=" + (myEmailText == null ? 0 : myEmailText.length()) + ", "
              + "hasRefreshToken=" + (myModernAuthRefreshtoken != null && !myModernAuthRefreshtoken.isEmpty()));

          if (!mySendWithOutlook && !myIsSendEmail && !mySendAutoMailsDirect) {
            System.out.println("PduiRepgenStream#execute: no e-mail flag set by the backend - no mail will be sent");
          }

          // These flags are checked separately, so Outlook sending, direct mail and automatic
          // mails can all happen in one run.
          if (mySendWithOutlook) {
            repgen.sendEmail(myEmailRecepient, myAttachementName,
                myEmailSubject);
          }

          if (myIsSendEmail) {

            MailerFactory.sendFilesByMail(myEmailRecepient, myEmailSubject,
                myEmailText, myModernAuthRefreshtoken,
                new Mailer.Attachment(myPdfFilename, myAttachementName));
          }

          // Set after the two sends above, which use myAttachementName directly, and before
          // sendAutoMails and print run.
          if (!PduiRGConstants.DEFAULT_PDFFILENAME.equals(myAttachementName))
            repgen.getRGDocument()
                .setEmailData(PduiRGConstants.EMAIL_PDFFILENAME, myAttachementName);

          if (mySendAutoMailsDirect) {
            repgen.sendAutoMails(false);
          }

          if (myPrintDirect) {
            repgen.print(true);
          }

          // Dispatching WINDOW_CLOSED after dispose makes the adapter's windowClosed run, which
          // removes the event-loop entry added when the frame was created.
          if (myNoPreview && repgen.getFrame() != null) {
            repgen.getFrame().dispose();
            repgen.getFrame().dispatchEvent(new WindowEvent(repgen.getFrame(), 
            		WindowEvent.WINDOW_CLOSED));
          }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }.go();

    // f is still null when the temporary design file could not be created, hence the check.
    if (f != null)
      f.delete();
  }
}
