package com.vp.vpserver.server.jsp;

import com.vp.vpserver.server.model.TWModule;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPServerSession;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserDAO;

import java.sql.Timestamp;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import app.install.TeamworkServerSetup;
import app.license.LicenseManager;
import app.project.InstanceConfig;
import app.project.LoginServlet;
import app.project.LoginSessionHelper;
import app.session.LoginHelper;
import app.session.SessionUtil;

import core.log.Log2;

/**
 * Helpers for the login and start pages: escaping of values put into pages and redirects, what the
 * instance and the browser support, and the "keep me logged in" cookie login.
 */
public class VPServerJSP {

	/** How long a "keep me logged in" cookie stays valid after the login that set it: 30 days. */
	private static final long KEEP_LOGIN_MILLIS = 30L * 24 * 60 * 60 * 1000;

	/**
	 * Escapes the characters that could end an HTML attribute or start a tag or script (&lt; &gt; "
	 * '), so the value can be written into a page or a redirect target. URL characters such as # ?
	 * &amp; = / are kept, and escaping an escaped value changes nothing. Null becomes "", as in a page.
	 */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * True when the instance runs in cloud mode (mode 1).
	 */
	public static boolean isCloud() {
		return InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD;
	}

	/**
	 * True when the current organization lets its members sign in with a Google account.
	 */
	public static boolean supportGoogleLogin() {
		VPOrganization org = InstanceConfig.getCurrentOrganization();
		return org != null && Boolean.TRUE.equals(org.getSupportGoogleAccount());
	}

	public static String getOrganizationName() {
		VPOrganization org = InstanceConfig.getCurrentOrganization();
		return org == null ? null : org.getName();
	}

	public static boolean isBrowserSupportSelriTia(HttpServletRequest request) {
		return !isInternetExplorer(request);
	}

	public static boolean isBrowserSupportTasifier(HttpServletRequest request) {
		return !isInternetExplorer(request);
	}

	public static boolean isBrowserSupportUeXceler(HttpServletRequest request) {
		return !isInternetExplorer(request);
	}

	public static boolean isBrowserSupportDiagram(HttpServletRequest request) {
		return !isInternetExplorer(request);
	}

	/**
	 * The web products need a current browser. Internet Explorer, up to 10 ("MSIE") and 11
	 * ("Trident/"), is the one that is turned away. A request without a User-Agent passes.
	 */
	private static boolean isInternetExplorer(HttpServletRequest request) {
		String userAgent = request.getHeader("User-Agent");
		return userAgent != null && (userAgent.contains("MSIE ") || userAgent.contains("Trident/"));
	}

	/**
	 * True when the request's session is the built-in administrator's session.
	 */
	public static boolean isAdminLogin(HttpServletRequest request) {
		return SessionUtil.isAdminSession(request.getSession());
	}

	/**
	 * Logs the request's session in from its "loginsession" cookie, set by a login with "keep me
	 * logged in". The cookie must match the user's stored server session and be at most 30 days
	 * old, and the user must pass the same checks as a login form: active account with Teamwork
	 * access or system admin, workspace not locked, Teamwork module configured and enabled, server
	 * license valid for everyone but system admins. Returns true when the session is logged in.
	 */
	public static boolean loginByCookie(HttpServletRequest request) {
		Cookie cookie = LoginSessionHelper.findLoginCookie(request);
		if (cookie == null || cookie.getValue() == null || cookie.getValue().isEmpty()) {
			return false;
		}
		try {
			@SuppressWarnings("unchecked")
			List<VPServerSession> sessions = VPServerDesignPersistentManager.instance().getSession()
					.createQuery("from " + VPServerSession.class.getName() + " where SessionId = :sessionId")
					.setString("sessionId", cookie.getValue()).list();
			if (sessions.size() != 1) {
				return false;
			}
			VPServerSession serverSession = sessions.get(0);
			Timestamp loginTime = serverSession.getLoginTime();
			if (loginTime == null || loginTime.getTime() + KEEP_LOGIN_MILLIS < System.currentTimeMillis()) {
				return false;
			}
			if (InstanceConfig.isLocked()) {
				return false;
			}
			VPUser user = VPUserDAO.loadVPUserByORMID(serverSession.getUserId());
			if (user == null || !user.getInfo().getActive()
					|| !(user.getTwActive() && user.getAccessTeamwork() || user.getAdminSystem())) {
				return false;
			}
			TWModule module = TeamworkServerSetup.getModule();
			if (!module.getConfigured() || !module.getEnabled()) {
				return false;
			}

			HttpSession session = request.getSession(true);
			if (user.getAdminSystem()) {
				LoginSessionHelper.setActiveUser(LoginHelper.startAdminSession(session, request.getRemoteAddr(), request.getRequestURL().toString()));
			} else {
				if (!LicenseManager.getInstance().isLicenseValid()) {
					return false;
				}
				// null means the license session was opened
				if (LoginHelper.loginUser(session, request.getRemoteAddr(), user, request.getRequestURL().toString(), "web") != null) {
					return false;
				}
			}
			LoginSessionHelper.performLogin(user, session);
			LoginServlet.initSession(user, request, false);
			return true;
		} catch (Exception e) {
			Log2.logException(e);
			return false;
		}
	}
}
