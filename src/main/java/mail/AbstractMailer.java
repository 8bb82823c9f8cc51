package mail;

import midevia.PduiRGConstants;

// SKELETON
public abstract class AbstractMailer implements Mailer {
  public static String getGlobalCcAddress() { throw new UnsupportedOperationException(); }
  public static String getGlobalBccAddress() { throw new UnsupportedOperationException(); }
  protected static String combineEmailAddresses(String a, String b) { throw new UnsupportedOperationException(); }
  public boolean isRealMailer() { return true; }
  public boolean isHatingBorders() { return false; }
  public PduiRGConstants.DataType getAttachmentDataType() { return PduiRGConstants.DataType.PDF; }
}
