/*
 * Sets or clears the current user's follow on a published diagram. It looks up the active user
 * whose user-info id matches the refresh hash. It then resolves the request's diagram id to a
 * database id, narrowing by project or branch when a project id is given. Both go to
 * DiagramFollowService with the request's follow flag. A persistence failure comes back as an
 * error message on the result rather than as an exception.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaFollowDiagramRequestData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublishDiagramCriteria;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserInfoCriteria;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.orm.PersistentException;

import app.follow.DiagramFollowService;
import core.log.Log2;

@Deprecated
public class FollowDiagramHandler extends SelriTiaRequestHandler {

	public FollowDiagramHandler(SelriTiaClientRefreshHash refreshHash,
			String authToken) {
		super(refreshHash, authToken);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaFollowDiagramRequestData requestData = (TWKSelriTiaFollowDiagramRequestData) request
				.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaResultData resultData = new TWKSelritiaResultData();
		result.setResultData(resultData);

		try {
			VPUserCriteria criteria = new VPUserCriteria();
			VPUserInfoCriteria infoCriteria = criteria.createInfoCriteria();
			infoCriteria.active.eq(true);
			infoCriteria.userInfoId.eq(refreshHash.getUserInfoId());
			VPUser user = criteria.uniqueVPUser();

			TWPublishDiagramCriteria diagramCriteria = new TWPublishDiagramCriteria();
			diagramCriteria.vpId.eq(requestData.getDiagramId());
			// The project id may name either a project or a branch, so both associations are
			// left-outer-joined and either TwId may match. Without a project id, any diagram with
			// this vpId qualifies.
			if (requestData.getProjectId() != null) {
				diagramCriteria.createAlias("project", "project", JoinType.LEFT_OUTER_JOIN);
				diagramCriteria.createAlias("branch", "branch", JoinType.LEFT_OUTER_JOIN);
				diagramCriteria.add(Restrictions.or(
						Restrictions.eq("project.TwId", requestData.getProjectId()),
						Restrictions.eq("branch.TwId", requestData.getProjectId())));
			}
			// Projecting only the Id column makes uniqueResult return a number, or null when no
			// diagram matches, which the next check reports as "Diagram not found".
			diagramCriteria.setProjection(Projections.property("Id"));
			Number diagramIdValue = (Number) diagramCriteria.uniqueResult();
			if (diagramIdValue == null) {
				resultData.setErrorMessage("Diagram not found");
				return result;
			}
			int diagramId = diagramIdValue.intValue();
			DiagramFollowService.getInstance().follow(user, diagramId, requestData.isFollow());
		} catch (PersistentException e) {
			Log2.error(e);
			resultData.setErrorMessage(e.getMessage());
		}

		return result;
	}

}
