package app.project;

/**
 * Which features this server offers. The module constants say what is built into the server; the
 * two switches follow the licensed edition and are set by LicenseManager through applyEdition.
 */
public class FeatureFlags {

	/** The edition whose licence turns on the publisher and SelriTia. */
	private static final String CORPORATE_EDITION = "Teamwork Server Corporate";

	/** Modules built into this server; the login page offers each one the browser supports. */
	public static final boolean SELRITIA = true;
	public static final boolean TASIFIER = true;
	public static final boolean UEXCELER = true;
	public static final boolean DIAGRAM = true;
	public static final boolean INFOART = true;
	public static final boolean FORMS = true;
	public static final boolean TABULAR = true;
	public static final boolean WORKFLOW = true;

	/** Whether the licensed edition allows the publisher (publishing projects and branches). */
	public static volatile boolean enabled;

	/** Whether the licensed edition allows SelriTia requests. */
	public static volatile boolean selriTiaEnabled;

	private FeatureFlags() {
	}

	/**
	 * Sets the switches for an edition: the Corporate edition turns them on, any other edition,
	 * or none, turns them off.
	 */
	public static void applyEdition(String edition) {
		boolean corporate = CORPORATE_EDITION.equals(edition);
		enabled = corporate;
		selriTiaEnabled = corporate;
	}
}
