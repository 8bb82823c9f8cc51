package midevia;

// SKELETON
public class PduiRGFileDataImport implements PduiRGDataImport {
	public PduiRGFileDataImport(String fileName) { }
}
