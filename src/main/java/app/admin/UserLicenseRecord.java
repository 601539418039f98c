package app.admin;

/**
 * One user's stored license keys as one row of the license query reads them: the user id, the
 * user's email, and the desktop, online, forms, tabular and infoart license keys (any may be null).
 */
public class UserLicenseRecord {

	private final int id;
	private final String email;
	private final String license;
	private final String onlineLicense;
	private final String formsLicense;
	private final String tabularLicense;
	private final String infoartLicense;

	public UserLicenseRecord(int id, String email, String license, String onlineLicense, String formsLicense, String tabularLicense, String infoartLicense) {
		this.id = id;
		this.email = email;
		this.license = license;
		this.onlineLicense = onlineLicense;
		this.formsLicense = formsLicense;
		this.tabularLicense = tabularLicense;
		this.infoartLicense = infoartLicense;
	}

	/** The database id of the user. */
	public int getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getLicense() {
		return license;
	}

	public String getOnlineLicense() {
		return onlineLicense;
	}

	public String getFormsLicense() {
		return formsLicense;
	}

	public String getTabularLicense() {
		return tabularLicense;
	}

	public String getInfoartLicense() {
		return infoartLicense;
	}
}
