package midevia;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Liefert die Daten eines Reports: je Datensatz die Felder (Name -> Wert) in ihrer Reihenfolge.
 * Jeder Datensatz füllt eine Seite.
 */
public interface PduiRGDataImport {
	List<Map<String, String>> getDatasets() throws IOException;
}
