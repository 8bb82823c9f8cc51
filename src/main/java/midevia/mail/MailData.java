package midevia.mail;

import java.util.ArrayList;

import mail.Mailer;

import midevia.area.PduiRGPage;

/**
 * This class holds all information for one mail that shall be generated.
 *
 */
public class MailData {
	
	public String address;
	public String subject;
	public String body;
	public String filename;
	public ArrayList<PduiRGPage> pages = new ArrayList<PduiRGPage>();
	public Mailer.Attachment[] additionalAttachments;
	public boolean noPdfAttachment = false;
	public String group;
	public String zugferdData;
	public String address_cc;
	public String address_bcc;
	public String sender;
	public String user;
	public String password;
	public String server;
	public String modernAuthToken;

	
	/** 
	 * Adds the pages of otherMailData to the pages-Array of this object.
	 * The attribute 'Attachments' of the given MailData-object are ignored.
	 */
	public void addPages(final MailData otherMailData) {
		// A null argument leaves the pages unchanged.
		if(otherMailData == null) return;
		// Pages already present by equals are skipped, so merging the same mail twice adds
		// nothing; first-seen order is kept.
		for(final PduiRGPage page : otherMailData.pages)
			if(!pages.contains(page)) pages.add(page);
	}

	/**
	 * Without a group the key is the address alone, otherwise the address, a space and the group,
	 * so one address splits into one mail per group.
	 */
	public String getMapKey() {
		return group == null ? address : address+" "+group;
	}
	
	/**
	 * An empty sender counts as absent, so the user is used then.
	 */
	public String getFromAddress() {
		if (hasSenderAddress()) return sender; else return user;
	}
	public boolean hasSenderAddress() {
		return (sender != null && sender.length() > 0);
	}

	public boolean useModernAuthFlow() {
		return (this.modernAuthToken != null && !this.modernAuthToken.isEmpty());
	}
}
