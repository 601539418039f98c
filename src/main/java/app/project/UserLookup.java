package app.project;

import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;

import org.orm.PersistentException;

/**
 * Finds users of the current organization.
 */
public class UserLookup {

	private UserLookup() {
	}

	/**
	 * @return the current organization's user with that email address, or null when it has none;
	 * when several accounts share the address, the one made first
	 */
	public static VPUser findByEmail(String email) throws PersistentException {
		if (email == null) {
			return null;
		}
		VPUserCriteria criteria = new VPUserCriteria();
		criteria.createInfoCriteria().email.eq(email.trim());
		criteria.Id.order(true);
		criteria.setMaxResults(1);
		VPUser[] users = criteria.listVPUser();
		return users.length > 0 ? users[0] : null;
	}
}
