/*
 * Turns off a share link for one diagram. A resolver built from the session's licence holder and
 * refresh hash locates the diagram by project, diagram and wireframe state ids, then disables its
 * link. A false answer or a persistence failure becomes the error message.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaDiagramRequestData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWProjectDAO;

import org.orm.PersistentException;

import app.notify.DiagramIdResolver;
import app.user.LicenseHolder;
import core.log.Log2;

/**
 * Disables the user's share link of a published diagram, so that its code opens nothing anymore.
 */
public class DisableDiagramShareLinkHandler extends SelriTiaRequestHandler {
	/**
	 * The holder is kept because the resolver needs it whole, while the base class receives only
	 * its user id.
	 */
	private final LicenseHolder context;

	public DisableDiagramShareLinkHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
		this.context = context;
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaDiagramRequestData requestData = (TWKSelriTiaDiagramRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaResultData data = new TWKSelritiaResultData();
		result.setResultData(data);
		try {
			DiagramIdResolver resolver = new DiagramIdResolver(context, 0, refreshHash);
			// The last argument is true only when a stored project with that TW id exists.
			resolver.resolve(requestData.getProjectId(), requestData.getDiagramId(), requestData.getWireframeStateId(),
					TWProjectDAO.loadByTwId(requestData.getProjectId()) != null);
			if (!resolver.disableShareLink()) {
				data.setErrorMessage("Failed to disable share link.");
			}
		} catch (PersistentException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
