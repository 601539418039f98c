/*
 * Immutable pair of a login status and an optional subject email; the one-argument constructor
 * leaves the subject null.
 */
package app.session;

public class AuthResult
{

	public AuthResult(String status, String subject)
	{
		super();
		this.status = status;
		this.subject = subject;
	}
	public AuthResult(String status)
	{
		super();
		this.status = status;
		
	}
	private String status;
	
	private String subject;
	
	public String getStatus()
	{
		return status;
	}
	
	public String getSubject()
	{
		return subject;
	}
	
}
