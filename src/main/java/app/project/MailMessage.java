/*
 * Plain holder for an outgoing mail: sender, reply-to, to and cc recipients, message id, subject,
 * body, one attachment, encoding and category. All fields are public and start unset.
 */
package app.project;

import javax.mail.internet.InternetAddress;

public class MailMessage {
	
	public InternetAddress sender;
	public InternetAddress replyTo;
	public InternetAddress[] toRecipients;
	public InternetAddress[] ccRecipients;
	public String messageId;
	public String subject;
	public MailBody body;
	public MailAttachment attachment;
	public String encoding;
	public String category;
	
}
