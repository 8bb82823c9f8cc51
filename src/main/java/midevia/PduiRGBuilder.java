package midevia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import mail.Mailer;
import mail.MailerFactory;
import mail.SMTPMailer;

import midevia.area.PduiRGDocument;
import midevia.area.PduiRGPage;
import midevia.mail.MailData;
import midevia.pdf.PduiRGGraphics;

/**
 * Der Reportgenerator: lädt einen Entwurf, mischt die Daten hinein und gibt die Seiten in der
 * Vorschau, auf dem Drucker, als PDF oder per Mail aus.
 */
public class PduiRGBuilder {
	private final PduiRGDocument myDocument = new PduiRGDocument();
	private final List<MailData> myMails = new ArrayList<MailData>();
	private final JFrame myFrame;
	private final JPanel myPagePanel;
	private final int myPageGap;
	private PrintService myPrintService;

	/**
	 * @param withFrame true: eine Vorschau (JFrame) entsteht, sofern es eine Anzeige gibt
	 * @param pageGap   Abstand in Pixeln um jede Seite der Vorschau
	 */
	public PduiRGBuilder(boolean withFrame, int pageGap) {
		myPageGap = pageGap;
		if (withFrame && !GraphicsEnvironment.isHeadless()) {
			myPagePanel = new JPanel(new GridLayout(0, 1));
			myFrame = new JFrame("Reportvorschau");
			myFrame.getContentPane().add(new JScrollPane(myPagePanel));
			myFrame.setSize(700, 900);
		} else {
			myPagePanel = null;
			myFrame = null;
		}
	}

	/** Die Vorschau, oder null ohne Anzeige. */
	public JFrame getFrame() {
		return myFrame;
	}

	public PduiRGDocument getRGDocument() {
		return myDocument;
	}

	public void loadFileByName(String path) throws IOException {
		myDocument.loadDesign(Files.readString(Path.of(path), StandardCharsets.UTF_8));
	}

	public void loadDesignAndMerge(String path, PduiRGDataImport data) throws IOException {
		loadFileByName(path);
		mergeData(data, true);
	}

	/**
	 * Macht aus jedem Datensatz eine Seite und zeichnet sie, falls gesetzt, auf die Zeichenfläche des
	 * Dokuments und in die Vorschau.
	 *
	 * @param replace true: die bisherigen Seiten entfallen
	 */
	public void mergeData(PduiRGDataImport data, boolean replace) {
		if (replace) myDocument.getPages().clear();
		for (PduiRGPage page : readPages(data)) {
			myDocument.getPages().add(page);
			if (myDocument.getGraphics() != null) myDocument.drawPage(myDocument.getGraphics(), page);
		}
		if (myPagePanel != null) {
			myPagePanel.removeAll();
			for (PduiRGPage page : myDocument.getPages()) myPagePanel.add(new PageView(page));
			myPagePanel.revalidate();
			myPagePanel.repaint();
		}
	}

	/** Eine Seite in der Vorschau. */
	private class PageView extends JComponent {
		private final PduiRGPage myPage;

		PageView(PduiRGPage page) {
			myPage = page;
			setBorder(new EmptyBorder(myPageGap, myPageGap, myPageGap, myPageGap));
			PageFormat pf = myDocument.getPageFormat();
			setPreferredSize(new Dimension((int) pf.getWidth() + 2 * myPageGap, (int) pf.getHeight() + 2 * myPageGap));
		}

