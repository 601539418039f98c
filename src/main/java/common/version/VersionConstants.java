package common.version;

/**
 * The version of this server build, as licenses, login replies and the pricing links carry it.
 * Versions are compared with common.util.Collator.
 */
public class VersionConstants {

	/** This server's product version; licenses older than it are not valid for it. */
	public static final String VERSION = "17.0";

	/** The build date of this server, yyyyMMdd. */
	public static final String BUILD_NUMBER = "20230401";

	/** The product version reported for viewer-only Basic edition sessions of the desktop client. */
	public static final String BASIC = "Basic";

	/** The installed service pack, "sp1_" or "sp2_"; empty when none is installed. */
	public static final String SERVICE_PACK = "";

	private VersionConstants() {
	}
}
