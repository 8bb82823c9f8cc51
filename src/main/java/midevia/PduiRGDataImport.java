package midevia;

// SKELETON
public interface PduiRGDataImport {
}
