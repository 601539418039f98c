package app.project;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.vp.vpserver.server.model.VPServer;

import app.install.AuthConfig;
import core.log.Log2;

/**
 * Sends mail through the SMTP server set in the server's settings (VPServer mail host, as
 * "host" or "host:port"). Further SMTP settings (mail.smtp.auth, mail.smtp.starttls.enable, ...)
 * are taken from the system properties as JavaMail reads them; when mail.smtp.user and
 * mail.smtp.password are set there, the server signs in with them. With the mail host
 * "BYPASS_SEND_EMAIL" mails are only logged, not sent.
 */
public class MailSender {

	/** The mail host that makes the server log mails instead of sending them. */
	private static final String BYPASS_HOST = "BYPASS_SEND_EMAIL";

	private static final String DEFAULT_CHARSET = "UTF-8";

	private MailSender() {
	}

	/** Whether a mail host is set. */
	public static boolean isConfigured() {
		String host = AuthConfig.getServer().getMailHost();
		return host != null && host.trim().length() > 0;
	}

	/**
	 * Sends a mail with a text and an HTML body.
	 * 
	 * @param from the sender; null for the server's mail address
	 * @return whether the mail went out; failures are logged
	 */
	public static boolean send(String to, String subject, String text, String html, InternetAddress from) {
		MailMessage message = new MailMessage();
		try {
			message.toRecipients = InternetAddress.parse(to);
		} catch (MessagingException e) {
			Log2.error("Bad mail address " + to + ": " + e.getMessage());
			return false;
		}
		message.sender = from;
		message.subject = subject;
		message.body = new MailBody(message);
		message.body.text = text;
		message.body.html = html;
		return send(message);
	}

	/**
	 * Sends the message. Its body has a text part, an HTML part or both (as alternatives); the
	 * footer is added to each, and the attachment, when given, is added after the body.
	 * 
	 * @return whether the mail went out; failures are logged
	 */
	public static boolean send(MailMessage message) {
		try {
			VPServer server = AuthConfig.getServer();
			String host = server.getMailHost();
			if (host == null || host.trim().length() == 0) {
				Log2.warn("No mail server set; mail not sent: " + message.subject);
				return false;
			}
			host = host.trim();
			if (BYPASS_HOST.equals(host)) {
				Log2.info("Mail not sent (" + BYPASS_HOST + ") to " + InternetAddress.toString(message.toRecipients)
						+ ": " + message.subject);
				return true;
			}
			Session session = createSession(host);
			MimeMessage mime = new IdentifiedMessage(session, message.messageId);
			InternetAddress sender = message.sender;
			if (sender == null) {
				sender = new InternetAddress(server.getMailServerEmail());
			}
			mime.setFrom(sender);
			if (message.replyTo != null) {
				mime.setReplyTo(new InternetAddress[] { message.replyTo });
			}
			if (message.toRecipients != null) {
				mime.setRecipients(Message.RecipientType.TO, message.toRecipients);
			}
			if (message.ccRecipients != null) {
				mime.setRecipients(Message.RecipientType.CC, message.ccRecipients);
			}
			mime.setSubject(message.subject, message.encoding != null ? message.encoding : DEFAULT_CHARSET);
			mime.setContent(buildContent(message));
			mime.saveChanges();
			Transport.send(mime);
			return true;
		} catch (MessagingException | RuntimeException e) {
			Log2.error("Cannot send mail \"" + message.subject + "\": " + e);
			Log2.logException(e);
			return false;
		}
	}

	private static Session createSession(String host) {
		Properties props = new Properties();
		props.putAll(System.getProperties());
		int colon = host.lastIndexOf(':');
		if (colon > 0 && host.indexOf(']') < colon) {
			props.put("mail.smtp.host", host.substring(0, colon));
			props.put("mail.smtp.port", host.substring(colon + 1));
		} else {
			props.put("mail.smtp.host", host);
		}
		final String user = System.getProperty("mail.smtp.user");
		final String password = System.getProperty("mail.smtp.password");
		if (user != null && password != null) {
			props.put("mail.smtp.auth", "true");
			return Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, password);
				}
			});
		}
		return Session.getInstance(props);
	}

	private static Multipart buildContent(MailMessage message) throws MessagingException {
		MailBody body = message.body;
		String charset = body != null && body.charset != null ? body.charset : DEFAULT_CHARSET;
		String text = body == null ? null : body.text;
		String html = body == null ? null : body.html;
		String footer = body == null ? null : body.footer;
		if (footer != null) {
			if (text != null) {
				text = text + "\n\n" + footer;
			}
			if (html != null) {
				html = html + "<p>" + escapeHtml(footer).replace("\n", "<br>") + "</p>";
			}
		}

		MimeMultipart alternatives = new MimeMultipart("alternative");
		if (text != null || html == null) {
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(text == null ? "" : text, charset);
			alternatives.addBodyPart(textPart);
		}
		if (html != null) {
			MimeBodyPart htmlPart = new MimeBodyPart();
			htmlPart.setText(html, charset, "html");
			alternatives.addBodyPart(htmlPart);
		}

		MailAttachment attachment = message.attachment;
		if (attachment == null || attachment.file == null) {
			return alternatives;
		}
		MimeMultipart mixed = new MimeMultipart("mixed");
		MimeBodyPart bodyPart = new MimeBodyPart();
		bodyPart.setContent(alternatives);
		mixed.addBodyPart(bodyPart);
		MimeBodyPart filePart = new MimeBodyPart();
		FileDataSource source = new FileDataSource(attachment.file);
		if (attachment.contentType != null) {
			source.setFileTypeMap(new FileTypeMap() {
				@Override
				public String getContentType(File file) {
					return attachment.contentType;
				}

				@Override
				public String getContentType(String filename) {
					return attachment.contentType;
				}
			});
		}
		filePart.setDataHandler(new DataHandler(source));
		filePart.setFileName(attachment.fileName != null ? attachment.fileName : attachment.file.getName());
		mixed.addBodyPart(filePart);
		return mixed;
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A message that keeps a given Message-ID instead of making one. */
	private static class IdentifiedMessage extends MimeMessage {
		private final String messageId;

		IdentifiedMessage(Session session, String messageId) {
			super(session);
			this.messageId = messageId;
		}

		@Override
		protected void updateMessageID() throws MessagingException {
			if (messageId == null) {
				super.updateMessageID();
			} else {
				setHeader("Message-ID", messageId.startsWith("<") ? messageId : "<" + messageId + ">");
			}
		}
	}
}
