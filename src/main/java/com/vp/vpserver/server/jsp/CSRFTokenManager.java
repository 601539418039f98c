package com.vp.vpserver.server.jsp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Anti-CSRF tokens for the login form. A token is random, issued once per HTTP session and kept in
 * that session, so it is accepted only for the session it was issued to.
 */
public class CSRFTokenManager {

	/** Session attribute that holds the session's token. */
	static final String SESSION_ATTRIBUTE = CSRFTokenManager.class.getName() + ".token";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Returns the session's token, issuing one when it has none yet. The login page puts it in its
	 * form as the "csrf" parameter.
	 */
	public static String getTokenForSession(HttpSession session) {
		synchronized (session) {
			String token = (String) session.getAttribute(SESSION_ATTRIBUTE);
			if (token == null) {
				byte[] bytes = new byte[32];
				RANDOM.nextBytes(bytes);
				token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
				session.setAttribute(SESSION_ATTRIBUTE, token);
			}
			return token;
		}
	}

	/**
	 * True only when the request has a session, that session was issued a token and the given token
	 * is the same. A missing token, a missing session or another session's token is refused.
	 */
	public static boolean verifyToken(HttpServletRequest request, String token) {
		if (token == null || token.isEmpty()) {
			return false;
		}
		HttpSession session = request.getSession(false);
		if (session == null) {
			return false;
		}
		String expected = (String) session.getAttribute(SESSION_ATTRIBUTE);
		if (expected == null) {
			return false;
		}
		// Compared in constant time so the token cannot be guessed byte by byte.
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
	}
}
