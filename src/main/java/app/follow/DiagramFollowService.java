package app.follow;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPUser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.orm.PersistentException;

import app.project.InstanceConfig;
import app.publish.WebDiagramFiles;
import core.log.Log2;

/**
 * The shared diagrams that users follow, to be told of their updates, and the thumbnails of a
 * project's shared diagrams. The follows of an organization are kept in its repository folder as
 * follows.json: the ids of the followed publish diagrams by user info id.
 */
public class DiagramFollowService {

	private static final String FILE_NAME = "follows.json";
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

	/** The ids of the publish diagrams the user follows; none without a user. */
	public int[] getFolderIds() {
		if (user == null) {
			return new int[0];
		}
		synchronized (DiagramFollowService.class) {
			TreeSet<Integer> ids = read().get(String.valueOf(user.getInfo().getUserInfoId()));
			int[] result = new int[ids == null ? 0 : ids.size()];
			int i = 0;
			if (ids != null) {
				for (Integer id : ids) {
					result[i++] = id.intValue();
				}
			}
			return result;
		}
	}

	/**
	 * The user starts or stops following the publish diagram.
	 *
	 * @throws PersistentException when the follows cannot be saved
	 */
	public void follow(VPUser user, int diagramId, boolean follow) throws PersistentException {
		String key = String.valueOf(user.getInfo().getUserInfoId());
		synchronized (DiagramFollowService.class) {
			Map<String, TreeSet<Integer>> follows = read();
			TreeSet<Integer> ids = follows.computeIfAbsent(key, k -> new TreeSet<Integer>());
			if (follow) {
				ids.add(diagramId);
			} else {
				ids.remove(diagramId);
				if (ids.isEmpty()) {
					follows.remove(key);
				}
			}
			try {
				File file = getFile();
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), new Gson().toJson(follows).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new PersistentException(e);
			}
		}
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

	private static Map<String, TreeSet<Integer>> read() {
		File file = getFile();
		if (!file.isFile()) {
			return new TreeMap<String, TreeSet<Integer>>();
		}
		try {
			String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			Map<String, TreeSet<Integer>> follows = new Gson().fromJson(json, new TypeToken<TreeMap<String, TreeSet<Integer>>>() {
			}.getType());
			return follows != null ? follows : new TreeMap<String, TreeSet<Integer>>();
		} catch (IOException | RuntimeException e) {
			Log2.error(e);
			return new TreeMap<String, TreeSet<Integer>>();
		}
	}

	private static File getFile() {
		return new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), FILE_NAME);
	}
}
