/*
 * Creates, lists or disables share links for a diagram. A DiagramIdResolver is built from the
 * license holder and refresh hash, then resolves the project, diagram and wireframe state ids, and
 * is told whether the project id names a project. The request's share flag then selects the
 * action. Sharing either returns all share links or returns one share code credited to the
 * session's user. Not sharing disables the link.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaGetDiagramShareCodeResultData;
import com.vp.selritia.model.TWKSelriTiaShareLink;
import com.vp.selritia.model.TWKSelritiaGetDiagramShareCodeRequestData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWBranchDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;

import org.orm.PersistentException;

import app.notify.DiagramIdResolver;
import app.user.LicenseHolder;
import core.log.Log2;

public class ShareCodeHandler extends SelriTiaRequestHandler {
	private LicenseHolder context;

	public ShareCodeHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
		this.context = context;
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaGetDiagramShareCodeRequestData requestData = (TWKSelritiaGetDiagramShareCodeRequestData) request
				.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaGetDiagramShareCodeResultData resultData = new TWKSelriTiaGetDiagramShareCodeResultData();
		result.setResultData(resultData);

		try {
			TWProject project = TWProjectDAO.loadByTwId(requestData.getProjectId());
			if (project == null) {
				TWBranchDAO.loadByTwId(requestData.getProjectId());
			}
			DiagramIdResolver resolver = new DiagramIdResolver(context, 0, refreshHash);
			// The last argument is true only when the id matched a TWProject; otherwise the
			// resolver is told it is not a project.
			resolver.resolve(requestData.getProjectId(), requestData.getDiagramId(),
					requestData.getWireframeStateID(), project != null);

			if (requestData.isShare()) {
				if (requestData.isAll()) {
					resultData.setLinks(resolver.getAllShareLinks());
				} else {
					TWKSelriTiaShareLink link = new TWKSelriTiaShareLink();
					// The single link carries the code from createShareCode, driven by the
					// request's generate and evaluation flags, and the session's user-info id as
					// the sharer.
					link.setShareCode(resolver.createShareCode(requestData.isGenerate(),
							requestData.isEvaluation()));
					link.setSharedBy(refreshHash.getUserInfoId());
					resultData.setLinks(new TWKSelriTiaShareLink[] { link });
				}
			} else {
				// Disabling reports only failure; success leaves the result data with no links and
				// no error.
				if (!resolver.disableShareLink()) {
					resultData.setErrorMessage("Failed to disable share link.");
				}
			}
		} catch (PersistentException e) {
			Log2.error(e);
			resultData.setErrorMessage(e.getMessage());
		}

		return result;
	}
}
