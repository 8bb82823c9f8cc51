package midevia.pdf;

import java.awt.Graphics2D;

// SKELETON
public class PduiRGGraphics {
	public PduiRGGraphics(Graphics2D g) { }
	public void dispose() { }
}
