/*
 * Reads a UTF-8 data file into one insertion-ordered field map per dataset, closing the current
 * map at each separator line.
 */
package midevia;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Liest eine Datendatei (.rgm): eine erste Zeile "Dokument", dann je Zeile "name=wert". Eine Zeile
 * "dataset" beginnt den nächsten Datensatz; leere Datensätze entfallen.
 */
public class PduiRGFileDataImport implements PduiRGDataImport {
	private final String myFileName;

	public PduiRGFileDataImport(String fileName) {
		myFileName = fileName;
	}

	public List<Map<String, String>> getDatasets() throws IOException {
		List<Map<String, String>> datasets = new ArrayList<Map<String, String>>();
		Map<String, String> current = new LinkedHashMap<String, String>();
		List<String> lines = Files.readAllLines(Path.of(myFileName), StandardCharsets.UTF_8);
		for (int inx = 0; inx < lines.size(); inx++) {
			String line = lines.get(inx);
			// The header is skipped only on the first line; anywhere else it has no '=' and is
			// ignored.
			if (inx == 0 && line.trim().equals("Dokument")) continue;
			if (line.trim().equals(PduiRGConstants.FGLKW_DATASET)) {
				// Empty maps are dropped, so a leading or doubled separator adds no dataset.
				if (!current.isEmpty()) datasets.add(current);
				current = new LinkedHashMap<String, String>();
				continue;
			}
			int pos = line.indexOf('=');
			// Splits at the first '=', so "a=b=c" stores a -> "b=c"; the value keeps its spaces,
			// and a repeated name overwrites the earlier one.
			if (pos > 0) current.put(line.substring(0, pos).trim(), line.substring(pos + 1));
		}
		if (!current.isEmpty()) datasets.add(current);
		return datasets;
	}
}
