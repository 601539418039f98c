/*
 * Answers three permission checks for a user. Each check returns true when the user holds the
 * right directly or any of the user's groups holds it, and stops at the first group that does.
 */
package app.command;

import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserGroup;

public class PermissionChecker {

	public boolean hasCreateTwProjectPermission(VPUser user) {
		if(user.getCreateTWProject()) {
			return true;
		}
		// With no groups the loop is skipped and the user's own flag decides.
		VPUserGroup[] group = user.groups.toArray();
		for(VPUserGroup g:group) {
			if(g.getCreateTWProject()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasUpdateTwProjectPermission(VPUser user) {
		if(user.getUpdateTWProject()) {
			return true;
		}
		VPUserGroup[] group = user.groups.toArray();
		for(VPUserGroup g:group) {
			if(g.getUpdateTWProject()) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasUpdateUserPermission(VPUser user) {
		if(user.getUpdateUser()) {
			return true;
		}
		VPUserGroup[] group = user.groups.toArray();
		for(VPUserGroup g:group) {
			if(g.getUpdateUser()) {
				return true;
			}
		}
		return false;
	}
}
