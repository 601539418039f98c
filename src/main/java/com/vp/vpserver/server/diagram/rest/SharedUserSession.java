package com.vp.vpserver.server.diagram.rest;

import javax.servlet.http.HttpSession;

/**
 * The part of an HTTP session that belongs to a user who came in through a shared diagram and is
 * not a member of this workspace: the base URL of the workspace the user belongs to.
 */
public class SharedUserSession {

	/** Session attribute that holds the shared user's own workspace URL. */
	static final String BASE_URL_ATTRIBUTE = SharedUserSession.class.getName() + ".baseUrl";

	private final HttpSession session;

	public SharedUserSession(HttpSession session) {
		this.session = session;
	}

	/**
	 * The shared user's own workspace URL, always ending with "/", or null when the session is not
	 * a shared user's.
	 */
	public String getBaseUrl() {
		Object value = session.getAttribute(BASE_URL_ATTRIBUTE);
		if (!(value instanceof String) || ((String) value).isEmpty()) {
			return null;
		}
		String baseUrl = (String) value;
		return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
	}
}
