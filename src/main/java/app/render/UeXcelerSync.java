package app.render;

import com.vp.vpserver.server.model.ScCard;
import com.vp.vpserver.server.model.ScModelElement;
import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.io.File;
import java.util.List;

import javax.ws.rs.NotFoundException;

import org.hibernate.Session;
import org.orm.PersistentException;

import app.cleanup.EntityDeleter;
import app.update.UeXcelerProjectHook;
import app.user.LicenseHolder;
import common.util.IdGenerator;
import lib.io.FileUtil;

/**
 * Keeps a project's UeXceler (user stories) data in step with the project: its UeXceler model id,
 * the pictures of its referenced diagrams, and the removal of its data.
 */
public class UeXcelerSync {

	private UeXcelerSync() {
	}

	/**
	 * UeXceler was turned on for the project, or its scrum turned off: the project gets its
	 * UeXceler model id when it has none yet.
	 */
	public static void sync(TWProject project) throws PersistentException {
		if (project.getUeXcelerVpId() == null) {
			project.setUeXcelerVpId(IdGenerator.generate());
			TWProjectDAO.save(project);
		}
	}

	/**
	 * The picture of a diagram of the project's trunk that a user story refers to.
	 *
	 * @param user the user asking
	 * @param stateId the wireframe state shown; null for none
	 * @throws NotFoundException when there is no such picture
	 */
	public static File findReferenceDiagram(LicenseHolder user, TWProject project, String diagramId, String stateId) {
		File file;
		try {
			file = UeXcelerProjectHook.resolveDiagram(project.getProjectDir(), null, diagramId, stateId, false);
		} catch (IllegalArgumentException e) {
			throw new NotFoundException(e.getMessage());
		}
		if (!file.isFile()) {
			throw new NotFoundException("Diagram " + diagramId + " of project " + project.getTwId() + " not found.");
		}
		return file;
	}

	/**
	 * Deletes the UeXceler data of the project and of its branches, the project's story map (its
	 * cards with the model elements they were sent from, releases and teams), and the pictures of
	 * their referenced diagrams.
	 */
	public static void removeProjectData(TWProject project) throws PersistentException {
		try {
			Session session = VPServerDesignPersistentManager.instance().getSession().getHibernateSession();
			EntityDeleter.delete(session, "twProjectId", project.getTwId(), UeXcelerSync::isUeXceler);
			for (TWBranch branch : project.tWBranch.toArray()) {
				EntityDeleter.delete(session, "twProjectId", branch.getTwId(), UeXcelerSync::isUeXceler);
			}
			String cards = ScCard.class.getName();
			List<?> elementIds = session.createQuery("select c.sendFrom.Id from " + cards + " c where c.projectId = :projectId")
					.setParameter("projectId", project.getProjectId()).list();
			// the cards refer to one another, so the links go first
			session.createQuery("update " + cards + " c set c.parent = null where c.projectId = :projectId")
					.setParameter("projectId", project.getProjectId()).executeUpdate();
			EntityDeleter.delete(session, "projectId", project.getProjectId(), UeXcelerSync::isStoryMap);
			if (!elementIds.isEmpty()) {
				session.createQuery("delete from " + ScModelElement.class.getName() + " e where e.Id in (:ids)")
						.setParameterList("ids", elementIds).executeUpdate();
			}
		} catch (RuntimeException e) {
			throw new PersistentException(e);
		}
		FileUtil.deleteTree(UeXcelerProjectHook.getFolder(project.getProjectDir()));
	}

	private static boolean isUeXceler(String entityName) {
		return entityName.substring(entityName.lastIndexOf('.') + 1).startsWith("Ux");
	}

	private static boolean isStoryMap(String entityName) {
		return entityName.substring(entityName.lastIndexOf('.') + 1).startsWith("Sc");
	}
}
