/*
 * Mutable attachment data (file name, file and content type), bound to its owning message when
 * constructed.
 */
package app.project;

import java.io.File;

public class MailAttachment {
	
	public String fileName;
	public File file;
	public String contentType;
	
	final MailMessage owner;
	
	public MailAttachment(MailMessage owner) {
		this.owner = owner;
	}

}
