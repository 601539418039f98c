/*
 * Static guards that request-handling code calls before doing work. Each guard either returns
 * normally or throws AuthorizationException with a message for the caller. Role checks read flags
 * from the HTTP session through LoginSessionHelper. checkUserAction reads a UserPermission object
 * from the session. checkDiagramAccess runs a chain of database queries and stops at the first one
 * that finds a grant. No method returns a result, so callers depend on the exception to stop the
 * request.
 */
package app.project;

import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.server.jsp.UserPermission;
import com.vp.vpserver.server.model.TWPublishSharedDiagramCriteria;
import com.vp.vpserver.server.model.TWPublisherGroupViewerCriteria;
import com.vp.vpserver.server.model.TWPublisherViewerCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

public class AuthorizationChecks {

	/**
	 * With requireAdminRole false, only a login is needed. With true, the session must also be
	 * admin-system or manager. Unlike checkAdminRole, this check does not consult isAdminRole.
	 */
	public static void checkLoggedIn(HttpServletRequest request, boolean requireAdminRole) throws AuthorizationException {
		if (!LoginSessionHelper.isLoggedIn(request.getSession())) {
			throw new AuthorizationException("Not logged in");
		}
		// Throws only when an admin is required and the session is neither admin-system nor
		// manager.
		if (requireAdminRole && !LoginSessionHelper.isAdminSystem(request.getSession()) && !LoginSessionHelper.isManagerRole(request.getSession())) {
			throw new AuthorizationException("Require admin login");
		}
	}
	
	public static void checkLoggedIn(HttpServletRequest request) throws AuthorizationException {
		checkLoggedIn(request, false);
	}
	
	/**
	 * A manager passes without the admin-role flag only when the instance runs in teamwork mode.
	 * For example, a manager in another mode who lacks the admin role is rejected.
	 */
	public static void checkAdminRole(HttpServletRequest request) throws AuthorizationException {
		if (!LoginSessionHelper.isLoggedIn(request.getSession())) {
			throw new AuthorizationException("Not logged in");
		}
		// If the manager-in-teamwork test fails, the admin-role flag decides the outcome.
		if (!(LoginSessionHelper.isManagerRole(request.getSession()) && InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_TEAMWORK)) {
			if (!LoginSessionHelper.isAdminRole(request.getSession())) {
				throw new AuthorizationException("Require admin role");
			}
		}
	}
	
	/**
	 * Any one of the four roles is enough to pass.
	 */
	public static void checkPermission(HttpServletRequest request) throws AuthorizationException {
		if (!LoginSessionHelper.isLoggedIn(request.getSession())) {
			throw new AuthorizationException("Not logged in");
		}
		if (!LoginSessionHelper.isAdminSystem(request.getSession()) && !LoginSessionHelper.isAdminRole(request.getSession()) && 
			!LoginSessionHelper.isSystemUser(request.getSession()) && !LoginSessionHelper.isManagerRole(request.getSession())
		) {
			throw new AuthorizationException("Permission denied");
		}
	}

	/**
	 * A null permission object is treated as not logged in. An admin-system user skips every
	 * action check. Actions are matched by exact, case-sensitive string equality. An action string
	 * other than the six listed is not checked, and the method returns normally.
	 */
	public static void checkUserAction(HttpServletRequest request, String action) throws AuthorizationException {
		UserPermission userPermission = LoginSessionHelper.getPermission(request.getSession());
		if (userPermission == null) {
			throw new AuthorizationException("Not logged in");
		}
		if (!userPermission.isAdminSystem()) {
			if ("Create user".equals(action)) {
				if (!userPermission.isTwCreateUser()) {
					throw new AuthorizationException("You do not have create user permission.");
				}
			} else if ("Update user".equals(action)) {
				if (!userPermission.isTwUpdateUser()) {
					throw new AuthorizationException("You do not have update user permission.");
				}
			} else if ("Delete user".equals(action)) {
				if (!userPermission.isTwDeleteUser()) {
					throw new AuthorizationException("You do not have delete user permission.");
				}
			} else if ("Create project".equals(action)) {
				if (!userPermission.isTwCreateProject()) {
					throw new AuthorizationException("You do not have create project permission.");
				}
			} else if ("Update project".equals(action)) {
				if (!userPermission.isTwUpdateProject()) {
					throw new AuthorizationException("You do not have update project permission.");
				}
			} else if ("Delete project".equals(action)) {
				if (!userPermission.isTwDeleteProject()) {
					throw new AuthorizationException("You do not have delete project permission.");
				}
			}
		}
	}
	
