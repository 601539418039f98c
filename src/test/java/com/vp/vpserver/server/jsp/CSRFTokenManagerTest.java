/*
 * Checks that the login form's CSRF token is tied to one session. Issuing it twice to the same
 * session gives the same value, and verification passes only when the request's current session
 * holds the offered token. Sessions and requests are JDK dynamic proxies, so no servlet container
 * runs. The session proxy keeps attributes in a map, and the request proxy returns one fixed
 * session from getSession.
 */
package com.vp.vpserver.server.jsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

/** The login form's token (login.jsp issues it, LoginServlet checks its "csrf" parameter). */
class CSRFTokenManagerTest {

	/** A session that only keeps attributes. */
	static HttpSession session() {
		// The map is captured by this proxy's handler, so every session built here has its own
		// attributes, and an unknown name reads as null.
		Map<String, Object> attributes = new HashMap<>();
		return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class },
				(proxy, method, args) -> switch (method.getName()) {
					case "getAttribute" -> attributes.get(args[0]);
					case "setAttribute" -> attributes.put((String) args[0], args[1]);
					case "removeAttribute" -> attributes.remove(args[0]);
					// hashCode and equals are answered by identity because the default branch
					// returns null, and a proxy throws NullPointerException when null comes back
					// from a method with a primitive return type.
					case "hashCode" -> System.identityHashCode(proxy);
					case "equals" -> proxy == args[0];
					default -> null;
				});
	}

	/** A request whose current session is the given one (null: no session). */
	static HttpServletRequest request(HttpSession session) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getSession") ? session : null);
	}

	@Test
	void tokenIsAcceptedOnlyForTheSessionItWasIssuedTo() {
		HttpSession mine = session();
		HttpSession other = session();
		String token = CSRFTokenManager.getTokenForSession(mine);

		assertEquals(token, CSRFTokenManager.getTokenForSession(mine), "a reloaded login page keeps the token");
		assertTrue(CSRFTokenManager.verifyToken(request(mine), token));

		// At this point only mine has been issued a token, so other has no token attribute.
		assertFalse(CSRFTokenManager.verifyToken(request(other), token), "session without a token");
		String otherToken = CSRFTokenManager.getTokenForSession(other);
		assertNotEquals(token, otherToken);
		// Giving other a token of its own still does not make mine's token valid for it.
		assertFalse(CSRFTokenManager.verifyToken(request(other), token), "another session's token");
		assertFalse(CSRFTokenManager.verifyToken(request(mine), otherToken), "another session's token");
		assertFalse(CSRFTokenManager.verifyToken(request(null), token), "no session");
	}

	@Test
	void missingTokenIsRefused() {
		HttpSession mine = session();
		CSRFTokenManager.getTokenForSession(mine);
		// The session holds a token, yet a missing or empty parameter is refused.
		assertFalse(CSRFTokenManager.verifyToken(request(mine), null));
		assertFalse(CSRFTokenManager.verifyToken(request(mine), ""));
	}
}
