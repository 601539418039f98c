package app.session;

import com.vp.vpserver.server.jsp.ClientSessionInfo;
import com.vp.vpserver.server.model.VPUser;

import javax.servlet.http.HttpSession;

import app.user.DiagramLookup;
import app.user.LicenseHolder;
import app.user.LoginResult;
import core.protocol.SaveResult;
import common.security.UserKeyDeriver;

/**
 * Contains methods for logging in/out user.
 */
public class LoginHelper {

  /**
   * Start admin session
   * 
   * @param session -
   *        the session representing the HTTP request
   * @param clientIP -
   *        IP address of the client
   * @return the session ID
   */
  public static String startAdminSession(HttpSession session, String clientIP, String token) {
    LoginResult result = DiagramLookup.getInstance().login("Admin", clientIP, true, "web", token);

    LicenseHolder license = result.getLicense();
    ClientSessionInfo sessionInfo = new ClientSessionInfo(license.getId());
    sessionInfo.setUserRightInfo(license.getRightInfos());
    sessionInfo.setActive(license.isActive());
    sessionInfo.setUserId(license.getUserId());
    sessionInfo.setUserName(license.getUserName());

    SessionUtil.setClientSessionInfo(session, sessionInfo);

    return license.getId();
  }

  /**
   * Close user session.
   * 
   * @param sessionId -
   *        session ID
   */
  public static void closeSession(String sessionId) {
    DiagramLookup.getInstance().logout(sessionId);
  }

  /**
   * Login with the specified credential.
   * 
   * @param session -
   *        the session representing the HTTP request
   * @param clientIP -
   *        IP address of the client
   * @return null if login is successful, or an error message if failed
   */
  public static String loginWithPassword(HttpSession session, String clientIP, String username, String password,
          String token) {

		String key = UserKeyDeriver.deriveKey(password, username);
		String[] justification = { null };

    SaveResult saveResult = DiagramLookup.getInstance().checkUser(username);

    if (!saveResult.isSuccess()) {
			String msg = saveResult.getMessage();
			if (msg == null) {
				msg = "Login failed.";
			}
			return msg;
		}

    LicenseHolder license = DiagramLookup.getInstance().login(username, null, key, password, clientIP, justification,
            "20220523", null, "web", token, null, null, null, true);
    if (license != null) {
      ClientSessionInfo sessionInfo = new ClientSessionInfo(license.getId());
      sessionInfo.setUserRightInfo(license.getRightInfos());
      sessionInfo.setActive(license.isActive());
      sessionInfo.setUserId(license.getUserId());
      sessionInfo.setUserName(license.getUserName());

      SessionUtil.setClientSessionInfo(session, sessionInfo);
      return null;
    } else {
			String msg = justification[0];
			if (msg == null) {
				msg = "Login failed.";
			}
			return msg;
    }
  }

  /**
   * Login with the specified user.
   * 
   * @param session -
   *        the session representing the HTTP request
   * @param clientIP -
   *        IP address of the client
   * @param userInfo -
   *        user info
   * @return null if login is successful, or an error message if failed
   */
  public static String loginUser(HttpSession session, String clientIP, VPUser userInfo, String token, String type) {
    String[] justification = { null };

    SaveResult saveResult = DiagramLookup.getInstance().checkUser(userInfo.getInfo().getEmail());

    if (!saveResult.isSuccess()) {
			String msg = saveResult.getMessage();
			if (msg == null) {
				msg = "Login failed.";
			}
      return msg;
    }

    LoginResult result = DiagramLookup.getInstance().login(userInfo.getInfo().getEmail(), clientIP, "web".equals(type), type,
            token);
    LicenseHolder license = result.getLicense();
    if (license != null) {
      ClientSessionInfo sessionInfo = new ClientSessionInfo(license.getId());
      sessionInfo.setUserRightInfo(license.getRightInfos());
      sessionInfo.setActive(license.isActive());
      sessionInfo.setUserId(license.getUserId());
      sessionInfo.setUserName(license.getUserName());

      SessionUtil.setClientSessionInfo(session, sessionInfo);
      return null;
    } else {
      if (result.getErrorMessage() != null) {
        justification[0] = result.getErrorMessage();
      }
			String msg = justification[0];
			if (msg == null) {
				msg = "Login failed.";
			}
			return msg;
    }
  }
}
