package app.notify;

import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWPublisherTopicContentCriteria;
import com.vp.vpserver.server.model.TWPublisherViewer;
import com.vp.vpserver.server.model.VPUser;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.project.InstanceConfig;
import app.user.LicenseHolder;
import core.log.Log2;

/**
 * The files attached to the topics and replies posted on shared diagrams. They are kept in the
 * organization's repository folder as attachments/&lt;topic content id&gt;.
 */
public class AttachmentFiles {

	private static final String FOLDER = "attachments";

	private AttachmentFiles() {
	}

	/** The attachment file of a topic or reply; it may not exist. */
	public static File getAttachmentFile(int topicContentId) {
		return new File(getFolder(), String.valueOf(topicContentId));
	}

	/**
	 * Deletes the attachment files of the topics posted on a deleted branch (or project, when the
	 * branch is null).
	 *
	 * @param user the user who deleted it
	 */
	public static void onBranchDeleted(LicenseHolder user, TWProject project, TWBranch branch) throws PersistentException {
		String twId = branch != null ? branch.getTwId() : project.getTwId();
		TWPublisherTopicContentCriteria criteria = new TWPublisherTopicContentCriteria();
		criteria.createReplyToTopicCriteria().projectId.eq(twId);
		criteria.setProjection(Projections.property("topicContentId"));
		int count = 0;
		for (Object id : criteria.list()) {
			if (id instanceof Number && getAttachmentFile(((Number) id).intValue()).delete()) {
				count++;
			}
		}
		Log2.debug("Deleted " + count + " attachment files of " + twId);
	}

	/**
	 * Deletes the attachment files left behind after messages shared in the project were deleted:
	 * the files of topic contents that no longer exist.
	 */
	public static void deleteFiles(TWProject project) throws PersistentException {
		deleteUnusedFiles();
	}

	/**
	 * Deletes the attachment files left behind after messages shared in the branch were deleted:
	 * the files of topic contents that no longer exist.
	 */
	public static void deleteFiles(TWBranch branch) throws PersistentException {
		deleteUnusedFiles();
	}

	/**
	 * Tells the viewers of the project (or of the branch, when the project is null) that its
	 * shared diagrams were turned on or off, so that their clients reload their lists.
	 *
	 * @param session the session of the user who changed it
	 */
	public static void transfer(HttpSession session, TWProject project, TWBranch branch) {
		TWPublisherViewer[] viewers = project != null ? project.publisherViewers.toArray() : branch.publisherViewers.toArray();
		for (TWPublisherViewer viewer : viewers) {
			VPUser user = viewer.getUser();
			if (user != null) {
				BackgroundServices.getInstance().notifyUser(user.getInfo().getUserInfoId());
			}
		}
	}

	private static void deleteUnusedFiles() throws PersistentException {
		File[] files = getFolder().listFiles();
		if (files == null) {
			return;
		}
		TWPublisherTopicContentCriteria criteria = new TWPublisherTopicContentCriteria();
		criteria.setProjection(Projections.property("topicContentId"));
		Set<String> used = new HashSet<String>();
		for (Object id : (List<?>) criteria.list()) {
			used.add(String.valueOf(id));
		}
		for (File file : files) {
			if (file.isFile() && !used.contains(file.getName())) {
				file.delete();
			}
		}
	}

	private static File getFolder() {
		return new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), FOLDER);
	}
}
