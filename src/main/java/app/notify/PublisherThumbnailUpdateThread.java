package app.notify;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramCriteria;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.io.File;
import java.sql.Timestamp;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;
import app.publish.WebDiagramFiles;
import core.log.Log2;

/**
 * Keeps the thumbnails of the published diagrams from going stale: every ten minutes, the stored
 * thumbnails of the diagrams of every organization that were published anew since the last round
 * are deleted when they are older than the diagram, so that they are drawn anew when next shown.
 * {@link #shutdown()} ends the thread.
 */
public class PublisherThumbnailUpdateThread extends Thread {

	private static final long INTERVAL = 10 * 60 * 1000L;

	private volatile boolean stopped;
	/** Diagrams published after this time are checked in the next round. */
	private long checkedUntil = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;

	public PublisherThumbnailUpdateThread() {
		super("PublisherThumbnailUpdateThread");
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
			if (stopped) {
				break;
			}
			long roundStart = System.currentTimeMillis();
			try {
				dropStaleThumbnails(checkedUntil);
				checkedUntil = roundStart;
			} catch (Throwable t) {
				Log2.error(t);
			} finally {
				InstanceConfig.setCurrentOrganizationId(null);
				closeSession();
			}
		}
	}

	private void dropStaleThumbnails(long since) throws PersistentException {
		int count = 0;
		for (VPOrganization organization : new VPOrganizationCriteria().listVPOrganization()) {
			if (stopped) {
				break;
			}
			InstanceConfig.setCurrentOrganizationId(organization.getId());
			TWPublishDiagramCriteria criteria = new TWPublishDiagramCriteria();
			criteria.lastModifiedAt.gt(new Timestamp(since));
			for (TWPublishDiagram diagram : criteria.listTWPublishDiagram()) {
				count += dropStaleThumbnails(diagram);
			}
		}
		if (count > 0) {
			Log2.debug("Deleted " + count + " stale thumbnails of published diagrams");
		}
	}

	/**
	 * Deletes the thumbnails of the published diagram that are older than its last change.
	 *
	 * @return how many were deleted
	 */
	public static int dropStaleThumbnails(TWPublishDiagram diagram) {
		TWProject project = diagram.getProject() != null ? diagram.getProject()
				: diagram.getBranch() != null ? diagram.getBranch().gettWProject() : null;
		if (project == null) {
			return 0;
		}
		long published = diagram.getLastModifiedAt().getTime();
		return deleteOlder(WebDiagramFiles.listThumbnails(project, diagram.getDiagramId()), published)
				+ deleteOlder(WebDiagramFiles.listThumbnailPngs(project, diagram.getDiagramId()), published);
	}

	private static int deleteOlder(File[] files, long time) {
		int count = 0;
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isFile() && files[i].lastModified() < time && files[i].delete()) {
				count++;
			}
		}
		return count;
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
