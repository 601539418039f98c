/*
 * Keeps login state in HTTP session attributes and derives user permissions. performLogin writes
 * the login flag, the request's server name, a permission object built from the user and its
 * groups, and the user's name and ids. The getters then read these attributes back. Most of them
 * first call isLoggedIn, which also requires the current request's server name to equal the stored
 * domain. They return null, -1 or false otherwise. One static field holds an active user name
 * shared by every session and thread, and logout clears it.
 */
package app.project;

import com.vp.vpserver.server.jsp.UserPermission;
import com.vp.vpserver.server.model.VPServerDesignFilter;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserGroup;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import app.user.DiagramLookup;
import core.log.Log2;

/**
 * <pre>
 * Helper class to manage login session.
 * 
 * Session attribute keys are::
 * - login: true or null
 * - domain: server name
 * - permission
 * - username
 * - userid
 * - userinfoid
 * - fromVp
 * - projectId
 * - matrixUserId, matrixDeviceId, matrixAccessToken
 * 
 * </pre>
 */
public class LoginSessionHelper {
	
	/**
	 * Static, so a single value is shared by all requests. It is set only through setActiveUser
	 * and cleared on logout.
	 */
	private static String activeUser;

	public static UserPermission performLogin(VPUser applicationUsr, HttpSession session) {
		Log2.debug("login...."+ session.getId()+"; "+applicationUsr.getInfo().getEmail()+"; "+applicationUsr.getAccessTeamwork());
		session.setAttribute("login", true);
		// The stored domain ties the session to this server name. isLoggedIn rejects the session
		// when a request arrives under a different name.
		session.setAttribute("domain", VPServerDesignFilter.getServletRequest().getServerName());
		
		UserPermission permission = buildPermission(applicationUsr);
		session.setAttribute("permission", permission);
		session.setAttribute("username", applicationUsr.getInfo().getName());
		session.setAttribute("userid", applicationUsr.getId());
		session.setAttribute("userinfoid", applicationUsr.getInfo().getUserInfoId());
		
		return permission;
	}
	
	/**
	 * The permission of the user that a session of DiagramLookup (its id) is signed in as.
	 */
	public static UserPermission buildPermission(String sessionId) {
		return buildPermission(DiagramLookup.getInstance().findSession(sessionId).getUser());
	}

	/**
	 * Admin, viewer, system and manager roles are copied from the user alone. Each project, user,
	 * work-item, plugin and template permission starts from the user's own flag and is raised to
	 * true by the first group that grants it. For example, a user without create-project rights in
	 * a group that has them gets twCreateProject true.
	 */
	public static UserPermission buildPermission(VPUser applicationUsr) {
		UserPermission permission = new UserPermission();
		
		permission.setAdminSystem(applicationUsr.getAdminSystem());
		permission.setAdminRole(applicationUsr.getAdminRole());
		permission.setPmViewer(applicationUsr.getPmViewer());
		permission.setSystemUser(applicationUsr.getSystemUser());
		permission.setManagerRole(applicationUsr.getManagerRole());

		boolean twCreateProject = applicationUsr.getCreateTWProject();
		for (VPUserGroup group : applicationUsr.groups.toArray()) {
			if (group.getCreateTWProject()) {
				twCreateProject = true;
				break;
			}
		}

		boolean twUpdateProject = applicationUsr.getUpdateTWProject();
		for (VPUserGroup group : applicationUsr.groups.toArray()) {
			if (group.getUpdateTWProject()) {
				twUpdateProject = true;
				break;
			}
		}

		boolean twDeleteProject = applicationUsr.getDeleteTWProject();
		for (VPUserGroup group : applicationUsr.groups.toArray()) {
			if (group.getDeleteTWProject()) {
				twDeleteProject = true;
				break;
			}
		}

		boolean twCreateUser = applicationUsr.getCreateUser();
		for (VPUserGroup group : applicationUsr.groups.toArray()) {
			if (group.getCreateUser()) {
				twCreateUser = true;
				break;
			}
		}

		boolean twUpdateUser = applicationUsr.getUpdateUser();
		for (VPUserGroup group : applicationUsr.groups.toArray()) {
			if (group.getUpdateUser()) {
				twUpdateUser = true;
				break;
			}
		}

		boolean twDeleteUser = applicationUsr.getDeleteUser();
		for (VPUserGroup group : applicationUsr.groups.toArray()) {
			if (group.getManageGroup()) {
				twDeleteUser = true;
				break;
			}
		}

		boolean manageJITWorkItems = applicationUsr.getManageJITWorkItems();
		for (VPUserGroup group : applicationUsr.groups.toArray()) {
			if (group.getManageJITWorkItems()) {
				manageJITWorkItems = true;
				break;
			}
		}
		boolean managePlugins = applicationUsr.getManagePlugins();
		for (VPUserGroup group : applicationUsr.groups.toArray()) {
			if (group.getManagePlugins()) {
				managePlugins = true;
				break;
			}
		}

		boolean manageTemplateProjects = applicationUsr.getManageTemplateProjects();
		for (VPUserGroup group : applicationUsr.groups.toArray()) {
			if (group.getManageTemplateProjects()) {
				manageTemplateProjects = true;
				break;
			}
		}
		
		permission.setTwCreateProject(twCreateProject);
		permission.setTwUpdateProject(twUpdateProject);
		permission.setTwDeleteProject(twDeleteProject);
		permission.setTwCreateUser(twCreateUser);
		permission.setTwUpdateUser(twUpdateUser);
		permission.setTwDeleteUser(twDeleteUser);
		permission.setManageJITWorkItems(manageJITWorkItems);
		permission.setManagePlugins(managePlugins);
		permission.setManageTemplateProjects(manageTemplateProjects);
		
		return permission;
	}
	
