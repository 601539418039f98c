package app.command;

import app.user.DiagramLookup;
import app.user.LicenseHolder;

/**
 * Checks that a session may still change a project (create a branch or tag): it is open, its user
 * still exists and is active, and its client license is valid.
 */
public class SessionValidator {

	private SessionValidator() {
	}

	/**
	 * @return null when the session may go on, otherwise the message to hand to the client
	 */
	public static String validate(LicenseHolder license) {
		if (license == null) {
			return "Not logged in.";
		}
		if (license.isDeleted()) {
			return "Your account has been deleted or deactivated.";
		}
		if (!DiagramLookup.getInstance().isSessionValid(license)) {
			return "Your session has expired, please login again.";
		}
		if (!license.isValid()) {
			return "Your license is invalid or expired.";
		}
		return null;
	}
}
