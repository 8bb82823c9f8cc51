/*
 * Holds a report design, meaning a page size and text objects, together with the merged pages, and
 * draws any page through one routine for screen, printer and PDF. loadDesign replaces the texts
 * and may change the page size. drawPage fills each text's {name} placeholders from the page's
 * values. drawPdf calls drawPage once per page. Callers change the page list and the page format
 * in place.
 */
package midevia.area;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;

import midevia.PduiRGConstants;
import midevia.pdf.PduiRGGraphics;

/**
 * Das Dokument: der Entwurf (Seitengröße und Texte), die gemischten Seiten, die Zeichenfläche und
 * die Maildaten.
 */
public class PduiRGDocument {

	/** Ein Text des Entwurfs: Grundlinie bei (x, y) in Punkten, Schriftgröße, TEXTSTYLE-Bits. */
	private static class TextObject {
		float x, y;
		int size, style;
		String text;
	}

	/**
	 * Filled only by loadDesign, which clears it first; texts are drawn in file order, so a later
	 * text paints over an earlier one.
	 */
	private final List<TextObject> myTexts = new ArrayList<TextObject>();
	private final List<PduiRGPage> myPages = new ArrayList<PduiRGPage>();
	/**
	 * Filled only through setEmailData; PduiRGBuilder.sendAutoMails reads the PDF file name from
	 * it.
	 */
	private final Map<String, String> myEmailData = new HashMap<String, String>();
	/**
	 * Always the same object: setPageSize swaps only its Paper, so a PageFormat fetched earlier
	 * also sees a later size.
	 */
	private final PageFormat myPageFormat = new PageFormat();
	private PduiRGGraphics myGraphics;

	public PduiRGDocument() {
		setPageSize(595, 842); // A4, bis der Entwurf eine Seite nennt
	}

	private void setPageSize(double width, double height) {
		Paper paper = new Paper();
		paper.setSize(width, height);
		// The imageable area is the whole sheet, without margins, and printPages derives its
		// printable area from it.
		paper.setImageableArea(0, 0, width, height);
		myPageFormat.setPaper(paper);
	}

	/**
	 * Liest einen Entwurf: je Zeile ein Objekt, Felder durch ';' getrennt, "#" leitet Kommentare ein.
	 * "1;breite;höhe" ist die Seite, "10;x;y;größe;stil;text" ein Text.
	 */
	public void loadDesign(String design) {
		myTexts.clear();
		for (String line : design.split("\r?\n")) {
			if (line.isBlank() || line.startsWith("#")) continue;
			// The limit of 6 keeps any ';' inside the text: "10;50;100;12;1;a;b" gives the text
			// "a;b".
			String[] fields = line.split(";", 6);
			// A non-numeric field throws NumberFormatException and ends loading, keeping the texts
			// read up to that line.
			int type = Integer.parseInt(fields[0].trim());
			if (type == PduiRGConstants.OBJECTTYPE_PAGE) {
				// A page line takes effect at once, and a later page line wins.
				setPageSize(Double.parseDouble(fields[1].trim()), Double.parseDouble(fields[2].trim()));
			} else if (type == PduiRGConstants.OBJECTTYPE_TEXT && fields.length == 6) {
				TextObject t = new TextObject();
				t.x = Float.parseFloat(fields[1].trim());
				t.y = Float.parseFloat(fields[2].trim());
				t.size = Integer.parseInt(fields[3].trim());
				t.style = Integer.parseInt(fields[4].trim());
				t.text = fields[5];
				myTexts.add(t);
			} else {
				// Other object types, and text lines with fewer than six fields, are reported and
				// skipped.
				System.err.println("PduiRGDocument#loadDesign: Zeile übergangen: \"" + line + "\"");
			}
		}
	}

	public List<PduiRGPage> getPages() {
		return myPages;
	}

	public PageFormat getPageFormat() {
		return myPageFormat;
	}

	public void setGraphics(PduiRGGraphics g) {
		myGraphics = g;
	}

	public PduiRGGraphics getGraphics() {
		return myGraphics;
	}

	public void setEmailData(String key, String value) {
		myEmailData.put(key, value);
	}

	public String getEmailData(String key) {
		return myEmailData.get(key);
	}

	/**
	 * Zeichnet eine Seite; Bildschirm, Drucker und PDF verwenden alle diese Routine.
	 */
	public void drawPage(PduiRGGraphics g, PduiRGPage page) {
		g.getGraphics2D().setColor(Color.BLACK);
		for (TextObject t : myTexts) {
			// Bold and italic bits combine, so both set give Font.BOLD | Font.ITALIC; underline
			// goes separately to drawText.
			int style = ((t.style & PduiRGConstants.TEXTSTYLE_BOLD) != 0 ? Font.BOLD : Font.PLAIN)
					| ((t.style & PduiRGConstants.TEXTSTYLE_ITALIC) != 0 ? Font.ITALIC : Font.PLAIN);
			g.drawText(page.merge(t.text), t.x, t.y, new Font(Font.SANS_SERIF, style, t.size),
					(t.style & PduiRGConstants.TEXTSTYLE_UNDERLINE) != 0);
		}
	}

	public void drawPdf(File file, float width, float height) throws FileNotFoundException {
		drawPdf(file, width, height, myPages);
	}

	/**
	 * Schreibt die Seiten als PDF; die Texte bleiben Text.
	 */
	public void drawPdf(File file, float width, float height, List<PduiRGPage> pages) throws FileNotFoundException {
		Document pdf = new Document(new Rectangle(width, height), 0, 0, 0, 0);
		PdfWriter writer = PdfWriter.getInstance(pdf, new FileOutputStream(file));
		pdf.open();
		for (PduiRGPage page : pages) {
			PdfContentByte cb = writer.getDirectContent();
			Graphics2D g2 = cb.createGraphics(width, height);
			drawPage(new PduiRGGraphics(g2), page);
			g2.dispose();
			// Marks the page as used, so newPage starts a fresh page even when the design has no
			// texts.
			writer.setPageEmpty(false);
			pdf.newPage();
		}
		// With no pages, one blank page is forced so that close still writes a document.
		if (pages.isEmpty()) writer.setPageEmpty(false);
		pdf.close();
	}
}
