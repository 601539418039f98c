/*
 * Merges two sources into one list keyed by user info id. Viewer rows tied to the project or
 * branch go in first, then the authors its diagrams are shared with. A user in both keeps the
 * viewer entry and its accepted flag, and insertion order puts viewers before share-only users.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaGetProjectMembersRequestData;
import com.vp.selritia.model.TWKSelriTiaUsersResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.AuthorLookupDTO;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublisherViewer;
import com.vp.vpserver.server.model.TWPublisherViewerCriteria;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.orm.PersistentException;

import app.convert.DtoConverter;
import app.notify.AuthorLookupMapper;
import app.notify.SharedDiagramService;
import app.user.LicenseHolder;
import core.log.Log2;

/**
 * Lists the viewers of a project or branch: the users who view it without being members, and the
 * users its diagrams are shared with, each once, and whether each has accepted.
 */
public class ListProjectViewersHandler extends SelriTiaRequestHandler {

	public ListProjectViewersHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		String projectId = ((TWKSelriTiaGetProjectMembersRequestData) request.getRequestData()).getProjectId();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaUsersResultData data = new TWKSelriTiaUsersResultData();
		result.setResultData(data);
		try {
			Map<Integer, AuthorLookupDTO> viewers = new LinkedHashMap<Integer, AuthorLookupDTO>();
			TWPublisherViewerCriteria criteria = new TWPublisherViewerCriteria();
			// Outer joins keep viewers that have only a project or only a branch, so the single id
			// given can match either one.
			criteria.createAlias("project", "project", JoinType.LEFT_OUTER_JOIN);
			criteria.createAlias("branch", "branch", JoinType.LEFT_OUTER_JOIN);
			// The same string is compared with the TW id of both, so either a project id or a
			// branch id works.
			criteria.add(Restrictions.or(Restrictions.eq("project.TwId", projectId), Restrictions.eq("branch.TwId", projectId)));
			for (TWPublisherViewer viewer : criteria.listTWPublisherViewer()) {
				AuthorLookupDTO author = AuthorLookupMapper.toAuthorLookup(viewer.getUser().getInfo());
				// False only for a viewer with an invite code and no accept time. No code, or a
				// set accept time, gives true.
				author.setAccepted(viewer.getInviteCode() == null || viewer.getAcceptInviteAt() != null);
				viewers.put(author.getUserInfoId(), author);
			}
			for (AuthorLookupDTO author : new SharedDiagramService(projectId, refreshHash).searchAuthors(null, null)) {
				// putIfAbsent leaves an entry from the viewer loop untouched, so that entry's
				// accepted flag is the one returned.
				viewers.putIfAbsent(author.getUserInfoId(), author);
			}
			data.setUsers(DtoConverter.convertAuthors(viewers.values().toArray(new AuthorLookupDTO[viewers.size()])));
		} catch (PersistentException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
