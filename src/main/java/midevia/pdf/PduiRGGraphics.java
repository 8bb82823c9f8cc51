package midevia.pdf;

import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Die Zeichenfläche des Reportgenerators um ein Graphics2D: Bildschirm, Drucker oder PDF.
 */
public class PduiRGGraphics {
	private final Graphics2D myGraphics;

	public PduiRGGraphics(Graphics2D g) {
		myGraphics = g;
	}

	public Graphics2D getGraphics2D() {
		return myGraphics;
	}

	/**
	 * Zeichnet den Text mit der Grundlinie bei y, unterstrichen wenn verlangt.
	 */
	public void drawText(String text, float x, float y, Font font, boolean underline) {
		myGraphics.setFont(font);
		myGraphics.drawString(text, x, y);
		if (underline) {
			int width = myGraphics.getFontMetrics().stringWidth(text);
			myGraphics.drawLine(Math.round(x), Math.round(y + 2), Math.round(x + width), Math.round(y + 2));
		}
	}

	public void dispose() {
		myGraphics.dispose();
	}
}