		@Override
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g.create();
			PageFormat pf = myDocument.getPageFormat();
			g2.translate(myPageGap, myPageGap);
			g2.setColor(Color.WHITE);
			g2.fillRect(0, 0, (int) pf.getWidth(), (int) pf.getHeight());
			g2.setColor(Color.GRAY);
			g2.drawRect(0, 0, (int) pf.getWidth() - 1, (int) pf.getHeight() - 1);
			myDocument.drawPage(new PduiRGGraphics(g2), myPage);
			g2.dispose();
		}
	}

	/**
	 * Liest die Datensätze als Seiten. Die Automail-Schlüsselwörter füllen die Maildaten der Seite
	 * statt ihrer Felder.
	 */
	static List<PduiRGPage> readPages(PduiRGDataImport data) {
		List<PduiRGPage> pages = new ArrayList<PduiRGPage>();
		List<Map<String, String>> datasets;
		try {
			datasets = data.getDatasets();
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		for (Map<String, String> dataset : datasets) {
			PduiRGPage page = new PduiRGPage();
			MailData mail = new MailData();
			boolean isMail = false;
			for (Map.Entry<String, String> e : dataset.entrySet()) {
				String value = e.getValue();
				switch (e.getKey()) {
				case PduiRGConstants.FGLKW_MAIL_ADDRESS: mail.address = value; break;
				case PduiRGConstants.FGLKW_MAIL_ADDRESS_CC: mail.address_cc = value; break;
				case PduiRGConstants.FGLKW_MAIL_ADDRESS_BCC: mail.address_bcc = value; break;
				case PduiRGConstants.FGLKW_MAIL_SUBJECT: mail.subject = value; break;
				case PduiRGConstants.FGLKW_MAIL_BODY: mail.body = value; break;
				case PduiRGConstants.FGLKW_MAIL_ATTACHMENT_NAME: mail.filename = value; break;
				case PduiRGConstants.FGLKW_MAIL_ADDITIONAL_ATTACHMENTS:
					mail.additionalAttachments = Mailer.Attachment.fromStringArray(value.split(";"));
					break;
				case PduiRGConstants.FGLKW_MAIL_GROUP: mail.group = value; break;
				case PduiRGConstants.FGLKW_MAIL_USER: mail.user = value; break;
				case PduiRGConstants.FGLKW_MAIL_PASSWORD: mail.password = value; break;
				case PduiRGConstants.FGLKW_MAIL_SERVER: mail.server = value; break;
				case PduiRGConstants.FGLKW_MAIL_SENDER: mail.sender = value; break;
				case PduiRGConstants.FGLKW_MAIL_NO_PDF: mail.noPdfAttachment = value.trim().equals("1") || value.trim().equalsIgnoreCase("true"); break;
				case PduiRGConstants.FGLKW_MAIL_MODERN_AUTH_TOKEN: mail.modernAuthToken = value; break;
				default:
					page.getValues().put(e.getKey(), value);
					continue;
				}
				isMail = true;
			}
			if (isMail) {
				mail.pages.add(page);
				page.setMailData(mail);
			}
			pages.add(page);
		}
		return pages;
	}

	/**
	 * Sammelt die Maildaten der Datensätze; Datensätze mit gleichem MailData.getMapKey werden eine
	 * Mail mit allen ihren Seiten. Datensätze ohne Adresse gehen in keine Mail.
	 *
	 * @param append false: zuvor gesammelte Mails entfallen
	 * @return true, wenn die Daten Automails enthalten
	 */
	public boolean getEmailFromMerge(PduiRGDataImport data, boolean append) {
		Map<String, MailData> mails = new LinkedHashMap<String, MailData>();
		if (!append) myMails.clear();
		for (MailData mail : myMails) mails.put(mail.getMapKey(), mail);
		for (PduiRGPage page : readPages(data)) {
			MailData mail = page.getMailData();
			if (mail == null || mail.address == null || mail.address.isBlank()) continue;
			MailData first = mails.putIfAbsent(mail.getMapKey(), mail);
			if (first != null) first.addPages(mail);
		}
		myMails.clear();
		myMails.addAll(mails.values());
		return !myMails.isEmpty();
	}

	public List<MailData> getMails() {
		return myMails;
	}

	/**
	 * Wählt den Druckdienst mit diesem Namen.
	 *
	 * @param mustExist true: ein unbekannter Name wirft eine IllegalArgumentException, sonst bleibt
	 *                  der Standarddrucker
	 */
	public void setDefaultPrinter(String name, boolean mustExist) {
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (service.getName().equalsIgnoreCase(name)) {
				myPrintService = service;
				return;
			}
		}
		if (mustExist) throw new IllegalArgumentException("Drucker \"" + name + "\" nicht gefunden");
		System.err.println("PduiRGBuilder#setDefaultPrinter: Drucker \"" + name + "\" nicht gefunden, es bleibt der Standarddrucker");
	}

	/**
	 * Druckt die Seiten mit Papierformat und bedruckbarem Bereich des Entwurfs.
	 *
	 * Ein Druckfehler wird gemeldet, nicht geworfen.
	 *
	 * @param direct true: ohne Druckdialog
	 */
	public void print(boolean direct) {
		try {
			printPages(direct);
		} catch (PrinterException ex) {
			System.err.println("PduiRGBuilder#print: Fehler beim Drucken: " + ex);
		}
	}

	private void printPages(boolean direct) throws PrinterException {
		final List<PduiRGPage> pages = myDocument.getPages();
		PrinterJob job = PrinterJob.getPrinterJob();
		if (myPrintService != null) job.setPrintService(myPrintService);
		job.setJobName("Report");

		// Ein Medium steht immer hochkant (x <= y); eine Seite im Querformat wird darauf gedreht gedruckt.
		PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
		PageFormat pf = myDocument.getPageFormat();
		Paper paper = pf.getPaper();
		if (paper.getWidth() > paper.getHeight()) {
			Paper upright = new Paper();
			upright.setSize(paper.getHeight(), paper.getWidth());
			upright.setImageableArea(paper.getImageableY(), paper.getWidth() - paper.getImageableX() - paper.getImageableWidth(),
					paper.getImageableHeight(), paper.getImageableWidth());
			pf = new PageFormat();
			pf.setOrientation(PageFormat.LANDSCAPE);
			pf.setPaper(upright);
			attributes.add(OrientationRequested.LANDSCAPE);
		}
		job.setPrintable(new Printable() {
			public int print(Graphics g, PageFormat pf, int index) {
				if (index >= pages.size()) return NO_SUCH_PAGE;
				myDocument.drawPage(new PduiRGGraphics((Graphics2D) g), pages.get(index));
				return PAGE_EXISTS;
			}
		}, pf);

		MediaSizeName size = new PaperMediaAttributes(paper).getMediaSizeName();
		if (size != null) attributes.add(size);
		MediaPrintableArea area = new PaperMediaAttributes(pf.getPaper()).getPrintableArea();
		if (area != null) attributes.add(area);

		if (!direct && !job.printDialog(attributes)) return;
		job.print(attributes);
	}

	/** Schreibt Seiten als PDF unter dem Namen name in ein eigenes temporäres Verzeichnis. */
	private File writeTempPdf(String name, List<PduiRGPage> pages) throws IOException {
		File dir = Files.createTempDirectory("pdui").toFile();
		dir.deleteOnExit();
		File pdf = new File(dir, name);
		pdf.deleteOnExit();
		PageFormat pf = myDocument.getPageFormat();
		myDocument.drawPdf(pdf, (float) pf.getWidth(), (float) pf.getHeight(), pages);
		return pdf;
	}

	/**
	 * Übergibt das Dokument als PDF unter attachmentName dem interaktiven Mailer.
	 */
	public void sendEmail(String recipient, String attachmentName, String subject) throws IOException {
		Mailer mailer = MailerFactory.getMailer(true);
		if (mailer == null) {
			System.err.println("PduiRGBuilder#sendEmail: Kein interaktiver Mailer gefunden.");
			return;
		}
		String name = attachmentName == null ? PduiRGConstants.DEFAULT_PDFFILENAME : attachmentName;
		File pdf = writeTempPdf(name, myDocument.getPages());
		MailerFactory.checkMailResult(mailer, mailer.sendMail(recipient, subject, "", new Mailer.Attachment(pdf.getPath(), name)), recipient);
	}

	/**
	 * Verschickt jede gesammelte Automail mit einem PDF nur ihrer Seiten und ihren weiteren Anhängen:
	 * über einen eigenen SMTPMailer, wenn die Mail einen Server nennt, sonst über den ersten echten
	 * Mailer der MailerFactory.
	 *
	 * @param interactive ob der Mailer der MailerFactory interaktiv sein soll
	 */
	public void sendAutoMails(boolean interactive) throws IOException {
		for (MailData mail : myMails) {
			List<Mailer.Attachment> attachments = new ArrayList<Mailer.Attachment>();
			if (!mail.noPdfAttachment) {
				String name = mail.filename;
				if (name == null || name.isBlank()) name = myDocument.getEmailData(PduiRGConstants.EMAIL_PDFFILENAME);
				if (name == null) name = PduiRGConstants.DEFAULT_PDFFILENAME;
				attachments.add(new Mailer.Attachment(writeTempPdf(name, mail.pages).getPath(), name));
			}
			if (mail.additionalAttachments != null) attachments.addAll(List.of(mail.additionalAttachments));

			Mailer mailer;
			if (mail.server != null && !mail.server.isBlank()) {
				SMTPMailer smtp = new SMTPMailer(mail.server, mail.getFromAddress());
				if (mail.useModernAuthFlow()) smtp.setAccessToken(mail.user, mail.modernAuthToken);
				else smtp.setLogin(mail.user, mail.password);
				mailer = smtp;
			} else {
				mailer = MailerFactory.getRealMailer(interactive);
				if (mailer == null) {
					System.err.println("PduiRGBuilder#sendAutoMails: Kein Mailer für \"" + mail.address + "\" gefunden.");
					continue;
				}
				if (mail.hasSenderAddress()) mailer.setSenderAddress(mail.sender);
			}
			System.out.println("PduiRGBuilder#sendAutoMails: \"" + mail.getMapKey() + "\", " + mail.pages.size() + " Seite(n)");
			MailerFactory.checkMailResult(mailer, mailer.sendMail(mail.address, mail.address_cc, mail.address_bcc, mail.subject,
					mail.body, attachments.toArray(new Mailer.Attachment[0])), mail.address);
		}
	}
}
