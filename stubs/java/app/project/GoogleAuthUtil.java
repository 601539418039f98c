/*
 * Stand-in for Google sign-in: the real class verifies Google id tokens against Google's signing
 * keys and links Google accounts to users. Google's sign-in service can't be reached from this
 * project, so this stand-in accepts no token: every token counts as not verified, and linking a
 * Google account is refused.
 */
package app.project;

import com.vp.vpserver.server.model.VPUser;

public class GoogleAuthUtil {

	/** The claims of a verified Google id token. */
	public static final class Payload {
		private final String subject;
		private final String email;

		Payload(String subject, String email) {
			this.subject = subject;
			this.email = email;
		}

		/** The Google account id. */
		public String getSubject() {
			return subject;
		}

		public String getEmail() {
			return email;
		}
	}

	private GoogleAuthUtil() {
	}

	/** The claims of a verified token, or null when it doesn't verify (always, here). */
	public static Payload verifyIdToken(String idToken) {
		return null;
	}

	/** The Google account id of a verified token, or null (always, here). */
	public static String getGoogleId(String idToken) {
		Payload payload = verifyIdToken(idToken);
		return payload == null ? null : payload.getSubject();
	}

	/** The email address of a verified token, or null (always, here). */
	public static String getGoogleEmail(String idToken) {
		Payload payload = verifyIdToken(idToken);
		return payload == null ? null : payload.getEmail();
	}

	/**
	 * Links the user to a Google account.
	 * 
	 * @throws UnsupportedOperationException always, as Google sign-in is not available
	 */
	public static void linkGoogleAccount(VPUser user, String googleToken) {
		throw new UnsupportedOperationException("Google sign-in is not available on this server");
	}
}
