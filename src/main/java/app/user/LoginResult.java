package app.user;

/**
 * The outcome of a login: the new session, or the reason there is none.
 */
public class LoginResult
{
	private final LicenseHolder license;
	private final String errorMessage;

	LoginResult(LicenseHolder license, String errorMessage)
	{
		this.license = license;
		this.errorMessage = errorMessage;
	}

	/**
	 * @return the session, or null when the login failed
	 */
	public LicenseHolder getLicense()
	{
		return license;
	}

	/**
	 * @return why the login failed, or null
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}
}
