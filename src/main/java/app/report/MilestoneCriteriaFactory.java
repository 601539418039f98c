package app.report;

import com.vp.vpserver.client.model.task.ClientRefreshHash;
import com.vp.vpserver.server.model.TmMilestoneCriteria;
import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.tasks.model.ShowingProject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.PersistentTransaction;

import app.project.InstanceConfig;
import core.log.Log2;

/**
 * The queries of one project's task (Tasifier) data: its milestones, its tasks as a view shows
 * them, the members who can be given tasks; and the removal of that data when the project's
 * Tasifier is turned off.
 */
public class MilestoneCriteriaFactory {

	private final int projectId;

	/**
	 * @param projectId the project's projectId (not its database id)
	 * @param clientHash the refresh state of the client asking; null when no client asks
	 */
	public MilestoneCriteriaFactory(int projectId, ClientRefreshHash clientHash) {
		this.projectId = projectId;
	}

	/**
	 * The milestones of the project.
	 *
	 * @param ordered whether they come in the order of their names
	 */
	public static TmMilestoneCriteria createCriteria(int projectId, boolean ordered) throws PersistentException {
		TmMilestoneCriteria criteria = new TmMilestoneCriteria();
		criteria.twProjectId.eq(projectId);
		if (ordered) {
			criteria.name.order(true);
		}
		return criteria;
	}

	/**
	 * The tasks of the project, latest changed first.
	 *
	 * @param firstResult the first task of the page
	 * @param maxResults the number of tasks the view shows; null for all
	 * @param showing the view of the project's tasks
	 * @param limited whether only the page from firstResult of maxResults tasks is wanted
	 */
	public TmTaskCriteria createTaskCriteria(int firstResult, Integer maxResults, ShowingProject showing, boolean limited)
			throws PersistentException {
		TmTaskCriteria criteria = new TmTaskCriteria();
		criteria.createMilestoneCriteria().twProjectId.eq(projectId);
		criteria.modifiedAt.order(false);
		if (limited) {
			criteria.setFirstResult(firstResult);
			if (maxResults != null) {
				criteria.setMaxResults(maxResults.intValue());
			}
		}
		return criteria;
	}

	/**
	 * The members of the project, directly or through a group, once each, in order of name.
	 *
	 * @param activeOnly whether only active users are listed
	 * @param keyword a part of the name or email the users must have; null for all
	 * @param maxResults the most users listed; null for all
	 * @return the VPUserInfo of each member
	 */
	public List<VPUserInfo> listUserInfos(boolean activeOnly, String keyword, Integer maxResults) throws PersistentException {
		Map<Integer, VPUserInfo> infos = new LinkedHashMap<Integer, VPUserInfo>();
		VPUserCriteria direct = new VPUserCriteria();
		direct.createVPUser_TWProjectCriteria().createTWProjectCriteria().projectId.eq(projectId);
		VPUserCriteria viaGroup = new VPUserCriteria();
		viaGroup.createGroupsCriteria().createVPUserGroup_TWProjectCriteria().createTWProjectCriteria().projectId.eq(projectId);
		for (VPUserCriteria criteria : new VPUserCriteria[] { direct, viaGroup }) {
			for (VPUser user : criteria.listVPUser()) {
				VPUserInfo info = user.getInfo();
				if (info == null || (activeOnly && !info.getActive()) || !matches(info, keyword)) {
					continue;
				}
				infos.put(info.getUserInfoId(), info);
			}
		}
		List<VPUserInfo> result = new ArrayList<VPUserInfo>(infos.values());
		result.sort((a, b) -> String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName())));
		if (maxResults != null && result.size() > maxResults.intValue()) {
			result = new ArrayList<VPUserInfo>(result.subList(0, maxResults.intValue()));
		}
		return result;
	}

	/**
	 * Deletes the project's task data: the messages and log entries of its tasks, the tasks and
	 * the milestones, in one transaction.
	 *
	 * @param projectName the project's name, for the log
	 */
	public void deleteFor(String projectName) throws PersistentException {
		PersistentSession session = VPServerDesignPersistentManager.instance().getSession();
		PersistentTransaction transaction = session.beginTransaction();
		try {
			Session hibernate = session.getHibernateSession();
			int orgId = InstanceConfig.getCurrentOrganizationId();
			int count = 0;
			for (String hql : new String[] {
					"from TmMessage m where m.orgId = :orgId and m.task.milestone.twProjectId = :projectId",
					"from TmStory s where s.orgId = :orgId and s.task.milestone.twProjectId = :projectId",
					"from TmTask t where t.orgId = :orgId and t.milestone.twProjectId = :projectId",
					"from TmMilestone m where m.orgId = :orgId and m.twProjectId = :projectId" }) {
				List<?> rows = hibernate.createQuery(hql).setParameter("orgId", orgId).setParameter("projectId", projectId).list();
				for (Object row : rows) {
					hibernate.delete(row);
				}
				hibernate.flush();
				count += rows.size();
			}
			transaction.commit();
			Log2.info("Deleted " + count + " task records of project " + projectName);
		} catch (RuntimeException e) {
			transaction.rollback();
			throw new PersistentException(e);
		}
	}

	private static boolean matches(VPUserInfo info, String keyword) {
		if (keyword == null) {
			return true;
		}
		String k = keyword.toLowerCase();
		return (info.getName() != null && info.getName().toLowerCase().contains(k))
				|| (info.getEmail() != null && info.getEmail().toLowerCase().contains(k));
	}
}
