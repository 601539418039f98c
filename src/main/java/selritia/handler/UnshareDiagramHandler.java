/*
 * For each listed user, removes that user's shares of one published diagram and the notifications
 * tied to them, then reports who still has the diagram. handle needs a known session and project
 * access. It resolves the published diagram with DiagramIdResolver and then handles the user info
 * ids one by one. After the loop, SharedDiagramService lists the remaining authors using the
 * client's refresh hash. A persistence or authorization failure stops the work and becomes the
 * result's error.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaShareDiagramRequestData;
import com.vp.selritia.model.TWKSelriTiaUsersResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishSharedDiagram;
import com.vp.vpserver.server.model.TWPublishSharedDiagramCriteria;
import com.vp.vpserver.server.model.TWPublishSharedDiagramDAO;
import com.vp.vpserver.server.model.TWPublisherUpdate;
import com.vp.vpserver.server.model.TWPublisherUpdateCriteria;
import com.vp.vpserver.server.model.TWPublisherUpdateDAO;
import com.vp.vpserver.server.model.VPUser;

import org.orm.PersistentException;

import app.convert.DtoConverter;
import app.notify.BackgroundServices;
import app.notify.DiagramIdResolver;
import app.notify.SharedDiagramService;
import app.project.AuthorizationChecks;
import app.repository.ProjectService;
import core.log.Log2;

/**
 * Stops sharing a diagram with users: their shares of it and the notifications of those shares
 * are deleted, and their clients are told to list their shared diagrams again. The answer lists
 * the users the diagram is still shared with.
 */
public class UnshareDiagramHandler extends SelriTiaRequestHandler {

	public UnshareDiagramHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaShareDiagramRequestData requestData = (TWKSelriTiaShareDiagramRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaUsersResultData data = new TWKSelriTiaUsersResultData();
		result.setResultData(data);
		// The session is checked before any database work; findServerHash has already set the
		// error when it returns null.
		if (findServerHash(data) == null) {
			return result;
		}
		try {
			// A failed check throws AuthorizationException, which the catch below turns into the
			// error message.
			AuthorizationChecks.checkDiagramAccess(ProjectService.findUser(userId).getId(), requestData.getProjectId(), null);
			TWPublishDiagram diagram = DiagramIdResolver.findDiagram(requestData.getProjectId(), requestData.getDiagramId(),
					requestData.getWireframeStateId());
			if (diagram == null) {
				data.setErrorMessage("The diagram " + requestData.getDiagramId() + " is not published in " + requestData.getProjectId());
				return result;
			}
			// A null id list is treated as empty, so the answer still lists the current users.
			for (int userInfoId : requestData.getUserInfoIds() == null ? new int[0] : requestData.getUserInfoIds()) {
				VPUser user = InviteUsersHandler.findUser(userInfoId);
				// Unknown user info ids are skipped without any error in the result.
				if (user == null) {
					continue;
				}
				TWPublishSharedDiagramCriteria shares = new TWPublishSharedDiagramCriteria();
				// Shares are matched by the diagram's database id, not by the diagram id the
				// request gives.
				shares.publishDiagramId.eq(diagram.getId());
				shares.createSharedToCriteria().userId.eq(user.getId());
				for (TWPublishSharedDiagram shared : shares.listTWPublishSharedDiagram()) {
					TWPublishSharedDiagramDAO.deleteAndDissociate(shared);
				}
				TWPublisherUpdateCriteria updates = new TWPublisherUpdateCriteria();
				updates.userId.eq(user.getId());
				updates.diagramId.eq(diagram.getId());
				// Only updates of types 6 and 7 about this diagram are removed; the user's other
				// notifications stay.
				updates.type.in(new int[] { 6, 7 });
				for (TWPublisherUpdate update : updates.listTWPublisherUpdate()) {
					TWPublisherUpdateDAO.deleteAndDissociate(update);
				}
				// The client is notified by the request's user info id, and only after that user's
				// shares and updates are deleted.
				BackgroundServices.getInstance().notifyUser(userInfoId);
			}
			// Remaining users are looked up by project, the request's diagram id and wireframe
			// state, not by the diagram's database id.
			data.setUsers(DtoConverter.convertAuthors(new SharedDiagramService(requestData.getProjectId(), refreshHash)
					.searchAuthors(requestData.getDiagramId(), requestData.getWireframeStateId())));
		} catch (PersistentException | AuthorizationException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
