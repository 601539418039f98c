/*
 * Loads the authors of one project through the shared-diagram service and converts them for the
 * client. The service is scoped by the request's project id and the session's refresh hash.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaGetProjectMembersRequestData;
import com.vp.selritia.model.TWKSelriTiaUsersResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import org.orm.PersistentException;

import app.convert.DtoConverter;
import app.notify.SharedDiagramService;
import core.log.Log2;

/**
 * Lists the active users of a project, directly or through a group, by name.
 */
public class ListUsersHandler extends SelriTiaRequestHandler {

	public ListUsersHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		String projectId = ((TWKSelriTiaGetProjectMembersRequestData) request.getRequestData()).getProjectId();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaUsersResultData data = new TWKSelriTiaUsersResultData();
		result.setResultData(data);
		try {
			data.setUsers(DtoConverter.convertAuthors(new SharedDiagramService(projectId, refreshHash).loadAuthors()));
		} catch (PersistentException | RuntimeException e) {
			Log2.error(e);
			data.setErrorMessage("The project cannot be found on the server.");
		}
		return result;
	}
}
