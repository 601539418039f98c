package app.report;

import com.vp.vpserver.client.model.task.TaskManagementException;
import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectDetachedCriteria;
import com.vp.vpserver.server.model.TmStoryCriteria;
import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.model.VPUserInfoCriteria;
import com.vp.vpserver.server.model.VPUserInfoDAO;
import com.vp.vpserver.server.tasks.model.ServerRefreshHash;
import com.vp.vpserver.server.uexceler.rest.UeXcelerClient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.json.JSONObject;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.notify.BackgroundServices;
import app.project.InstanceConfig;
import core.log.Log2;
import core.util.FileHasher;

/**
 * Brings the task (Tasifier) clients up to date after something about a user changed: the user's
 * project memberships or the user's profile. The clients in the user's projects reload their
 * milestones and the user's own clients their profile.
 */
public class ProjectTaskScheduler {

	/** Status of a closed task. */
	private static final short CLOSED = 4;
	/** Story type of a task's creation. */
	private static final short CREATED = 0;

	private final int userInfoId;
	private final String clientId;

	/**
	 * @param clientId the client that made the change, which is not told about it; null when none
	 */
	public ProjectTaskScheduler(int userInfoId, String clientId) {
		this.userInfoId = userInfoId;
		this.clientId = clientId;
	}

	/**
	 * The user joined or left the projects (by project id): after the refresh delay the clients in
	 * those projects reload their milestones, and the user's clients the profile and the user's
	 * projects (see BackgroundServices).
	 */
	public void schedule(Integer[] projectIds) {
		BackgroundServices services = BackgroundServices.getInstance();
		for (Integer projectId : projectIds) {
			services.getProjectRefreshScheduler().scheduleProjectRefresh(projectId.intValue(), new int[0], clientId);
		}
		services.scheduleProfileRefresh(userInfoId, System.currentTimeMillis(), clientId);
	}

