package com.vp.vpserver.server.scrum.rest;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.scrum.rest.model.ScClientInfo;

import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.hibernate.Transaction;
import org.orm.PersistentException;

import app.sync.ProjectSessionRegistry;

/**
 * Base of the scrum REST resources: the calling client (browser page), named by the
 * X-VP-Session-Token header, and the notice that a project changed.
 */
public class ScResource {

	/** The calling client's id: the token it was registered under (see ScAuthorizationFilter). */
	@HeaderParam("X-VP-Session-Token")
	protected String _clientId;

	/**
	 * Acts for the given client, for a resource made by another resource rather than by Jersey.
	 */
	public void setClientId(String clientId) {
		_clientId = clientId;
	}

	/**
	 * The calling client.
	 *
	 * @throws WebApplicationException 401 when the client is not registered
	 */
	protected ScClientInfo getClientInfo() {
		ScClientInfo clientInfo = ScClientController.instance().getClient(_clientId);
		if (clientInfo == null) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}
		return clientInfo;
	}

	/**
	 * Tells the pages open on the project (of the current organization) that it changed. Within
	 * an open transaction the notice waits until the transaction is committed, and is dropped when
	 * it is rolled back; an unknown project is ignored.
	 */
	protected static void projectModified(String projectTwId) throws PersistentException {
		TWProject project = TWProjectDAO.loadByTwId(projectTwId);
		if (project != null) {
			projectModified(project.getProjectId());
		}
	}

	/**
	 * As projectModified(String), by project id.
	 */
	protected static void projectModified(final int projectId) throws PersistentException {
		Transaction transaction = VPServerDesignPersistentManager.instance().getSession().getHibernateSession().getTransaction();
		if (transaction == null || !transaction.isActive()) {
			ProjectSessionRegistry.getInstance().notifyProjectModified(projectId);
			return;
		}
		transaction.registerSynchronization(new Synchronization() {

			@Override
			public void beforeCompletion() {
			}

			@Override
			public void afterCompletion(int status) {
				if (status == Status.STATUS_COMMITTED) {
					ProjectSessionRegistry.getInstance().notifyProjectModified(projectId);
				}
			}
		});
	}
}
