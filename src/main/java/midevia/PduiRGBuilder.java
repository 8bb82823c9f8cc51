package midevia;

import javax.swing.JFrame;

import midevia.area.PduiRGDocument;

// SKELETON
public class PduiRGBuilder {
	public PduiRGBuilder(boolean a, int b) { }
	public JFrame getFrame() { return null; }
	public void loadFileByName(String path) { }
	public void mergeData(PduiRGDataImport data, boolean b) { }
	public void loadDesignAndMerge(String path, PduiRGDataImport data) { }
	public PduiRGDocument getRGDocument() { return null; }
	public boolean getEmailFromMerge(PduiRGDataImport data, boolean b) { return false; }
	public void setDefaultPrinter(String name, boolean b) { }
	public void print(boolean direct) { }
	public void sendEmail(String recipient, String attachmentName, String subject) { }
	public void sendAutoMails(boolean b) { }
}
