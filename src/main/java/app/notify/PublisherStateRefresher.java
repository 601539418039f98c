package app.notify;

import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationCriteria;

import org.orm.PersistentException;

import app.project.InstanceConfig;
import core.log.Log2;

/**
 * Brings the in-memory state of the shared-diagram (publisher) clients in line with the database,
 * when the server has been set up or its data replaced: the author lists kept for the clients'
 * logins are dropped for every organization, so they are read anew.
 */
public class PublisherStateRefresher {

	private static final PublisherStateRefresher INSTANCE = new PublisherStateRefresher();

	private PublisherStateRefresher() {
	}

	public static PublisherStateRefresher getInstance() {
		return INSTANCE;
	}

	/** Drops the author lists of all organizations; failures are logged. */
	public void refresh() {
		Integer current = InstanceConfig.hasOrganizationContext() ? Integer.valueOf(InstanceConfig.getCurrentOrganizationId()) : null;
		try {
			for (VPOrganization organization : new VPOrganizationCriteria().listVPOrganization()) {
				InstanceConfig.setCurrentOrganizationId(organization.getId());
				AuthorLookupMapper.refresh();
			}
		} catch (PersistentException e) {
			Log2.error(e);
		} finally {
			InstanceConfig.setCurrentOrganizationId(current);
		}
	}
}
