package app.project;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

import app.license.LicenseChecker;
import core.log.Log2;

/**
 * The offline licence pack of this server: licences of desktop users that the server renews
 * itself instead of asking the vendor's licence service (see MemberResource.updateLicenseImpl).
 * <p>
 * The pack is WEB-INF/vpserver.licensepack, a properties text signed by the vendor in the form
 * LicenseChecker.readSigned reads, with the fields activationCode, expiryDate (milliseconds since
 * 1970), emails (comma separated) and floating.&lt;serial number&gt; (the expiry of a floating
 * licence, in milliseconds). Only a pack that verifies is used; without one the server is not
 * enabled for offline licensing.
 */
public class DeferredLoaderStarter {

	private static final String PACK_FILE = "vpserver.licensepack";

	private static final String FLOATING_PREFIX = "floating.";

	private static volatile DeferredLoaderStarter instance = new DeferredLoaderStarter(false, null, 0L,
			Collections.<String>emptySet(), Collections.<String, Long>emptyMap());

	private final boolean enabled;
	private final String activationCode;
	private final long expiryDate;
	private final Set<String> emails;
	private final Map<String, Long> floatingExpiryDates;

	private DeferredLoaderStarter(boolean enabled, String activationCode, long expiryDate, Set<String> emails,
			Map<String, Long> floatingExpiryDates) {
		this.enabled = enabled;
		this.activationCode = activationCode;
		this.expiryDate = expiryDate;
		this.emails = emails;
		this.floatingExpiryDates = floatingExpiryDates;
	}

	/**
	 * Loads the licence pack of the web application. A missing pack, or one that doesn't verify,
	 * leaves offline licensing off.
	 */
	public static void start(ServletContext context) {
		String webInf = context.getRealPath("/WEB-INF");
		File file = webInf == null ? null : new File(webInf, PACK_FILE);
		if (file == null || !file.isFile()) {
			return;
		}
		try {
			Properties fields = LicenseChecker.readSigned(new String(Files.readAllBytes(file.toPath()),
					StandardCharsets.UTF_8));
			if (fields == null) {
				Log2.warn("Licence pack " + file.getAbsolutePath() + " is not signed by the vendor; it is ignored");
				return;
			}
			Set<String> emails = new HashSet<String>();
			for (String email : fields.getProperty("emails", "").split(",")) {
				if (email.trim().length() > 0) {
					emails.add(email.trim().toLowerCase(Locale.ROOT));
				}
			}
			Map<String, Long> floating = new HashMap<String, Long>();
			for (String name : fields.stringPropertyNames()) {
				if (name.startsWith(FLOATING_PREFIX)) {
					floating.put(name.substring(FLOATING_PREFIX.length()), Long.valueOf(fields.getProperty(name).trim()));
				}
			}
			instance = new DeferredLoaderStarter(true, fields.getProperty("activationCode"),
					Long.parseLong(fields.getProperty("expiryDate", "0").trim()), emails, floating);
			Log2.info("Licence pack loaded: " + emails.size() + " users, " + floating.size() + " floating licences");
		} catch (IOException | RuntimeException e) {
			Log2.warn("Cannot read licence pack " + file.getAbsolutePath() + ": " + e);
		}
	}

	public static DeferredLoaderStarter getInstance() {
		return instance;
	}

	/** Whether a verified licence pack is loaded. */
	public boolean isEnabled() {
		return enabled;
	}

	/** Whether the pack licenses the email address (compared without case). */
	public boolean hasEmail(String email) {
		return email != null && emails.contains(email.toLowerCase(Locale.ROOT));
	}

	/** The activation code of the pack's licences, or null without a pack. */
	public String getActivationCode() {
		return activationCode;
	}

	/** The expiry of the pack's licences in milliseconds since 1970, or 0 without a pack. */
	public long getExpiryDate() {
		return expiryDate;
	}

	/** The expiry of the floating licence with the serial number, or null when the pack has none. */
	public Long getFloatingExpiryDate(String serialNumber) {
		return serialNumber == null ? null : floatingExpiryDates.get(serialNumber);
	}
}
