package app.hooks;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import org.orm.PersistentException;

import app.config.IdSequence;

/**
 * The steps that follow the creation of an organization inside its transaction.
 */
public class OrganizationHooks {

	private OrganizationHooks() {
	}

	/**
	 * Switches the id sequence back on, which the creation turned off while it wrote the ids of
	 * the organization's first records; it is seeded anew from the stored ids.
	 */
	public static void update() {
		IdSequence.setEnabled(true);
	}

	/**
	 * Writes the new organization's records to the database within the running transaction, so
	 * that what follows the creation reads them.
	 */
	public static void flush() throws PersistentException {
		VPServerDesignPersistentManager.instance().getSession().flush();
	}
}
