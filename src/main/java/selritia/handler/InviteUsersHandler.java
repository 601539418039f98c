/*
 * Checks everything before writing anything: the session's server hash, the project, the sharer's
 * access to its diagrams and every invitee id. Only then is the diagram published and any share
 * row saved. For each invitee the private viewer is found or made, a share row is added unless one
 * already exists, and a notification is recorded whether or not the row was new. The answer is the
 * share list read back through the shared-diagram service.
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
import com.vp.vpserver.server.model.TWPublisherViewer;
import com.vp.vpserver.server.model.TWPublisherViewerCriteria;
import com.vp.vpserver.server.model.TWPublisherViewerDAO;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;

import java.sql.Timestamp;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.convert.DtoConverter;
import app.notify.DiagramIdResolver;
import app.notify.NotifyListener;
import app.notify.SharedDiagramService;
import app.notify.UpdateNotifier;
import app.project.AuthorizationChecks;
import app.project.InstanceConfig;
import app.repository.ProjectHandle;
import app.repository.ProjectService;
import app.user.LicenseHolder;
import core.log.Log2;

/**
 * Shares a diagram of a project or branch with users: the diagram is published when it is shared
 * for the first time, each user gets it among the private shares of the user's viewer, and is
 * told of it at once on the notification socket, and after a while (unless the share has been read)
 * by mail and push. The answer lists the users the diagram is shared with.
 */
public class InviteUsersHandler extends SelriTiaRequestHandler {

	/** Logs how the mail and push of a share went. */
	private static final NotifyListener LISTENER = new NotifyListener() {
		@Override
		public void onDone(int userInfoId, boolean updated) {
			Log2.debug("Share notification of user " + userInfoId + (updated ? " sent" : " not sent, the share was read"));
		}

		@Override
		public void onError(int userInfoId, String message) {
			Log2.warn("Share notification of user " + userInfoId + " failed: " + message);
		}
	};

	public InviteUsersHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaShareDiagramRequestData requestData = (TWKSelriTiaShareDiagramRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaUsersResultData data = new TWKSelriTiaUsersResultData();
		result.setResultData(data);
		// Without server-side state the result is returned before any lookup or write, and this
		// method sets no error.
		if (findServerHash(data) == null) {
			return result;
		}
		try {
			VPUser sharer = ProjectService.findUser(userId);
			ProjectHandle project = ProjectService.findProject(requestData.getProjectId(), false);
			if (project == null) {
				data.setErrorMessage("The project cannot be found on the server.");
				return result;
			}
			// The sharer's access is checked before anything is written. An AuthorizationException
			// is caught below and its message returned.
			AuthorizationChecks.checkDiagramAccess(sharer.getId(), project.getId(), null);
			// A null list counts as empty. The diagram is still published and the current share
			// list returned, but no share rows or notifications are added.
			int[] userInfoIds = requestData.getUserInfoIds() == null ? new int[0] : requestData.getUserInfoIds();
			VPUser[] invitees = new VPUser[userInfoIds.length];
			// Every id is resolved before publishing, so one unknown id stops the request with
			// nothing written. For example, ids [5, 9] with no user for 9 give "User 9 not found."
			// and no diagram is published.
			for (int i = 0; i < invitees.length; i++) {
				invitees[i] = findUser(userInfoIds[i]);
				if (invitees[i] == null) {
					data.setErrorMessage("User " + userInfoIds[i] + " not found.");
					return result;
				}
			}
			TWPublishDiagram diagram = DiagramIdResolver.publish(project, requestData.getDiagramId(), requestData.getWireframeStateId(),
					requestData.getDiagramName(), requestData.getDiagramType(), sharer.getInfo().getName());
			// A branch's id takes precedence over its project's. recordShare receives this id and
			// the handle's own id as separate arguments.
			int projectId = project.getBranch() != null ? project.getBranch().getId() : project.getProject().getId();
			for (VPUser invitee : invitees) {
				TWPublisherViewer viewer = findPrivateViewer(invitee);
				// The row-count guard stops a repeated invitation from adding a second share row
				// for the same diagram and viewer. The notification below is still recorded on
				// every invitation.
				if (!isShared(diagram, viewer)) {
					TWPublishSharedDiagram shared = TWPublishSharedDiagramDAO.createTWPublishSharedDiagram();
					shared.setPublishDiagram(diagram);
					shared.setSharedTo(viewer);
					shared.setSharedBy(sharer.getInfo().getUserInfoId());
					shared.setSharedAt(new Timestamp(System.currentTimeMillis()));
					TWPublishSharedDiagramDAO.save(shared);
				}
				// True only while the viewer holds an invite code with no accept time. A viewer
				// without a code, or one already accepted, gives false.
				boolean invited = viewer.getInviteCode() != null && viewer.getAcceptInviteAt() == null;
				UpdateNotifier.recordShare(InstanceConfig.getDefaultBaseUrl(), sharer, invitee, projectId, project.getId(), diagram.getId(),
						project.getLatestRevision(), requestData.getMessage(), invited, LISTENER, false);
			}
			// The list is read after the writes, so it includes the invitees just added.
			data.setUsers(DtoConverter.convertAuthors(new SharedDiagramService(project.getId(), refreshHash)
					.searchAuthors(requestData.getDiagramId(), requestData.getWireframeStateId())));
		} catch (PersistentException | AuthorizationException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}

	/** The user of that user info id; null when there is none. */
	static VPUser findUser(int userInfoId) throws PersistentException {
		VPUserCriteria criteria = new VPUserCriteria();
		criteria.createInfoCriteria().userInfoId.eq(userInfoId);
		return criteria.uniqueVPUser();
	}

	/** The viewer that holds the user's private shares, made when the user has none. */
	private static TWPublisherViewer findPrivateViewer(VPUser user) throws PersistentException {
		// The private viewer is the user's viewer row with neither a project nor a branch set.
		// Project and branch viewers of the same user do not match.
		TWPublisherViewerCriteria criteria = new TWPublisherViewerCriteria();
		criteria.userId.eq(user.getId());
		criteria.projectId.isNull();
		criteria.branchId.isNull();
		TWPublisherViewer viewer = criteria.uniqueTWPublisherViewer();
		// A missing viewer is created and saved at once, so the share row saved next can refer to
		// it.
		if (viewer == null) {
			viewer = TWPublisherViewerDAO.createTWPublisherViewer();
			viewer.setUser(user);
			TWPublisherViewerDAO.save(viewer);
		}
		return viewer;
	}

	/**
	 * True when at least one share row links this diagram to this viewer. A row-count projection
	 * does the counting, so no rows are loaded.
	 */
	private static boolean isShared(TWPublishDiagram diagram, TWPublisherViewer viewer) throws PersistentException {
		TWPublishSharedDiagramCriteria criteria = new TWPublishSharedDiagramCriteria();
		criteria.publishDiagramId.eq(diagram.getId());
		criteria.sharedToId.eq(viewer.getId());
		criteria.setProjection(Projections.rowCount());
		return ((Number) criteria.uniqueResult()).intValue() > 0;
	}
}
