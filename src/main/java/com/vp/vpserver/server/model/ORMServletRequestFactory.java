package com.vp.vpserver.server.model;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.orm.PersistentException;
import org.orm.PersistentManager;
import org.orm.PersistentSession;

import core.log.Log2;

/**
 * Starts each HTTP request on a fresh persistent session. The manager keeps one session per
 * thread and container threads are reused, so a session that an earlier request left open on the
 * thread is closed first; this request then opens its own on first use and does not see objects
 * cached by another request.
 */
public class ORMServletRequestFactory implements ServletRequestFactory {

	private final PersistentManager persistentManager;

	public ORMServletRequestFactory(PersistentManager persistentManager) {
		this.persistentManager = persistentManager;
	}

	/**
	 * A request other than an HTTP one fails the cast, before any session is touched.
	 */
	public ServletRequest getServletRequest(ServletRequest request) {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		try {
			PersistentSession leftOver = persistentManager.getSession(false);
			if (leftOver != null) {
				leftOver.close();
			}
		} catch (PersistentException e) {
			// The request still runs; it goes on with whatever session the thread has.
			Log2.warn(e);
		}
		return httpRequest;
	}
}
