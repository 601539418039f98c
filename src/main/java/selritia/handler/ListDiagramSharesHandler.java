/*
 * Reads the share list of one diagram or wireframe state through the shared-diagram service and
 * converts it for the client. The service is scoped by the request's project id and the session's
 * refresh hash. A persistence failure becomes the error message and leaves the user list unset.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaDiagramRequestData;
import com.vp.selritia.model.TWKSelriTiaUsersResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import org.orm.PersistentException;

import app.convert.DtoConverter;
import app.notify.SharedDiagramService;
import core.log.Log2;

/**
 * Lists the users a diagram is shared with, and whether each has accepted.
 */
public class ListDiagramSharesHandler extends SelriTiaRequestHandler {

	public ListDiagramSharesHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelriTiaDiagramRequestData requestData = (TWKSelriTiaDiagramRequestData) request.getRequestData();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaUsersResultData data = new TWKSelriTiaUsersResultData();
		result.setResultData(data);
		try {
			// The request's project id is passed as the string it arrives in, together with the
			// diagram and wireframe state ids.
			data.setUsers(DtoConverter.convertAuthors(new SharedDiagramService(requestData.getProjectId(), refreshHash)
					.searchAuthors(requestData.getDiagramId(), requestData.getWireframeStateId())));
		} catch (PersistentException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