	/**
	 * Invalidates the session and clears the shared active user. If the login cookie is present,
	 * it is sent back with max age 0 so the browser drops it.
	 */
	public static void logout(HttpServletRequest request, HttpServletResponse response) {
		request.getSession().invalidate();
		activeUser = null;
		Cookie cookie = findLoginCookie(request);
		if(cookie != null) {
			cookie.setMaxAge(0);
			response.addCookie(cookie);
		}
	}
	
	/**
	 * Returns the first cookie named "loginsession", or null when the request has no cookies or no
	 * match.
	 */
	public static Cookie findLoginCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals("loginsession")) {
					return cookies[i];
				}
			}
		}
		return null;
	}

	public static String getUsername(HttpSession session) {
		if(! isLoggedIn(session)) return null;
		return (String) session.getAttribute("username");
	}

	/**
	 * Returns -1 when not logged in. Otherwise it expects the Integer stored by performLogin, so a
	 * missing attribute would fail on unboxing.
	 */
	public static int getUserInfoId(HttpSession session) {
		if(! isLoggedIn(session)) return -1;
		return ((Integer) session.getAttribute("userinfoid")).intValue();
	}

	public static int getUserId(HttpSession session) {
		if(! isLoggedIn(session)) return -1;
		return ((Integer) session.getAttribute("userid")).intValue();
	}

	public static boolean isAdminSystem(HttpSession session) {
		if(! isLoggedIn(session)) return false;
		return getPermission(session).isAdminSystem();
	}

	public static boolean isAdminRole(HttpSession session) {
		if(! isLoggedIn(session)) return false;
		return getPermission(session).isAdminRole();
	}

	public static boolean isSystemUser(HttpSession session) {
		if(! isLoggedIn(session)) return false;
		return getPermission(session).isSystemUser();
	}

	public static boolean isManagerRole(HttpSession session) {
		if(! isLoggedIn(session)) return false;
		return getPermission(session).isManagerRole();
	}
	
	/**
	 * Needs login to equal Boolean.TRUE. A session without a domain passes, but one logged in
	 * under host "a" fails when the request arrives via host "b".
	 */
	public static boolean isLoggedIn(HttpSession session) {
		Object login = session.getAttribute("login");
		Object domain = session.getAttribute("domain");
		return Boolean.TRUE.equals(login) && (domain == null || VPServerDesignFilter.getServletRequest().getServerName().equals(domain));
	}

	public static void setActiveUser(String activeUser) {
		LoginSessionHelper.activeUser = activeUser;
	}

	public static String getActiveUser() {
		return activeUser;
	}

	/**
	 * Does not check isLoggedIn, so it returns whatever permission object the session holds, or
	 * null.
	 */
	public static UserPermission getPermission(HttpSession session) {
		UserPermission permobj = (UserPermission) session.getAttribute("permission");
		if (permobj != null) {
			//TODO: why need to set again?
			session.setAttribute("permission", permobj);
		}
		return permobj;
	}
	
	/**
	 * Can be set without a login, but isFromVp reports true only for a logged-in session.
	 */
	public static void markFromVp(HttpSession session) {
		session.setAttribute("fromVp", Boolean.valueOf(true));
	}

	public static boolean isFromVp(HttpSession session) {
		if(! isLoggedIn(session)) return false;

		Object obj = session.getAttribute("fromVp");
		return Boolean.TRUE.equals(obj);
	}
	
	/**
	 * Stored with no login check. getProjectId returns it only while logged in.
	 */
	public static void setProjectId(HttpSession session, String projectId) {
		session.setAttribute("projectId", projectId);
	}
	
	public static String getProjectId(HttpSession session) {
		if(! isLoggedIn(session)) return null;
		return (String) session.getAttribute("projectId");
	}
	
	/**
	 * The three values are stored as given. Each getter below returns null unless the session is
	 * logged in.
	 */
	public static void setMatrixCredentials(HttpSession session, String userId, String deviceId, String accessToken) {
		session.setAttribute("matrixUserId", userId);
		session.setAttribute("matrixDeviceId", deviceId);
		session.setAttribute("matrixAccessToken", accessToken);
	}
	
	public static String getMatrixAccessToken(HttpSession session) {
		if(! isLoggedIn(session)) return null;
		return (String) session.getAttribute("matrixAccessToken");
	}
	
	public static String getMatrixUserId(HttpSession session) {
		if(! isLoggedIn(session)) return null;
		return (String) session.getAttribute("matrixUserId");
	}
	
	public static String getMatrixDeviceId(HttpSession session) {
		if(! isLoggedIn(session)) return null;
		return (String) session.getAttribute("matrixDeviceId");
	}
	
}
