/*
 * Runnable queued by the render client that refreshes one process map and stores a server-rendered
 * screenshot of it. It binds the tenant as the current organization and bumps the map's
 * modification time in a transaction. It then refreshes the map's cache, asks the render server
 * for a screenshot of the map page and writes the bytes to the map image file. The organization
 * binding and the session are released in finally on every path.
 */
package app.render;

import com.vp.vpserver.server.model.PmMap;
import com.vp.vpserver.server.model.PmMapCriteria;
import com.vp.vpserver.server.model.PmMapDAO;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.scrum.rest.ProcessMapResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.project.InstanceConfig;
import app.project.LoginServlet;
import app.publish.CacheRefresher;

import core.log.Log2;
import lib.io.FileCopier;

class MapRenderTask implements Runnable {
	
	private int tenantId;
	private int projectId;
	private int mapId;
	private int userId;
	/**
	 * Zoom as a percentage, or null to leave the device scale factor out of the request.
	 */
	private Integer scale;
	
	public MapRenderTask(int userId, int tenantId, int projectId, int mapId, Integer scale) {
		super();
		this.userId = userId;
		this.tenantId = tenantId;
		this.projectId = projectId;
		this.mapId = mapId;
		this.scale = scale;
	}
	
	@Override
	public void run() {
		PersistentSession session = null;
		// Set before the session opens and read later for the domain; cleared in finally so the
		// executor thread does not keep this tenant.
		InstanceConfig.setCurrentOrganizationId(tenantId);
		try {
			session = VPServerDesignPersistentManager.instance().getSession();
			PersistentTransaction t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			try {
				PmMapCriteria crit = new PmMapCriteria();
				// Maps with status 2 are skipped; if none matches, nothing is saved but the
				// transaction still commits.
				crit.status.ne((short) 2);
				crit.mapId.eq(mapId);
				PmMap map = crit.uniquePmMap();
				if (map != null) {
					map.setModifiedAt(System.currentTimeMillis());
					PmMapDAO.save(map);
				}
				t.commit();
			}
			catch (Exception ce) {
				t.rollback();
				Log2.logException(ce);
			}
			
			CacheRefresher.getInstance().refresh(mapId);
			
			if (RenderClient.baseUrl != null) {
				String domain = InstanceConfig.getCurrentOrganization().getDomain();
				// The returned value goes into the session parameter of the page URL, so the
				// render server opens the page as this user.
				String sessionId = LoginServlet.buildRenderServerUrl(userId, tenantId);
				String mapUrl = "https://" + domain + "/cjm.jsp?session=" + sessionId + "#process-map:proj=" + projectId + "&map=" + mapId;
				Log2.info("Render CJM: " + mapUrl);
				
				File thumbnailFile = ProcessMapResource.getMapImageFile(TWProjectDAO.loadByProjectId(projectId), mapId);
				
				// make sure the image's folder exists
				thumbnailFile.getParentFile().mkdirs();
				
				String query = "?output=screenshot&url=" + RenderClient.urlEncode(mapUrl);
				if (scale != null) {
					// Percent becomes a device scale factor, e.g. 150 gives 1.5.
					query += "&viewport.deviceScaleFactor=" + (scale / 100.0f);
				}
				URL url = new URL(RenderClient.baseUrl + "api/render" + query);
				// The response body is copied straight into the image file; an I/O error is logged
				// by the outer catch.
				try (InputStream is = url.openConnection().getInputStream(); FileOutputStream fos = new FileOutputStream(thumbnailFile)) {
					FileCopier.copy(is, fos);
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
