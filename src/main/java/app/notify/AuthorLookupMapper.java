package app.notify;

import com.vp.vpserver.client.model.selritia.AuthorLookupDTO;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.model.selritia.SelriTiaLoginResult;
import com.vp.vpserver.client.model.selritia.SelriTiaProjectDTO;
import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWPublishSharedDiagram;
import com.vp.vpserver.server.model.TWPublisherTopicContentCriteria;
import com.vp.vpserver.server.model.TWPublisherUpdateCriteria;
import com.vp.vpserver.server.model.TWPublisherViewer;
import com.vp.vpserver.server.model.TWPublisherViewerCriteria;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.model.VPUser_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
		// pending invitations of shares are told by the share lists that read them
		author.setAccepted(true);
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
	 * Logs a client of the user in: the projects and branches the user sees in SelriTia
	 * ({@link #listFolders(VPUser)}), the members of the organization, and the number of unread updates. A new
	 * client id is made, and the client's state is kept in BackgroundServices.
	 *
	 * @param key the key of the user's session
	 * @param timeZone the client's time zone; null when unknown
	 * @return without a current user when the user sees no project or branch (or there is no such user)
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

		result.setCurrentUser(toAuthorLookup(user.getInfo()));
		result.setRefreshHash(clientHash);
		result.setMembers(listMembers());
		result.setProjects(projects);
		result.setUnreadNotificationCount(countUnread(user));
		return result;
	}

	/**
	 * The projects (trunks) and branches that the user sees in SelriTia, each once: those with
	 * their shared diagrams on and not deleted that the user is a member of, directly or through a
	 * group, or a viewer of, or that hold diagrams shared with the user.
	 *
	 * @return TWProject and TWBranch objects
	 */
	public static List<Object> listFolders(VPUser user) throws PersistentException {
		Map<String, Object> folders = new LinkedHashMap<String, Object>();
		VPUser_TWProjectCriteria memberships = new VPUser_TWProjectCriteria();
		memberships.vPUserId.eq(user.getId());
		for (VPUser_TWProject membership : memberships.listVPUser_TWProject()) {
			addFolder(folders, membership.gettWProject(), membership.gettWBranch());
		}
		VPUserGroup_TWProjectCriteria groupMemberships = new VPUserGroup_TWProjectCriteria();
		groupMemberships.createVPUserGroupCriteria().createUsersCriteria().Id.eq(user.getId());
		for (VPUserGroup_TWProject membership : groupMemberships.listVPUserGroup_TWProject()) {
			addFolder(folders, membership.gettWProject(), membership.gettWBranch());
		}
		TWPublisherViewerCriteria viewers = new TWPublisherViewerCriteria();
		viewers.userId.eq(user.getId());
		for (TWPublisherViewer viewer : viewers.listTWPublisherViewer()) {
			addFolder(folders, viewer.getProject(), viewer.getBranch());
			for (TWPublishSharedDiagram shared : viewer.sharedDiagrams.toArray()) {
				addFolder(folders, shared.getPublishDiagram().getProject(), shared.getPublishDiagram().getBranch());
			}
		}
		return new ArrayList<Object>(folders.values());
	}

	private static void addFolder(Map<String, Object> folders, TWProject project, TWBranch branch) {
		if (branch != null) {
			if (branch.getPublisher() && !branch.getDelete()) {
				folders.put(branch.getTwId(), branch);
			}
		} else if (project != null && project.getPublisher() && !project.getDeleted()) {
			folders.put(project.getTwId(), project);
		}
	}

	/** The number of the user's notifications that are not read. */
	public static int countUnread(VPUser user) throws PersistentException {
		TWPublisherUpdateCriteria unread = new TWPublisherUpdateCriteria();
		unread.userId.eq(user.getId());
		unread.isRead.eq(false);
		unread.setProjection(Projections.rowCount());
		return ((Number) unread.uniqueResult()).intValue();
	}

	private static SelriTiaProjectDTO[] listSharedProjects(VPUser user) throws PersistentException {
		List<SelriTiaProjectDTO> projects = new ArrayList<SelriTiaProjectDTO>();
		for (Object folder : listFolders(user)) {
			SelriTiaProjectDTO dto = new SelriTiaProjectDTO();
			if (folder instanceof TWBranch) {
				TWBranch branch = (TWBranch) folder;
				dto.setTwId(branch.getTwId());
				dto.setName(ProjectNameFormatter.format(branch.gettWProject()) + " [" + branch.getBranchName() + "]");
			} else {
				dto.setTwId(((TWProject) folder).getTwId());
				dto.setName(ProjectNameFormatter.format((TWProject) folder));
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
