package app.update;

import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.io.File;
import java.util.regex.Pattern;

import org.orm.PersistentException;

import app.cleanup.EntityDeleter;
import app.project.InstanceConfig;
import core.log.Log2;
import lib.io.FileUtil;
import lib.naming.NameValidator;

/**
 * What a project's UeXceler (user stories) keeps apart from the database: the pictures of the
 * diagrams its user stories refer to, under uexceler/refdiagrams in the project's folder, one
 * folder more for each branch. And what happens to UeXceler data when branches go or UeXceler is
 * turned off.
 */
public class UeXcelerProjectHook {

	private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_.-]+");

	private UeXcelerProjectHook() {
	}

	/**
	 * The picture of a referenced diagram: refdiagrams/[branch/]diagram[-state][-annotated].png.
	 * It may not exist.
	 *
	 * @param branchId the branch the picture is of; null for the trunk
	 * @param stateId the wireframe state shown; null for none
	 * @param useAnnotation whether the picture with the annotations is wanted
	 * @throws IllegalArgumentException when an id is not a plain name
	 */
	public static File resolveDiagram(String projectDir, String branchId, String diagramId, String stateId, boolean useAnnotation) {
		File folder = getFolder(projectDir);
		if (branchId != null) {
			folder = new File(folder, checkId(branchId));
		}
		String name = checkId(diagramId) + (stateId != null ? "-" + checkId(stateId) : "") + (useAnnotation ? "-annotated" : "");
		return new File(folder, name + ".png");
	}

	/**
	 * A branch of the project was deleted: who deleted it is logged, before its UeXceler data goes
	 * (see {@link #removeBranches}).
	 *
	 * @param userId the TwId of the user who deleted it
	 */
	public static void branchDeleted(TWProject project, String branchTwId, String userId) {
		Log2.info("Branch " + branchTwId + " of project " + project.getTwId() + " deleted by user " + userId);
	}

	/**
	 * Deletes the UeXceler data of the branches and their pictures, in the current transaction.
	 */
	public static void removeBranches(TWProject project, String[] branchTwIds) throws PersistentException {
		for (String twId : branchTwIds) {
			try {
				EntityDeleter.delete(VPServerDesignPersistentManager.instance().getSession().getHibernateSession(), "twProjectId", twId,
						name -> name.substring(name.lastIndexOf('.') + 1).startsWith("Ux"));
			} catch (RuntimeException e) {
				throw new PersistentException(e);
			}
			FileUtil.deleteTree(new File(getFolder(project.getProjectDir()), checkId(twId)));
		}
	}

	/**
	 * UeXceler was turned off for the project: the pictures of its referenced diagrams, which are
	 * drawn again when needed, are deleted. Its user stories stay.
	 *
	 * @param userInfoId the user who turned it off
	 */
	public static void disable(TWProject project, int userInfoId) {
		FileUtil.deleteTree(getFolder(project.getProjectDir()));
		Log2.info("UeXceler of project " + project.getTwId() + " turned off by user #" + userInfoId);
	}

	/** The folder of the project's referenced diagram pictures. */
	public static File getFolder(String projectDir) {
		String path = NameValidator.resolvePath(projectDir, InstanceConfig.getCurrentOrganization().getRepositoryFolder(), false);
		return new File(path, "uexceler/refdiagrams");
	}

	private static String checkId(String id) {
		if (!SAFE_ID.matcher(id).matches() || id.startsWith(".")) {
			throw new IllegalArgumentException("Invalid id: " + id);
		}
		return id;
	}
}
