/*
 * Background thread that walks a map from email to organization id. For each entry, it makes that
 * organization current and looks up the single manager within the active identity provider. It
 * then invites the email's local part as a user on that manager's behalf. A failure for one entry
 * is logged and the loop moves on. The persistence session bound to this thread is closed after
 * the loop, whether it finished or threw.
 */
package app.admin;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;

import java.util.Map;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.command.UserManager;
import app.project.InstanceConfig;
import app.session.SamlLoginHandler;

import core.log.Log2;

class ManagerUpdateThread extends Thread {

	final Map userOrganizationIds;
	final UpdateUserLicenseService owner;
	ManagerUpdateThread(UpdateUserLicenseService owner, String name, Map userOrganizationIds) {
		super(name);
		this.owner = owner;
		this.userOrganizationIds = userOrganizationIds;
	}
	
	@Override
	public void run() {
		try {
			for (Object key : userOrganizationIds.entrySet()) {
				String email = (String) ((Map.Entry) key).getKey();
				InstanceConfig.setCurrentOrganizationId((Integer) ((Map.Entry) key).getValue());
				VPUser manager = null;
				String loginName = email;
				// The login name is the text before the first '@', e.g. jo@host gives jo; with no
				// '@', or with '@' as the first character, the whole email is used.
				int pos = email.indexOf('@');
				if (pos > 0) {
					loginName = email.substring(0, pos);
				}
				try {
					VPUserCriteria criteria = new VPUserCriteria();
					SamlLoginHandler.restrictToActiveIdp(criteria);
					criteria.managerRole.eq(true);
					manager = criteria.uniqueVPUser();
					UserManager.inviteUser(null, manager, loginName, email, null);
				} catch (Exception ex) {
					Log2.info(ex);
				}
			}
		} finally {
			try {
				PersistentSession session = VPServerDesignPersistentManager.instance().getSession(false);
				if (session != null) {
					session.close();
				}
			} catch (PersistentException e) {
				Log2.info(e);
			}
		}
	}
}
