/*
 * Unit tests of the report generator's rules, each built on its own objects. They cover
 * placeholder merging on a page, splitting a data file into datasets, grouping datasets into mails
 * by address and group, and mapping a design's page size in points to a print media name and
 * printable area.
 */
package midevia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;

import org.junit.jupiter.api.Test;

import midevia.area.PduiRGDocument;
import midevia.area.PduiRGPage;
import midevia.mail.MailData;

/** Die Regeln des Reportgenerators: Mischen, Datensätze, Automail-Gruppen, Papierformat. */
class PduiRGBuilderTest {

  @Test
  void placeholdersTakeTheDatasetValues() {
    PduiRGPage page = new PduiRGPage();
    page.getValues().put("betrag", "$1,50 \\");
    // A known placeholder is replaced literally, even when its value contains "$" and "\", which
    // are special in regex replacements; an unknown {fehlt} is removed, and an empty {} stays.
    assertEquals("Summe: $1,50 \\ EUR, {}", page.merge("Summe: {betrag} EUR{fehlt}, {}"));
  }

  @Test
  void datasetLinesSplitTheDataAndEmptyDatasetsDrop() throws Exception {
    File f = File.createTempFile("data", ".rgm");
    Files.writeString(f.toPath(), "Dokument\nnr=1\nformel=a=b\nkeine Zuweisung\ndataset\ndataset\nnr=2\ndataset\n");
    // Lines without '=' are skipped, a key is split at the first '=' so "formel=a=b" gives "a=b",
    // and datasets left empty by consecutive "dataset" lines are dropped, which leaves two.
    assertEquals(List.of(Map.of("nr", "1", "formel", "a=b"), Map.of("nr", "2")),
        new PduiRGFileDataImport(f.getPath()).getDatasets());
    f.delete();
  }

  @Test
  void autoMailsGroupByAddressAndGroup() {
    PduiRGBuilder rgb = new PduiRGBuilder(false, 0);
    // Without any automailaddress there is nothing to mail, so the result is false.
    assertFalse(rgb.getEmailFromMerge(() -> List.of(Map.of("nr", "1")), false));
    assertTrue(rgb.getEmailFromMerge(() -> List.of(
        Map.of("nr", "1", "automailaddress", "a@x", "automailgroup", "g1", "automailnopdf", "1"),
        Map.of("nr", "2", "automailaddress", "a@x", "automailgroup", "g2"),
        Map.of("nr", "3", "automailaddress", "a@x", "automailgroup", "g1"),
        Map.of("nr", "4", "automailaddress", "b@x", "automailadditionalattachments", "/tmp/a.txt;/tmp/b.pdf"),
        Map.of("nr", "5")), false));
    List<MailData> mails = rgb.getMails();
    // Mails are keyed by address plus group in first-seen order; datasets 1 and 3 share "a@x g1",
    // and dataset 5, which has no address, is not mailed.
    assertEquals(List.of("a@x g1", "a@x g2", "b@x"), mails.stream().map(MailData::getMapKey).toList());
    assertEquals(List.of(Map.of("nr", "1"), Map.of("nr", "3")), mails.get(0).pages.stream().map(PduiRGPage::getValues).toList());
    assertTrue(mails.get(0).noPdfAttachment);
    // Additional attachments are split at ';' and labelled with their file name.
    assertEquals("b.pdf", mails.get(2).additionalAttachments[1].label);
  }

  @Test
  void pageFormatGivesMediaAndPrintableArea() {
    PduiRGDocument doc = new PduiRGDocument();
    // A page of 595 × 842 points at 72 per inch is 209.9 × 297.0 mm, which maps to A4.
    doc.loadDesign("1;595;842\n");
    PaperMediaAttributes a4 = new PaperMediaAttributes(doc.getPageFormat().getPaper());
    assertEquals(MediaSizeName.ISO_A4, a4.getMediaSizeName());
    assertArrayEquals(new float[] { 0, 0, 209.9f, 297.0f }, a4.getPrintableArea().getPrintableArea(MediaPrintableArea.MM), 0.1f);
    // 283.46 × 141.73 points is 100 × 50 mm, and the name is built from the "# Etikett" line and
    // that size.
    doc.loadDesign("# Etikett\n1;283.46;141.73\n");
    assertEquals("Etikett 100x50mm", new PaperMediaAttributes(doc.getPageFormat().getPaper()).getMediaSizeName().toString());
  }
}