	/**
	 * No diagramId is passed, so the shared-diagram query is skipped and only project-level grants
	 * count.
	 */
	public static void checkDiagramAccess(HttpServletRequest request, String twProjectId) throws AuthorizationException, PersistentException {
		int userId = LoginSessionHelper.getUserId(request.getSession());
		checkDiagramAccess(userId, twProjectId, null);
	}
	
	public static void checkDiagramAccess(HttpServletRequest request, String twProjectId, Integer diagramId) throws AuthorizationException, PersistentException {
		int userId = LoginSessionHelper.getUserId(request.getSession());
		checkDiagramAccess(userId, twProjectId, diagramId);
	}
	
	/**
	 * Access is granted by the first query that matches, in this order: the diagram shared with
	 * the user, then direct user membership, group membership, publisher viewer and publisher
	 * group viewer. Each of the last four is tried twice. The first try matches twProjectId
	 * against the project's own TwId. The second try matches it against the TwId of the branch
	 * joined from the project.
	 */
	public static void checkDiagramAccess(int userId, String twProjectId, Integer diagramId) throws AuthorizationException, PersistentException {
		if (diagramId != null) {
			TWPublishSharedDiagramCriteria crit = new TWPublishSharedDiagramCriteria();
			crit.publishDiagramId.eq(diagramId);
			crit.createSharedToCriteria().userId.eq(userId);
			// The row-count projection makes the query return one Number instead of loading rows.
			crit.setProjection(Projections.rowCount());
			List list = crit.list();
			// Guards against both an empty result and a count of zero.
			if (list.size() > 0 && ((Number)list.get(0)).intValue() > 0) {
				// the diagram is shared with this user
				return;
			}
		}
		
		{	
			// Each check sits in its own braces so that every block can reuse the name crit.
			VPUser_TWProjectCriteria crit = new VPUser_TWProjectCriteria();
			crit.createTWProjectCriteria().TwId.eq(twProjectId);
			crit.createVPUserCriteria().Id.eq(userId);
			if (crit.listVPUser_TWProject().length > 0) {
				return;
			}
		}
		
		{
			VPUser_TWProjectCriteria crit = new VPUser_TWProjectCriteria();
			crit.createTWProjectCriteria().createTWBranchCriteria().TwId.eq(twProjectId);
			crit.createVPUserCriteria().Id.eq(userId);
			if (crit.listVPUser_TWProject().length > 0) {
				return;
			}
		}
		
		{
			VPUserGroup_TWProjectCriteria crit = new VPUserGroup_TWProjectCriteria();
			crit.createTWProjectCriteria().TwId.eq(twProjectId);
			crit.createVPUserGroupCriteria().createUsersCriteria().Id.eq(userId);
			if (crit.listVPUserGroup_TWProject().length > 0) {
				return;
			}
		}
		
		{
			VPUserGroup_TWProjectCriteria crit = new VPUserGroup_TWProjectCriteria();
			crit.createTWProjectCriteria().createTWBranchCriteria().TwId.eq(twProjectId);
			crit.createVPUserGroupCriteria().createUsersCriteria().Id.eq(userId);
			if (crit.listVPUserGroup_TWProject().length > 0) {
				return;
			}
		}
		
		{
			TWPublisherViewerCriteria crit = new TWPublisherViewerCriteria();
			crit.createProjectCriteria().TwId.eq(twProjectId);
			crit.createUserCriteria().Id.eq(userId);
			if (crit.listTWPublisherViewer().length > 0) {
				return;
			}
		}
		
		{
			TWPublisherViewerCriteria crit = new TWPublisherViewerCriteria();
			crit.createProjectCriteria().createTWBranchCriteria().TwId.eq(twProjectId);
			crit.createUserCriteria().Id.eq(userId);
			if (crit.listTWPublisherViewer().length > 0) {
				return;
			}
		}
		
		{
			TWPublisherGroupViewerCriteria crit = new TWPublisherGroupViewerCriteria();
			crit.createProjectCriteria().TwId.eq(twProjectId);
			crit.createUserGroupCriteria().createUsersCriteria().Id.eq(userId);
			if (crit.listTWPublisherGroupViewer().length > 0) {
				return;
			}
		}
		
		{
			TWPublisherGroupViewerCriteria crit = new TWPublisherGroupViewerCriteria();
			crit.createProjectCriteria().createTWBranchCriteria().TwId.eq(twProjectId);
			crit.createUserGroupCriteria().createUsersCriteria().Id.eq(userId);
			if (crit.listTWPublisherGroupViewer().length > 0) {
				return;
			}
		}
		
		// Reached only when all eight project-level queries found nothing, and the shared-diagram
		// check, if a diagramId was given, found no share.
		throw new AuthorizationException("You are not permitted to view this diagram.");
	}
	
}
