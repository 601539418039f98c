package app.notify;

import com.vp.vpserver.client.model.selritia.AuthorLookupDTO;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.model.selritia.SelriTiaLoginResult;
import com.vp.vpserver.client.model.selritia.SelriTiaProjectDTO;
import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWPublisherTopicContentCriteria;
import com.vp.vpserver.server.model.TWPublisherUpdateCriteria;
import com.vp.vpserver.server.model.TWPublisherViewer;
import com.vp.vpserver.server.model.TWPublisherViewerCriteria;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.orm.PersistentException;

import app.naming.ProjectNameFormatter;
import app.project.InstanceConfig;
import common.util.IdGenerator;

/**
 * The users of the shared-diagram (SelriTia) clients as authors: the author of a user, the
 * author list of an organization (kept until {@link #refresh()}), the number of posts of a user,
 * and the login of a client.
 */
public class AuthorLookupMapper {

	/** The active members of each organization as authors, by organization id. */
	private static final Map<Integer, AuthorLookupDTO[]> MEMBERS = new ConcurrentHashMap<Integer, AuthorLookupDTO[]>();

	private AuthorLookupMapper() {
	}

	public static AuthorLookupDTO toAuthorLookup(VPUserInfo info) {
		AuthorLookupDTO author = new AuthorLookupDTO();
		author.setUserInfoId(info.getUserInfoId());
		author.setName(info.getName());
		author.setEmail(info.getEmail());
		return author;
	}

	/** Forgets the author list of the current organization, so that the next login reads it anew. */
	public static void refresh() {
		MEMBERS.remove(InstanceConfig.getCurrentOrganizationId());
	}

	/** The number of topics and replies the user has posted. */
	public static int countPosts(int userInfoId) throws PersistentException {
		TWPublisherTopicContentCriteria criteria = new TWPublisherTopicContentCriteria();
		criteria.createAlias("author", "author");
		criteria.createAlias("author.info", "authorInfo");
		criteria.add(Restrictions.eq("authorInfo.userInfoId", userInfoId));
		criteria.setProjection(Projections.rowCount());
		return ((Number) criteria.uniqueResult()).intValue();
	}

	/**
	 * Logs a client of the user in: the projects and branches shared to the user with their
	 * shared diagrams on, the members of the organization, and the number of unread updates. A new
	 * client id is made, and the client's state is kept in BackgroundServices.
	 *
	 * @param key the key of the user's session
	 * @param timeZone the client's time zone; null when unknown
	 * @return without a current user when nothing is shared to the user (or there is no such user)
	 */
	public static SelriTiaLoginResult login(int userInfoId, String key, TimeZone timeZone) throws PersistentException {
		SelriTiaLoginResult result = new SelriTiaLoginResult();
		VPUserCriteria userCriteria = new VPUserCriteria();
		userCriteria.createInfoCriteria().userInfoId.eq(userInfoId);
		VPUser user = userCriteria.uniqueVPUser();
		if (user == null) {
			return result;
		}
		SelriTiaProjectDTO[] projects = listSharedProjects(user);
		if (projects.length == 0) {
			return result;
		}

		String clientId = IdGenerator.generate();
		SelriTiaClientRefreshHash clientHash = new SelriTiaClientRefreshHash();
		clientHash.setClientId(clientId);
		clientHash.setUserInfoId(userInfoId);
		SelriTiaServerRefreshHash serverHash = new SelriTiaServerRefreshHash();
		serverHash.setUserInfoId(userInfoId);
		serverHash.setKey(key);
		serverHash.setTimeZone(timeZone);
		BackgroundServices.getInstance().register(clientId, serverHash);

		TWPublisherUpdateCriteria unread = new TWPublisherUpdateCriteria();
		unread.userId.eq(user.getId());
		unread.isRead.eq(false);
		unread.setProjection(Projections.rowCount());

		result.setCurrentUser(toAuthorLookup(user.getInfo()));
		result.setRefreshHash(clientHash);
		result.setMembers(listMembers());
		result.setProjects(projects);
		result.setUnreadNotificationCount(((Number) unread.uniqueResult()).intValue());
		return result;
	}

	// the projects and branches that have the user as viewer and their shared diagrams on
	private static SelriTiaProjectDTO[] listSharedProjects(VPUser user) throws PersistentException {
		TWPublisherViewerCriteria criteria = new TWPublisherViewerCriteria();
		criteria.userId.eq(user.getId());
		List<SelriTiaProjectDTO> projects = new ArrayList<SelriTiaProjectDTO>();
		for (TWPublisherViewer viewer : criteria.listTWPublisherViewer()) {
			TWBranch branch = viewer.getBranch();
			TWProject project = viewer.getProject();
			SelriTiaProjectDTO dto = new SelriTiaProjectDTO();
			if (branch != null) {
				if (!branch.getPublisher() || branch.getDelete()) {
					continue;
				}
				dto.setTwId(branch.getTwId());
				dto.setName(ProjectNameFormatter.format(branch.gettWProject()) + " [" + branch.getBranchName() + "]");
			} else if (project != null) {
				if (!project.getPublisher() || project.getDeleted()) {
					continue;
				}
				dto.setTwId(project.getTwId());
				dto.setName(ProjectNameFormatter.format(project));
			} else {
				continue;
			}
			projects.add(dto);
		}
		return projects.toArray(new SelriTiaProjectDTO[projects.size()]);
	}

	// the active members of the current organization, read once until refresh
	private static AuthorLookupDTO[] listMembers() throws PersistentException {
		int orgId = InstanceConfig.getCurrentOrganizationId();
		AuthorLookupDTO[] members = MEMBERS.get(orgId);
		if (members == null) {
			VPUserCriteria criteria = new VPUserCriteria();
			criteria.TwActive.eq(true);
			criteria.createInfoCriteria().active.eq(true);
			VPUser[] users = criteria.listVPUser();
			members = new AuthorLookupDTO[users.length];
			for (int i = 0; i < users.length; i++) {
				members[i] = toAuthorLookup(users[i].getInfo());
			}
			MEMBERS.put(orgId, members);
		}
		return members;
	}
}
