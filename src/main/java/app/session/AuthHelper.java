package app.session;

import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.server.model.VPRole;
import com.vp.vpserver.server.model.VPRoleDAO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.orm.PersistentException;

import app.project.InstanceConfig;
import app.project.LoginSessionHelper;
import app.user.DiagramLookup;

/**
 * Authorization chores: checking that a request comes from a signed-in user, making roles, and
 * bringing open sessions up to date after memberships changed.
 */
public class AuthHelper
{
	/**
	 * @param adminRequired whether the user must be an administrator (system or role)
	 * @throws AuthorizationException when the request's session is not signed in, or not as an
	 * administrator when one is required
	 */
	public static void requireLogin(HttpServletRequest request, boolean adminRequired) throws AuthorizationException
	{
		HttpSession session = request.getSession(false);
		if (session == null || !LoginSessionHelper.isLoggedIn(session))
		{
			throw new AuthorizationException("Not logged in");
		}
		if (adminRequired && !LoginSessionHelper.isAdminSystem(session) && !LoginSessionHelper.isAdminRole(session))
		{
			throw new AuthorizationException("Administrator required");
		}
	}

	/**
	 * Reloads the users of the open sessions, so changed memberships and rights take effect.
	 *
	 * @param allSessions whether every open session is refreshed; false leaves them as they are
	 */
	public static void refresh(boolean allSessions)
	{
		if (allSessions)
		{
			DiagramLookup.getInstance().refreshAll();
		}
	}

	/**
	 * Creates and saves a role of the current organization with the given rights, in the order of
	 * the role's fields.
	 */
	public VPRole createRole(String name, String description, boolean systemRole, boolean active, boolean adminSystem, boolean adminRole,
		boolean createUser, boolean updateUser, boolean deleteUser, boolean accessTeamwork, boolean createTWProject,
		boolean updateTWProject, boolean deleteTWProject, boolean accessElaborview, boolean evProjectOwner, boolean evReviewer)
		throws PersistentException
	{
		VPRole role = VPRoleDAO.createVPRole();
		role.setName(name);
		role.setDescription(description);
		role.setSystemRole(systemRole);
		role.setActive(active);
		role.setAdminSystem(adminSystem);
		role.setAdminRole(adminRole);
		role.setCreateUser(createUser);
		role.setUpdateUser(updateUser);
		role.setDeleteUser(deleteUser);
		role.setAccessTeamwork(accessTeamwork);
		role.setCreateTWProject(createTWProject);
		role.setUpdateTWProject(updateTWProject);
		role.setDeleteTWProject(deleteTWProject);
		role.setAccessElaborview(accessElaborview);
		role.setEvProjectOwner(evProjectOwner);
		role.setEvReviewer(evReviewer);
		role.setOrgId(InstanceConfig.getCurrentOrganizationId());
		VPRoleDAO.save(role);
		return role;
	}
}
