package app.session;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.WebDiagram;
import com.vp.vpserver.server.model.WebDiagramCriteria;

import java.io.File;

import org.hibernate.criterion.Restrictions;
import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;
import app.publish.WebDiagramFiles;
import app.render.RenderClient;
import core.log.Log2;

/**
 * Keeps the thumbnails of the web diagrams up to date: every five minutes, the diagrams of every
 * organization changed since the last round whose first thumbnail is missing or older than the
 * change get a thumbnail export scheduled on the render server. Without a render server nothing
 * is done. {@link #shutdown()} ends the thread.
 */
public class DiagramThumbnailUpdateThread extends Thread {

	private static final long INTERVAL = 5 * 60 * 1000L;

	private volatile boolean stopped;
	/** Diagrams changed after this time are checked in the next round. */
	private long checkedUntil = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
	/** Just before the earliest change of a diagram passed over in the current round. */
	private long skippedSince = Long.MAX_VALUE;

	public DiagramThumbnailUpdateThread() {
		super("DiagramThumbnailUpdateThread");
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!stopped) {
			try {
				sleep(INTERVAL);
			} catch (InterruptedException e) {
				continue;
			}
			if (stopped || !RenderClient.instance.isEnabled()) {
				continue;
			}
			long roundStart = System.currentTimeMillis();
			try {
				updateThumbnails(checkedUntil);
				checkedUntil = Math.min(roundStart, skippedSince);
			} catch (Throwable t) {
				Log2.error(t);
			} finally {
				InstanceConfig.setCurrentOrganizationId(null);
				closeSession();
			}
		}
	}

	private void updateThumbnails(long since) throws PersistentException {
		skippedSince = Long.MAX_VALUE;
		VPOrganization[] organizations = new VPOrganizationCriteria().listVPOrganization();
		for (VPOrganization organization : organizations) {
			if (stopped) {
				return;
			}
			InstanceConfig.setCurrentOrganizationId(organization.getId());
			WebDiagramCriteria criteria = new WebDiagramCriteria();
			criteria.status.ne((short) 2);
			criteria.projectId.gt(0);
			criteria.add(Restrictions.gt("lastModifiedAt", since));
			for (WebDiagram diagram : criteria.listWebDiagram()) {
				if (RenderClient.instance.hasScheduledExport(diagram.getProjectId())) {
					skippedSince = Math.min(skippedSince, diagram.getLastModifiedAt() - 1);
					continue;
				}
				TWProject project = TWProjectDAO.loadByProjectId(diagram.getProjectId());
				if (project == null) {
					continue;
				}
				File thumbnail = WebDiagramFiles.getThumbnailFile(project, diagram.getDiagramId(), 1);
				if (!thumbnail.isFile() || thumbnail.lastModified() < diagram.getLastModifiedAt()) {
					RenderClient.instance.scheduleExport(0, organization.getId(), diagram.getProjectId(),
							diagram.getDiagramId(), false, null);
				}
			}
		}
	}

	private static void closeSession() {
		try {
			PersistentSession session = VPServerDesignPersistentManager.instance().getSession(false);
			if (session != null) {
				session.close();
			}
		} catch (PersistentException e) {
			Log2.warn(e);
		}
	}

	/** Ends the thread after the round it is in. */
	public void shutdown() {
		stopped = true;
		interrupt();
	}
}
