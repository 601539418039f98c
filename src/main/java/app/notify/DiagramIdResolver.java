package app.notify;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vp.selritia.model.TWKSelriTiaShareLink;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramCriteria;
import com.vp.vpserver.server.model.TWPublishDiagramDAO;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.orm.PersistentException;

import app.project.InstanceConfig;
import app.repository.ProjectHandle;
import app.user.LicenseHolder;
import core.log.Log2;

/**
 * Finds the published diagram that a client names by project (or branch) id, diagram id and
 * wireframe state, and keeps the share links of published diagrams: codes that open a diagram
 * for anyone who has them, one per user who shared the diagram. The links of an organization are
 * kept in its repository folder as share-links.json.
 */
public class DiagramIdResolver {

	private static final String FILE_NAME = "share-links.json";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** One share link as it is stored. */
	private static class Link {
		String code;
		int diagram;
		int sharedBy;
		boolean evaluation;
		long createdAt;
	}

	private final LicenseHolder context;
	private final SelriTiaClientRefreshHash refreshHash;
	private int diagramId;

	/**
	 * @param context the session of the user who shares
	 * @param diagramId the database id of the published diagram when it is known, otherwise 0 and
	 *            {@link #resolve(String, String, String, boolean)} finds it
	 */
	public DiagramIdResolver(LicenseHolder context, int diagramId, SelriTiaClientRefreshHash refreshHash) {
		this.context = context;
		this.diagramId = diagramId;
		this.refreshHash = refreshHash;
	}

	/**
	 * @param projectId the TW id of the project or of the branch
	 * @param vpDiagramId the diagram's id in the project
	 * @param wireframeStateId the wireframe state, or null for the diagram itself
	 * @return the published diagram's diagram id, or 0 when it is not published
	 */
	public static int resolveDiagramId(String projectId, String vpDiagramId, String wireframeStateId) {
		try {
			TWPublishDiagram diagram = findDiagram(projectId, vpDiagramId, wireframeStateId);
			return diagram != null ? diagram.getDiagramId() : 0;
		} catch (PersistentException e) {
			Log2.error(e);
			return 0;
		}
	}

	/**
	 * @param projectId the TW id of the project or of the branch
	 * @return the published diagram; null when it is not published
	 */
	public static TWPublishDiagram findDiagram(String projectId, String vpDiagramId, String wireframeStateId)
			throws PersistentException {
		TWPublishDiagram diagram = find(projectId, vpDiagramId, wireframeStateId, true);
		return diagram != null ? diagram : find(projectId, vpDiagramId, wireframeStateId, false);
	}

	/**
	 * Publishes the diagram of the project's trunk or branch, unless it is published already: the
	 * published diagram shows all its layers, and its number is its id.
	 *
	 * @param name the diagram's name, or null for its id
	 * @param modifiedBy the name of the user who publishes it
	 * @return the published diagram
	 */
	public static TWPublishDiagram publish(ProjectHandle project, String vpDiagramId, String wireframeStateId, String name,
			String type, String modifiedBy) throws PersistentException {
		TWPublishDiagram diagram = findDiagram(project.getId(), vpDiagramId, wireframeStateId);
		if (diagram == null) {
			diagram = TWPublishDiagramDAO.createTWPublishDiagram();
			diagram.setProject(project.getDirectProject());
			diagram.setBranch(project.getBranch());
			diagram.setVpId(vpDiagramId);
			diagram.setVpWireframeStateId(wireframeStateId == null || wireframeStateId.isEmpty() ? null : wireframeStateId);
			diagram.setName(name != null ? name : vpDiagramId);
			diagram.setType(type);
			diagram.setShareLayerOption(1);
			diagram.setLastModifiedAt(new Timestamp(System.currentTimeMillis()));
			diagram.setLastModifiedByUserName(modifiedBy);
			TWPublishDiagramDAO.save(diagram);
			diagram.setDiagramId(diagram.getId());
			TWPublishDiagramDAO.save(diagram);
		}
		return diagram;
	}

	/**
	 * Finds the published diagram the share links are about.
	 * 
	 * @param trunk whether projectId names a project (true) or a branch (false)
	 * @throws PersistentException when the diagram is not published there
	 */
	public void resolve(String projectId, String vpDiagramId, String wireframeStateId, boolean trunk)
			throws PersistentException {
		TWPublishDiagram diagram = find(projectId, vpDiagramId, wireframeStateId, trunk);
		if (diagram == null) {
			throw new PersistentException("The diagram " + vpDiagramId + " is not published in " + projectId);
		}
		diagramId = diagram.getId();
	}

