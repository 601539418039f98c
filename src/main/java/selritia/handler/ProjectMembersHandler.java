/*
 * Lists the user-info ids of everyone with access to a project or branch. It first collects users
 * granted access directly, then adds users reached through their groups, skipping ids already
 * seen. The ids come back as an int array in that order. The request's project id is tried as a
 * branch TwId first; if no branch matches, it is treated as a project TwId.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaGetProjectMembersRequestData;
import com.vp.selritia.model.TWKSelriTiaGetProjectMembersResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWBranch;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import core.log.Log2;

public class ProjectMembersHandler extends SelriTiaRequestHandler {

	public ProjectMembersHandler(SelriTiaClientRefreshHash refreshHash, String authToken) {
		super(refreshHash, authToken);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaGetProjectMembersRequestData requestData = (TWKSelriTiaGetProjectMembersRequestData) request
				.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaGetProjectMembersResultData resultData = new TWKSelriTiaGetProjectMembersResultData();
		result.setResultData(resultData);

		List<Integer> itemIds;
		try {
			itemIds = new ArrayList<Integer>();
			// A branch found here switches both queries to filter by branch id instead of by the
			// project's TwId.
			TWBranch branch = TWBranchDAO.loadByTwId(requestData.getProjectId());
			VPUserCriteria criteria = new VPUserCriteria();
			criteria.createAlias("info", "info");
			VPUser_TWProjectCriteria userAccessCriteria = criteria.createVPUser_TWProjectCriteria();
			if (branch != null) {
				userAccessCriteria.tWBranchId.eq(branch.getId());
			} else {
				userAccessCriteria.createTWProjectCriteria().TwId.eq(requestData.getProjectId());
			}
			// Projecting info.userInfoId makes list() yield ids; rows that are not numbers are
			// skipped.
			criteria.setProjection(Projections.property("info.userInfoId"));
			for (Object object : criteria.list()) {
				if (object instanceof Number) {
					itemIds.add(((Number) object).intValue());
				}
			}

			// A fresh criteria is built because the first one already carries the direct-access
			// join and projection.
			criteria = new VPUserCriteria();
			criteria.createAlias("info", "info");
			VPUserGroup_TWProjectCriteria groupAccessCriteria = criteria.createGroupsCriteria()
					.createVPUserGroup_TWProjectCriteria();
			if (branch != null) {
				groupAccessCriteria.tWBranchId.eq(branch.getId());
			} else {
				groupAccessCriteria.createTWProjectCriteria().TwId.eq(requestData.getProjectId());
			}
			criteria.setProjection(Projections.property("info.userInfoId"));
			for (Object object : criteria.list()) {
				if (object instanceof Number) {
					int userInfoId = ((Number) object).intValue();
					// Keeps ids unique: a user with access both directly and through a group, say
					// id 7 in both lists, is added once, in the position from the first pass.
					if (!itemIds.contains(userInfoId)) {
						itemIds.add(userInfoId);
					}
				}
			}

			// Unboxes the list into the primitive array the result data expects.
			int[] members = new int[itemIds.size()];
			for (int i = 0; i < members.length; i++) {
				members[i] = itemIds.get(i);
			}
			resultData.setMemberIds(members);
		} catch (PersistentException e) {
			Log2.error(e);
			resultData.setErrorMessage(e.getMessage());
		}
		return result;
	}

}
