package app.follow;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramCriteria;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserDAO;

import java.io.File;
import java.util.List;

import org.orm.PersistentException;

import app.notify.AuthorLookupMapper;
import app.publish.WebDiagramFiles;
import core.log.Log2;

/**
 * The shared diagrams that users follow, to be told of their updates (the user's watched
 * diagrams), the folders a user has in SelriTia, and the thumbnails of a project's shared
 * diagrams.
 */
public class DiagramFollowService {

	private static final DiagramFollowService INSTANCE = new DiagramFollowService(null);

	private final VPUser user;

	private DiagramFollowService(VPUser user) {
		this.user = user;
	}

	public static DiagramFollowService getInstance() {
		return INSTANCE;
	}

	/** The follows of one user. */
	public static DiagramFollowService forUser(VPUser user) {
		return new DiagramFollowService(user);
	}

	/**
	 * The ids of the projects and branches that the user sees in SelriTia
	 * ({@link AuthorLookupMapper#listFolders(VPUser)}); none without a user.
	 */
	public int[] getFolderIds() throws PersistentException {
		if (user == null) {
			return new int[0];
		}
		List<Object> folders = AuthorLookupMapper.listFolders(user);
		int[] ids = new int[folders.size()];
		for (int i = 0; i < ids.length; i++) {
			Object folder = folders.get(i);
			ids[i] = folder instanceof TWBranch ? ((TWBranch) folder).getId() : ((TWProject) folder).getId();
		}
		return ids;
	}

	/**
	 * The user starts or stops following the publish diagram of that id.
	 */
	public void follow(VPUser user, int diagramId, boolean follow) throws PersistentException {
		TWPublishDiagramCriteria criteria = new TWPublishDiagramCriteria();
		criteria.Id.eq(diagramId);
		TWPublishDiagram diagram = criteria.uniqueTWPublishDiagram();
		if (follow) {
			user.watchedDiagram.add(diagram);
		} else {
			user.watchedDiagram.remove(diagram);
		}
		VPUserDAO.save(user);
	}

	/**
	 * Deletes the stored thumbnails of the project's diagrams, so that they are drawn anew when
	 * they are next shown.
	 */
	public void refreshThumbnails(int projectId) throws PersistentException {
		TWProject project = TWProjectDAO.loadByProjectId(projectId);
		if (project == null) {
			return;
		}
		int count = 0;
		for (File folder : new File[] { WebDiagramFiles.getWebDiagramDir(project), WebDiagramFiles.getThumbnailsDir(project) }) {
			File[] files = folder.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				String name = files[i].getName();
				if (files[i].isFile() && (name.endsWith(".thumbnail") || name.endsWith(".png")) && files[i].delete()) {
					count++;
				}
			}
		}
		Log2.debug("Deleted " + count + " thumbnails of project #" + projectId);
	}
}
