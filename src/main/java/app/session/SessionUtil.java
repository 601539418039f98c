/*
 * Wraps HttpSession attribute access around the ClientSessionInfo that the login helpers store,
 * and answers questions about the logged-in client from it. The session id inside that info links
 * the web session to the server's LicenseHolder session, which DiagramLookup looks up. Rights and
 * admin status are read from the info itself.
 */
package app.session;

import com.vp.vpserver.server.jsp.ClientSessionInfo;
import com.vp.vpserver.server.jsp.UserRightInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import app.user.DiagramLookup;
import app.user.LicenseHolder;

public class SessionUtil {

  public static void setClientSessionInfo(HttpSession session, ClientSessionInfo sessionInfo) {
    session.setAttribute(SessionAttributeKeys.CLIENT_SESSION_INFO, sessionInfo);
  }

  public static ClientSessionInfo getClientSessionInfo(HttpSession session) {
    ClientSessionInfo sessionInfo = (ClientSessionInfo) session.getAttribute(SessionAttributeKeys.CLIENT_SESSION_INFO);
    // A found value is stored back under the same key; a missing one returns null without writing
    // anything.
    if (sessionInfo != null) {
      session.setAttribute(SessionAttributeKeys.CLIENT_SESSION_INFO, sessionInfo);
    }
    return sessionInfo;
  }

  public static void removeAttribute(HttpSession session, String key) {
    session.removeAttribute(key);
  }

  public static Object getAttribute(HttpSession session, String key) {
    return takeAttribute(session, key, false);
  }

  /**
   * The value is read before removal, so with remove true the caller gets it once and the session
   * no longer holds it.
   */
  public static Object takeAttribute(HttpSession session, String key, boolean remove) {
    Object value = session.getAttribute(key);
    if (remove) {
      session.removeAttribute(key);
    }
    return value;
  }

  public static String getSessionId(HttpSession session) {
    ClientSessionInfo clientSessionInfo = getClientSessionInfo(session);
    if (clientSessionInfo != null) {
      return clientSessionInfo.getSessionId();
    }
    return null;
  }

  public static LicenseHolder getUserSession(HttpSession session) {
    String sessionId = SessionUtil.getSessionId(session);
    // Without ClientSessionInfo there is no id and so no lookup, and null is returned.
    if (sessionId != null) {
      return DiagramLookup.getInstance().findSession(sessionId);
    }
    return null;
  }

  public static String getRequestParameter(HttpServletRequest request, String key) {
    return request.getParameter(key);
  }

	/**
	 * Check if the current user has the specified right.
	 * 
	 * @return true if the user has the right, otherwise false.
	 */
	public static boolean hasUserRight(HttpSession session, String key) {

		boolean b = false;
		if (key != null) {
			ClientSessionInfo sessionInfo = SessionUtil.getClientSessionInfo(session);
			if (sessionInfo != null) {

				UserRightInfo[] userRightInfos = sessionInfo.getUserRightInfo();
				if (userRightInfos != null) {
					// The first right with a matching key decides, even if it is disabled; no
					// match, a null key or missing session info gives false.
					for (UserRightInfo info : userRightInfos) {
						if (key.equals(info.getKey())) {
							b = info.isEnable();
							break;
						}
					}
				}
			}
		}
		return b;
	}

	/**
	 * Check if the session is an admin session.
	 * 
	 * @param session
	 * @return true if the session is an admin session, otherwise false.
	 */
	public static boolean isAdminSession(HttpSession session) {

		boolean b = false;
		ClientSessionInfo info = SessionUtil.getClientSessionInfo(session);
		if (info != null) {
			String name = info.getUserName();
			// Case-sensitive match on the user name "Admin", which is the name
			// LoginHelper.startAdminSession logs in with.
			b = "Admin".equals(name);
		}
		return b;
	}

}
