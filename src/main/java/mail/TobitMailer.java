package mail;

import midevia.mail.MailResult;

// SKELETON
public class TobitMailer extends AbstractMailer {
  public TobitMailer(String mailFolder, String fromAddress) { }
  public void setMaiLAddressOverride(String address) { }
  public void setDebugMode(boolean debugMode) { }
  public MailResult sendMail(String to, String cc, String bcc, String sbj, String content, Attachment... files) { throw new UnsupportedOperationException(); }
  public MailResult sendMail(String to, String subject, String text, Attachment... files) { throw new UnsupportedOperationException(); }
  public boolean isAvailable() { return false; }
  public boolean isInteractive() { return false; }
  public void setSenderAddress(String adresse) { }
}
