/*
 * Runnable that renders one or more pages of a form, website or diagram through the render server
 * and stores each result as an SVG thumbnail. For each page it builds a URL on the tenant's domain
 * that carries a session value, and picks the wait parameter by render type. It then downloads the
 * screenshot and wraps it with RenderClient.writeSvgImage. The tenant binding and the session are
 * released in finally.
 */
package app.render;

import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;
import app.project.LoginServlet;
import app.publish.WebDiagramFiles;

import core.log.Log2;

// renders form, website and diagram pages to image files
class PageRenderTask implements Runnable {
	
	/**
	 * 2 selects the form print preview, 9 the website preview, and any other value a diagram page.
	 */
	private short renderType;
	private String typeName;
	private int tenantId;
	private int projectId;
	private int userId;
	private int diagramId;
	private int pageCount;
	
	public PageRenderTask(short renderType, String typeName, int userId, int tenantId, int projectId, int diagramId, int pageCount) {
		super();
		this.renderType = renderType;
		this.typeName = typeName;
		this.userId = userId;
		this.tenantId = tenantId;
		this.projectId = projectId;
		this.diagramId = diagramId;
		// Clamped so at least one page renders, e.g. 0 or -3 become 1.
		this.pageCount = Math.max(1, pageCount);
	}
	
	@Override
	public void run() {
		PersistentSession session = null;
		InstanceConfig.setCurrentOrganizationId(tenantId);
		try {
			session = VPServerDesignPersistentManager.instance().getSession();

			if (RenderClient.baseUrl != null) {
				String domain = InstanceConfig.getCurrentOrganization().getDomain();
				for (int p = 1; p <= pageCount; p++) {
					// A new session value is built for each page.
					String sessionId = LoginServlet.buildRenderServerUrl(userId, tenantId);
					String url;
	
					// By default the render waits for the .print-ready element; the website case
					// replaces this with a body selector.
					String params = "waitFor=.print-ready&";
					if (renderType == 2) {
						url = "https://" + domain + "/forms.jsp?session=" + sessionId + "#/preview/" + projectId + "/" + diagramId + "/print";
					}
					else if (renderType == 9) {
						url = "https://" + domain + "/rest/diagrams/projects/" + projectId + "/site/" + diagramId + "/preview?session=" + sessionId;
						params = "selector=body&";
					}
					else {
						// Only this diagram URL carries the page number p; the form and website
						// URLs are the same on every pass, while the thumbnail file still varies
						// by p.
						url = "https://" + domain + "/diagrams.jsp?session=" + sessionId + "#diagram:proj=" + projectId 
							+ "&id=" + diagramId + "&type=" + typeName + "&page=" + p;
					}
					Log2.info("Render " + typeName + ": " + url);
	
					// The thumbnail file is keyed by project, diagram id and page number.
					File thumbnailFile = WebDiagramFiles.getThumbnailFile(TWProjectDAO.loadByProjectId(projectId), diagramId, p);
					URL renderUrl = new URL(RenderClient.baseUrl + "api/render?" + params + "&output=screenshot&url=" + 
							RenderClient.urlEncode(url));
					// Stores the screenshot as an SVG that embeds the PNG.
					try (InputStream is = renderUrl.openConnection().getInputStream(); FileOutputStream fos = new FileOutputStream(thumbnailFile)) {
						// Passing true makes writeSvgImage close the stream itself, before
						// try-with-resources closes it again.
						RenderClient.writeSvgImage(is, fos, true);
					}
				}
			}
			else {
				RenderClient.warnMissingRenderUrl();
			}
		} 
		catch (PersistentException pe) {
			Log2.logException(pe);
		} 
		catch (MalformedURLException me) {
			Log2.logException(me);
		} 
		catch (IOException ie) {
			Log2.logException(ie);
		}
		finally {
			InstanceConfig.setCurrentOrganizationId(null);
			try {
				if (session != null) {
					session.close();
				}
			} 
			catch (PersistentException e) {
				Log2.logException(e);
			}
		}
	}
}