	/**
	 * Changes the user's profile: a new name, a linked Google account, a new password (only with
	 * the current one), a new picture (an upload kept in the user's upload folder, which becomes
	 * the member's picture, see UeXcelerClient.setMemberPhoto). The user's task views are told.
	 *
	 * @param oldPassword the current password, needed to set a new one
	 * @param uploadFileId the name of an uploaded picture in the user's upload folder; null or blank
	 *        when none
	 * @param json receives the name the user has now; null when not wanted
	 * @throws TaskManagementException when the current password does not match or the uploaded
	 *         picture cannot be read
	 * @throws AuthorizationException when the user does not exist or is not active
	 */
	public void updateProfile(HttpServletRequest request, HttpServletResponse response, String newName, String newGoogleId,
			String oldPassword, String newPassword, String uploadFileId, JSONObject json)
			throws TaskManagementException, AuthorizationException {
		File upload = null;
		BufferedImage picture = null;
		if (uploadFileId != null && uploadFileId.trim().length() > 0 && uploadFileId.indexOf('/') < 0 && uploadFileId.indexOf('\\') < 0) {
			upload = new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), "Upload/" + userInfoId + "/" + uploadFileId);
			try {
				picture = upload.isFile() ? ImageIO.read(upload) : null;
			} catch (IOException e) {
				Log2.warn("Cannot read uploaded picture " + upload + ": " + e);
			}
			if (picture == null) {
				throw new TaskManagementException("The uploaded picture cannot be read.");
			}
		}
		try {
			VPUserInfo info = VPUserInfoDAO.loadByUserInfoId(userInfoId);
			VPUserCriteria userCriteria = new VPUserCriteria();
			userCriteria.createInfoCriteria().userInfoId.eq(userInfoId);
			VPUser user = userCriteria.uniqueVPUser();
			if (info == null || user == null || !info.getActive()) {
				throw new AuthorizationException("User #" + userInfoId + " cannot be found.");
			}
			boolean changePassword = newPassword != null && newPassword.length() > 0;
			// passwords are kept as FileHasher digests, as the login compares them
			if (changePassword && (oldPassword == null || !FileHasher.hash(oldPassword).equals(user.getPassword()))) {
				throw new TaskManagementException("Old password not match.");
			}
			PersistentTransaction transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			try {
				if (newName != null && newName.trim().length() > 0) {
					info.setName(newName.trim());
				}
				if (newGoogleId != null) {
					info.setGoogleId(newGoogleId);
				}
				info.setModifiedAt(System.currentTimeMillis());
				VPUserInfoDAO.save(info);
				if (changePassword) {
					user.setPassword(FileHasher.hash(newPassword));
					user.setIsVPTSPassword(false);
					VPUserDAO.save(user);
				}
				transaction.commit();
			} catch (PersistentException e) {
				transaction.rollback();
				throw e;
			}
			if (picture != null) {
				UeXcelerClient.setMemberPhoto(userInfoId, picture);
			}
			if (json != null) {
				json.put("name", info.getName());
			}

			TWProjectCriteria projects = createUserProjectCriteria(userInfoId);
			projects.setProjection(Projections.property("projectId"));
			long now = System.currentTimeMillis();
			for (Object projectId : projects.list()) {
				RefreshHashService.getInstance().refreshProject(((Number) projectId).intValue(), now, clientId);
			}
		} catch (PersistentException | IOException e) {
			Log2.error(e);
			throw new TaskManagementException("The profile cannot be saved: " + e.getMessage());
		}
		if (upload != null && !upload.delete()) {
			Log2.warn("Cannot delete uploaded picture " + upload);
		}
		flagProfileChanged();
	}

	/**
	 * The projects, not deleted, that the user is a member of directly or through a group.
	 */
	public static TWProjectCriteria createUserProjectCriteria(int userInfoId) throws PersistentException {
		TWProjectDetachedCriteria direct = new TWProjectDetachedCriteria();
		direct.createVPUser_TWProjectCriteria().createVPUserCriteria().createInfoCriteria().userInfoId.eq(userInfoId);
		direct.setProjection(Projections.id());

		TWProjectDetachedCriteria viaGroup = new TWProjectDetachedCriteria();
		viaGroup.createVPUserGroup_TWProjectCriteria().createVPUserGroupCriteria().createUsersCriteria().createInfoCriteria().userInfoId.eq(userInfoId);
		viaGroup.setProjection(Projections.id());

		TWProjectCriteria criteria = new TWProjectCriteria();
		criteria.Deleted.eq(false);
		criteria.add(Restrictions.or(Subqueries.propertyIn("Id", direct.getDetachedCriteria()),
				Subqueries.propertyIn("Id", viaGroup.getDetachedCriteria())));
		return criteria;
	}

	/** The number of tasks, not closed, assigned to the user. */
	public static int countAssignedTasks(int userInfoId) throws PersistentException {
		TmTaskCriteria criteria = new TmTaskCriteria();
		criteria.status.ne(CLOSED);
		new VPUserInfoCriteria(criteria.createCriteria("assignee")).userInfoId.eq(userInfoId);
		criteria.setProjection(Projections.rowCount());
		return ((Number) criteria.uniqueResult()).intValue();
	}

	/** The number of tasks the user created. */
	public static int countCreatedTasks(int userInfoId) throws PersistentException {
		TmStoryCriteria criteria = new TmStoryCriteria();
		criteria.type.eq(CREATED);
		criteria.logBy.eq(userInfoId);
		criteria.setProjection(Projections.rowCount());
		return ((Number) criteria.uniqueResult()).intValue();
	}

	// the user's own clients show the profile anew, except the one that made the change
	private void flagProfileChanged() {
		for (ServerRefreshHash hash : RefreshHashService.getInstance().getProfileHashes(userInfoId)) {
			if (clientId == null || !clientId.equals(hash.getClientId())) {
				hash.setProfileChanged(true);
			}
		}
	}
}
