/*
 * Mutable body parts (plain text, HTML, charset and footer), bound to the owning message when
 * constructed.
 */
package app.project;

public class MailBody {
	
	public String text;
	public String html;
	public String charset;
	public String footer;
	
	final MailMessage owner;
	
	public MailBody(MailMessage owner) {
		this.owner = owner;
	}

}
