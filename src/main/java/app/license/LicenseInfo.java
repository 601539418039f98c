/*
 * Holds the values of one license as passed to the constructor; every field except the source file
 * is set only there, and the validity flag is final. The expiry date is kept as text and parsed
 * through LicenseChecker.DATE_FORMAT on each getExpiryDate call, which returns null instead of
 * throwing when parsing fails with any exception.
 */
package app.license;

import java.io.File;
import java.util.Date;

final public class LicenseInfo {
	/**
	 * License type value for an evaluation license, compared with getLicenseType.
	 */
	public static final int EVALUATION_TYPE = 1;

	private String licenseKey;
	private String expiryDate;
	private final boolean valid;
	private String edition;
	
	private String contact;
	private String owner;
	private String organization;
	private int userCount;
	private int licenseType;
	private File sourceFile;
	
	public LicenseInfo(String licenseKey, String owner, String edition, String expiryDate, int licenseType, String organization, int userCount, String contact, boolean valid) {
		super();
		this.licenseKey = licenseKey;
		this.owner = owner;
		this.edition = edition;
		this.expiryDate = expiryDate;
		this.licenseType = licenseType;
		this.organization = organization;
		this.userCount = userCount;
		this.contact = contact;
		this.valid = valid;
	}
	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}
	public String getLicenseKey() {
		return licenseKey;
	}
	public Date getExpiryDate() {
		try {
			return LicenseChecker.DATE_FORMAT.parse(expiryDate);
		}
		catch(Exception e) {
			return null;
		}
	}
	public int getUserCount() {
		return userCount;
	}
	public boolean isValid() {
		return valid;
	}
	public int getLicenseType() {
		return licenseType;
	}
	
}
