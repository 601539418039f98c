package app.license;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

import common.codec.Base64Codec;
import core.log.Log2;

/**
 * Reads and checks the server's licence key file, "vpserver.license" in the folder it is given
 * (WEB-INF or the working directory). In cloud mode the licence text comes from the cloud
 * settings instead (initialize).
 * <p>
 * A licence is a properties text with the fields product (the licensed edition, such as
 * "Teamwork Server Corporate"), owner, edition, expiry (yyyy-MM-dd), type (1 for an evaluation
 * licence), organization, users (99 for unlimited) and contact, and a signature: the Base64
 * SHA256withRSA signature by the vendor over the other fields, as "name=value" lines sorted by
 * name, in UTF-8. A licence whose signature doesn't verify is rejected as if there were none, so
 * the server stays on its trial (see LicenseManager and TrialState).
 */
public class LicenseChecker {

	private static final String LICENSE_FILE = "vpserver.license";

	private static final String SIGNATURE = "signature";

	private static final String CORPORATE = "Teamwork Server Corporate";
	private static final String BASIC = "Teamwork Server Basic";

	/**
	 * The vendor's public key that licences are signed with. It is not part of this source, so
	 * no licence verifies and the server runs on its trial.
	 */
	private static final PublicKey VENDOR_KEY = null;

	/** The format of licence dates; it may be shared between threads. */
	public static final DateFormat DATE_FORMAT = new SharedDateFormat("yyyy-MM-dd");

	private static volatile String cloudLicense;

	private LicenseChecker() {
	}

	/**
	 * Takes the licence text of a cloud instance, which readLicense uses where the folder holds
	 * no licence file.
	 */
	public static void initialize(String licenseData) {
		cloudLicense = licenseData;
	}

	/**
	 * Reads the licence file in the folder, or the cloud licence when there is none.
	 * 
	 * @return the licence, valid while it hasn't expired; null when there is no licence or it
	 *         doesn't verify
	 */
	public static LicenseInfo readLicense(File root) {
		File file = new File(root, LICENSE_FILE);
		String text;
		if (file.isFile()) {
			try {
				text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				Log2.warn("Cannot read licence file " + file + ": " + e);
				return null;
			}
		} else {
			text = cloudLicense;
			file = null;
		}
		if (text == null) {
			return null;
		}
		Properties fields = readSigned(text);
		if (fields == null) {
			Log2.warn("Licence " + (file != null ? file.getAbsolutePath() : "of the cloud settings")
					+ " is not signed by the vendor; it is ignored");
			return null;
		}
		try {
			String expiry = fields.getProperty("expiry");
			Date expiryDate = expiry == null ? null : DATE_FORMAT.parse(expiry);
			LicenseInfo info = new LicenseInfo(fields.getProperty("product"), fields.getProperty("owner"),
					fields.getProperty("edition"), expiry, Integer.parseInt(fields.getProperty("type", "0").trim()),
					fields.getProperty("organization"), Integer.parseInt(fields.getProperty("users", "0").trim()),
					fields.getProperty("contact"), isNotExpired(expiryDate));
			info.setSourceFile(file);
			return info;
		} catch (Exception e) {
			Log2.warn("Licence has bad fields: " + e);
			return null;
		}
	}

	/**
	 * Reads a properties text signed by the vendor (see the class comment for the form).
	 * 
	 * @return the fields without the signature, or null when the text doesn't verify
	 */
	public static Properties readSigned(String text) {
		Properties fields = new Properties();
		try {
			fields.load(new StringReader(text));
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
		byte[] signature = Base64Codec.decode(fields.getProperty(SIGNATURE));
		fields.remove(SIGNATURE);
		if (signature == null || VENDOR_KEY == null) {
			return null;
		}
		StringBuilder signed = new StringBuilder();
		for (String name : new TreeSet<String>(fields.stringPropertyNames())) {
			signed.append(name).append('=').append(fields.getProperty(name)).append('\n');
		}
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(VENDOR_KEY);
			verifier.update(signed.toString().getBytes(StandardCharsets.UTF_8));
			return verifier.verify(signature) ? fields : null;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/** Whether the date is set and still ahead. */
	public static boolean isNotExpired(Date date) {
		return date != null && date.getTime() > System.currentTimeMillis();
	}

	/** Feature A comes with both editions. */
	public static boolean editionAllowsFeatureA(String edition) {
		return CORPORATE.equals(edition) || BASIC.equals(edition);
	}

	/** Features B to E come with the Corporate edition only. */
	public static boolean editionAllowsFeatureB(String edition) {
		return CORPORATE.equals(edition);
	}

	public static boolean editionAllowsFeatureC(String edition) {
		return CORPORATE.equals(edition);
	}

	public static boolean editionAllowsFeatureD(String edition) {
		return CORPORATE.equals(edition);
	}

	public static boolean editionAllowsFeatureE(String edition) {
		return CORPORATE.equals(edition);
	}

	/** A strict SimpleDateFormat whose parse and format may be called from several threads. */
	private static class SharedDateFormat extends SimpleDateFormat {
		private static final long serialVersionUID = 1L;

		SharedDateFormat(String pattern) {
			super(pattern);
			setLenient(false);
		}

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String source, ParsePosition pos) {
			return super.parse(source, pos);
		}
	}
}