	/**
	 * The share code of the diagram by the session's user.
	 * 
	 * @param generate whether a new code is made, replacing the user's old one
	 * @param evaluation whether the link is made by an evaluation user
	 * @return the code; null when the user has none and generate is false
	 */
	public String createShareCode(boolean generate, boolean evaluation) throws PersistentException {
		int userInfoId = sharingUser();
		synchronized (DiagramIdResolver.class) {
			List<Link> links = read();
			Link own = null;
			for (Iterator<Link> i = links.iterator(); i.hasNext();) {
				Link link = i.next();
				if (link.diagram == diagramId && link.sharedBy == userInfoId) {
					if (generate) {
						i.remove();
					} else {
						own = link;
					}
				}
			}
			if (!generate) {
				return own != null ? own.code : null;
			}
			Link link = new Link();
			link.code = newCode(links);
			link.diagram = diagramId;
			link.sharedBy = userInfoId;
			link.evaluation = evaluation;
			link.createdAt = System.currentTimeMillis();
			links.add(link);
			write(links);
			return link.code;
		}
	}

	/** The share links of the diagram, of every user who shared it. */
	public TWKSelriTiaShareLink[] getAllShareLinks() throws PersistentException {
		List<TWKSelriTiaShareLink> result = new ArrayList<TWKSelriTiaShareLink>();
		synchronized (DiagramIdResolver.class) {
			for (Link link : read()) {
				if (link.diagram == diagramId) {
					TWKSelriTiaShareLink shareLink = new TWKSelriTiaShareLink();
					shareLink.setShareCode(link.code);
					shareLink.setSharedBy(link.sharedBy);
					result.add(shareLink);
				}
			}
		}
		return result.toArray(new TWKSelriTiaShareLink[result.size()]);
	}

	/**
	 * Removes the session user's share link of the diagram, so its code opens nothing anymore.
	 * 
	 * @return false when the links cannot be saved
	 */
	public boolean disableShareLink() throws PersistentException {
		int userInfoId = sharingUser();
		synchronized (DiagramIdResolver.class) {
			List<Link> links = read();
			boolean removed = links.removeIf(link -> link.diagram == diagramId && link.sharedBy == userInfoId);
			if (!removed) {
				return true;
			}
			try {
				write(links);
				return true;
			} catch (PersistentException e) {
				Log2.error(e);
				return false;
			}
		}
	}

	private int sharingUser() {
		return context != null ? context.getUserInfoId() : refreshHash.getUserInfoId();
	}

	private static TWPublishDiagram find(String projectId, String vpDiagramId, String wireframeStateId, boolean trunk)
			throws PersistentException {
		TWPublishDiagramCriteria criteria = new TWPublishDiagramCriteria();
		criteria.vpId.eq(vpDiagramId);
		if (wireframeStateId == null || wireframeStateId.isEmpty()) {
			criteria.vpWireframeStateId.isNull();
		} else {
			criteria.vpWireframeStateId.eq(wireframeStateId);
		}
		if (trunk) {
			criteria.branchId.isNull();
			criteria.createProjectCriteria().TwId.eq(projectId);
		} else {
			criteria.createBranchCriteria().TwId.eq(projectId);
		}
		criteria.setMaxResults(1);
		return criteria.uniqueTWPublishDiagram();
	}

	private static String newCode(List<Link> links) {
		while (true) {
			byte[] bytes = new byte[15];
			RANDOM.nextBytes(bytes);
			String code = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
			boolean used = false;
			for (Link link : links) {
				used |= code.equals(link.code);
			}
			if (!used) {
				return code;
			}
		}
	}

	/** @throws PersistentException when the file is there but cannot be read, so that no write replaces it */
	private static List<Link> read() throws PersistentException {
		File file = getFile();
		if (!file.isFile()) {
			return new ArrayList<Link>();
		}
		try {
			String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			List<Link> links = new Gson().fromJson(json, new TypeToken<ArrayList<Link>>() {
			}.getType());
			return links != null ? links : new ArrayList<Link>();
		} catch (IOException | RuntimeException e) {
			throw new PersistentException(e);
		}
	}

	private static void write(List<Link> links) throws PersistentException {
		try {
			File file = getFile();
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), new Gson().toJson(links).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new PersistentException(e);
		}
	}

	private static File getFile() {
		return new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), FILE_NAME);
	}
}
