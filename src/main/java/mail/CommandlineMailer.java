package mail;

import midevia.mail.MailResult;

// SKELETON
public class CommandlineMailer extends AbstractMailer {
  
  public MailResult sendMail(String to, String cc, String bcc, String sbj, String content, Attachment... files) { throw new UnsupportedOperationException(); }
  public MailResult sendMail(String to, String subject, String text, Attachment... files) { throw new UnsupportedOperationException(); }
  public boolean isAvailable() { return false; }
  public boolean isInteractive() { return false; }
  public void setSenderAddress(String adresse) { }
}
