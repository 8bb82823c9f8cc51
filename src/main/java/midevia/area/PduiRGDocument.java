package midevia.area;

import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileNotFoundException;

import midevia.pdf.PduiRGGraphics;

// SKELETON
public class PduiRGDocument {
	public PageFormat getPageFormat() { return null; }
	public void setGraphics(PduiRGGraphics g) { }
	public PduiRGGraphics getGraphics() { return null; }
	public void drawPdf(File file, float w, float h) throws FileNotFoundException { }
	public void setEmailData(String key, String value) { }
}
