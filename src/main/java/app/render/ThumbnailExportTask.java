package app.render;

import com.google.gson.JsonObject;
import com.vp.vpserver.server.diagram.rest.WDProjectResource;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.WebDiagram;
import com.vp.vpserver.server.model.WebDiagramCriteria;

import java.io.File;
import java.io.IOException;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;
import app.publish.WebDiagramFiles;
import core.log.Log2;

/**
 * Exports the thumbnails of a web diagram through the render server (see
 * {@link RenderClient#scheduleExport}): the latest revision of the diagram goes to the server,
 * and the thumbnails that come back are stored under the project's webdiagram/thumbnails folder.
 * A failed export is tried once more, marked as the last try.
 */
class ThumbnailExportTask implements Runnable {

	private final RenderClient client;
	private final int userId;
	private final int tenantId;
	private final int projectId;
	private final int diagramId;
	private final boolean diagramModified;
	private final JsonObject thumbParams;

	/**
	 * @param userId the user whose change asked for the export
	 * @param tenantId the organization of the project
	 * @param diagramModified whether the diagram's content changed, so that only its changed pages
	 *            are exported
	 * @param thumbParams extra parameters for the render server; may be null
	 */
	ThumbnailExportTask(RenderClient client, int userId, int tenantId, int projectId, int diagramId,
			boolean diagramModified, JsonObject thumbParams) {
		this.client = client;
		this.userId = userId;
		this.tenantId = tenantId;
		this.projectId = projectId;
		this.diagramId = diagramId;
		this.diagramModified = diagramModified;
		this.thumbParams = thumbParams;
	}

	@Override
	public void run() {
		// the export is no longer pending once it runs
		client.scheduledExports.remove(projectId);
		if (!client.isEnabled()) {
			RenderClient.warnMissingRenderUrl();
			return;
		}
		PersistentSession session = null;
		InstanceConfig.setCurrentOrganizationId(tenantId);
		try {
			session = VPServerDesignPersistentManager.instance().getSession();
			TWProject project = TWProjectDAO.loadByProjectId(projectId);
			WebDiagramCriteria criteria = new WebDiagramCriteria();
			criteria.projectId.eq(projectId);
			criteria.diagramId.eq(diagramId);
			criteria.setMaxResults(1);
			WebDiagram diagram = criteria.uniqueWebDiagram();
			if (project == null || diagram == null) {
				Log2.warn("Thumbnail export skipped, diagram " + diagramId + " of project " + projectId + " not found");
				return;
			}
			String xml = WDProjectResource.loadDiagramContent(project, diagramId, diagram.getLatestRevision());
			File thumbnailsDir = WebDiagramFiles.getThumbnailsDir(project);
			thumbnailsDir.mkdirs();
			boolean includeDraft = !diagramModified;
			if (!RenderClient.exportThumbnails(project, xml, thumbnailsDir, diagramId, thumbParams, includeDraft, false)
					&& !RenderClient.exportThumbnails(project, xml, thumbnailsDir, diagramId, thumbParams, includeDraft, true)) {
				Log2.warn("Thumbnail export of diagram " + diagramId + " of project " + projectId + " for user " + userId + " failed");
			}
		} catch (PersistentException | IOException e) {
			Log2.logException(e);
		} finally {
			InstanceConfig.setCurrentOrganizationId(null);
			try {
				if (session != null) {
					session.close();
				}
			} catch (PersistentException e) {
				Log2.logException(e);
			}
		}
	}
}
