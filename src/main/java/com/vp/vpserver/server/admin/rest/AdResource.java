/*
 * Base for admin REST resources: subclasses call its guards at the start of an endpoint, and they
 * throw UnauthorizedException when no one is logged in or ForbiddenException when a right is
 * missing. The teamwork checks share one pattern. A missing UserPermission counts as not logged
 * in, and system admins and manager-role users pass. Everyone else needs the flag that check
 * names. ensureEnoughSpace turns a disk quota failure into a 400.
 */
package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.client.rpc.DiskUsageException;
import com.vp.vpserver.server.jsp.UserPermission;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPUser_TWProject;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.ForbiddenException;

import app.project.LoginSessionHelper;
import app.project.InstanceConfig;
import app.config.OrganizationManager;
import app.session.SessionUtil;
import app.user.DiagramLookup;
import app.user.LicenseHolder;

public abstract class AdResource {

    /**
     * Maps the flag to Admin or User; once the check passes, a license holder registered for this
     * session id is refreshed through DiagramLookup.
     */
    protected void checkLogin(HttpServletRequest request, boolean adminRequired) {
        checkLogin(request, adminRequired ? RoleType.Admin : RoleType.User);
        LicenseHolder licenseHolder = DiagramLookup.getInstance().findSession(SessionUtil.getSessionId(request.getSession()));
        if (licenseHolder != null) {
        	DiagramLookup.getInstance().refresh(licenseHolder, false);
        }
	}
	
	/**
	 * User needs only a login. Manager needs the admin role or system admin. Admin needs system
	 * admin, or the admin role while the instance runs in teamwork mode, so an admin-role user in
	 * cloud mode gets 403.
	 */
	protected void checkLogin(HttpServletRequest request, RoleType roleType) {
    	if (!LoginSessionHelper.isLoggedIn(request.getSession())) {
    		throw new UnauthorizedException("Not logged in");
    	}
    	if (roleType == RoleType.Manager) {
    		if (!LoginSessionHelper.isAdminRole(request.getSession())
    				&& !LoginSessionHelper.isAdminSystem(request.getSession())) {
    			throw new ForbiddenException("Require admin login");
    		}
    	} else if (roleType == RoleType.Admin) {
    		if ((!LoginSessionHelper.isAdminRole(request.getSession()) || InstanceConfig.getInstance().getMode() != InstanceConfig.MODE_TEAMWORK)
        			&& !LoginSessionHelper.isAdminSystem(request.getSession())) {
    			throw new ForbiddenException("Require admin login");
    		}
    	}
    }
	
	/**
	 * The message text picks the flag to test; any text outside the six listed ones needs only a
	 * login.
	 */
	protected void checkTeamwork(HttpServletRequest request, String message) {
		UserPermission info = LoginSessionHelper.getPermission(request.getSession());
		if (info == null) {
    		throw new UnauthorizedException("Not logged in");
    	}
		if (info.isAdminSystem() || info.isManagerRole()) {
			return;
		}
		if ("Create user".equals(message)) {
			if (!info.isTwCreateUser()) {
				throw new ForbiddenException("You do not have create user permission.");
			}
		} else if ("Update user".equals(message)) {
			if (!info.isTwUpdateUser()) {
				throw new ForbiddenException("You do not have update user permission.");
			}
		} else if ("Delete user".equals(message)) {
			if (!info.isTwDeleteUser()) {
				throw new ForbiddenException("You do not have delete user permission.");
			}
		} else if ("Create project".equals(message)) {
			if (!info.isTwCreateProject()) {
				throw new ForbiddenException("You do not have create project permission.");
			}
		} else if ("Update project".equals(message)) {
			if (!info.isTwUpdateProject()) {
				throw new ForbiddenException("You do not have update project permission.");
			}
		} else if ("Delete project".equals(message)) {
			if (!info.isTwDeleteProject()) {
				throw new ForbiddenException("You do not have delete project permission.");
			}
		}
	}

	protected void checkTeamworkManageJIT(HttpServletRequest request) {
		UserPermission info = LoginSessionHelper.getPermission(request.getSession());
		if (info == null) {
    		throw new UnauthorizedException("Not logged in");
    	}
		if (info.isAdminSystem() || info.isManagerRole()) {
			return;
		}
		if (!info.isManageJITWorkItems()) {
			throw new ForbiddenException("You do not have manage work items permission.");
		}
	}

	protected void checkTeamworkManagePlugins(HttpServletRequest request) {
		UserPermission info = LoginSessionHelper.getPermission(request.getSession());
		if (info == null) {
    		throw new UnauthorizedException("Not logged in");
    	}
		if (info.isAdminSystem() || info.isManagerRole()) {
			return;
		}
		if (!info.isManagePlugins()) {
			throw new ForbiddenException("You do not have manage plugins permission.");
		}
	}

	protected void checkTeamworkManageTemplateProjects(HttpServletRequest request) {
		UserPermission info = LoginSessionHelper.getPermission(request.getSession());
		if (info == null) {
    		throw new UnauthorizedException("Not logged in");
    	}
		if (info.isAdminSystem() || info.isManagerRole()) {
			return;
		}
		if (!info.isManageTemplateProjects()) {
			throw new ForbiddenException("You do not have manage project templates permission.");
		}
	}

	protected void checkTeamworkManageMember(HttpServletRequest request) {
		UserPermission info = LoginSessionHelper.getPermission(request.getSession());
		if (info == null) {
    		throw new UnauthorizedException("Not logged in");
    	}
		if (info.isAdminSystem() || info.isManagerRole()) {
			return;
		}
		// Any one of the create, update or delete user flags is enough.
		if (!info.isTwCreateUser() && !info.isTwUpdateUser() && !info.isTwDeleteUser()) {
			throw new ForbiddenException("You do not have manage user permission.");
		}
	}

	protected void checkTeamworkManageProject(HttpServletRequest request) {
		UserPermission info = LoginSessionHelper.getPermission(request.getSession());
		if (info == null) {
    		throw new UnauthorizedException("Not logged in");
    	}
		if (info.isAdminSystem() || info.isManagerRole()) {
			return;
		}
		// Any one of the create, update or delete project flags is enough.
		if (!info.isTwCreateProject() && !info.isTwUpdateProject() && !info.isTwDeleteProject()) {
			throw new ForbiddenException("You do not have manage project permission.");
		}
	}

	protected void checkTeamworkUpdateProject(HttpServletRequest request, TWProject project) {
		UserPermission info = LoginSessionHelper.getPermission(request.getSession());
		if (info == null) {
    		throw new UnauthorizedException("Not logged in");
    	}
		if (info.isAdminSystem() || info.isManagerRole()) {
			return;
		}
		// Without the global update flag, the user still passes when their project membership has
		// manageMember true; a null manageMember counts as false.
		if (!info.isTwUpdateProject()) {
			int userInfoId = LoginSessionHelper.getUserInfoId(request.getSession());
			for (VPUser_TWProject pu : project.vPUser_TWProject.toArray()) {
				if (pu.getvPUser().getInfo().getUserInfoId() == userInfoId) {
					if (pu.getManageMember() != null && pu.getManageMember()) {
						return;
					}
				}
			}
			throw new ForbiddenException("You do not have update project permission.");
		}
	}
	
    /**
     * Asks OrganizationManager whether an upload of this size fits and reports a
     * DiskUsageException as 400 with its message.
     */
    protected void ensureEnoughSpace(long uploadFileSize) {
    	try {
			OrganizationManager.checkUploadAllowed(uploadFileSize);
		} catch (DiskUsageException e) {
			throw new BadRequestException(e.getMessage());
		}
    }
}
