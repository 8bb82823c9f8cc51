/*
 * Collects printed text in a UTF-8 temporary file and exposes the file's absolute path. execute()
 * closes the writer, so the file is complete only after execute() has run.
 */
package zenderen.streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import zenderen.Gui;

/**
 * Ein Datenstrom vom Backend: was gedruckt wird, landet in einer temporären Datei, die execute()
 * abschließt und verarbeitet.
 */
public class PduiStream {
  private final File myFile;
  private final Writer myWriter;

  public PduiStream(String extension, Gui gui) throws IOException {
    myFile = File.createTempFile("pdui", extension);
    // The file is removed when the JVM exits normally, so its path is only usable while the
    // process lives.
    myFile.deleteOnExit();
    myWriter = new OutputStreamWriter(new FileOutputStream(myFile), StandardCharsets.UTF_8);
  }

  public void print(String text) throws IOException {
    myWriter.write(text);
  }

  public void setOption(String option, String value) {
  }

  public void execute() {
    try {
      // Closing flushes the buffered text; a failure is only printed, and the file may then be
      // incomplete.
      myWriter.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  public String getFileName() {
    return myFile.getAbsolutePath();
  }
}
