/*
 * Names of HttpSession attributes; SessionUtil stores the logged-in client's ClientSessionInfo
 * under CLIENT_SESSION_INFO.
 */
package app.session;

public interface SessionAttributeKeys {
  public static final String CLIENT_SESSION_INFO = "clientSessionInfo";
  public static final String CLIENT_SESSION_PAGE_TYPE = "clientSessionPageType";
  public static final String ATT_LOGIN_PAGE_NAME = "attLoginPageName";
  public static final String ATT_IS_INSTALLING = "attIsInstalling";

}
