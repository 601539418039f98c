package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaNotificationRequestData;
import com.vp.selritia.model.TWKSelriTiaNotificationResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublishDiagram;
import com.vp.vpserver.server.model.TWPublishDiagramCriteria;
import com.vp.vpserver.server.model.TWPublisherUpdate;
import com.vp.vpserver.server.model.TWPublisherUpdateCriteria;

import org.orm.PersistentException;

import app.convert.DtoConverter;
import app.repository.ProjectService;
import core.log.Log2;

/**
 * Shows one notification of the user, as it is.
 */
public class ShowNotificationDetailHandler extends SelriTiaRequestHandler {

	public ShowNotificationDetailHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaNotificationResultData data = new TWKSelriTiaNotificationResultData();
		result.setResultData(data);
		try {
			TWPublisherUpdate update = findUpdate(userId, request, data);
			if (update != null) {
				shown(update);
				data.setNotification(DtoConverter.convertNotification(update, findDiagram(update)));
			}
		} catch (PersistentException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}

	/** What showing the notification changes of it: nothing here. */
	protected void shown(TWPublisherUpdate update) throws PersistentException {
	}

	/**
	 * The notification that the request names, of the user of that TW id; null when the user has
	 * none of that id, which the result data is told.
	 */
	static TWPublisherUpdate findUpdate(String userId, TWKSelritiaRequest request, TWKSelritiaResultData data)
			throws PersistentException {
		int id = ((TWKSelriTiaNotificationRequestData) request.getRequestData()).getNotificationId();
		TWPublisherUpdateCriteria criteria = new TWPublisherUpdateCriteria();
		criteria.Id.eq(id);
		criteria.userId.eq(ProjectService.findUser(userId).getId());
		TWPublisherUpdate update = criteria.uniqueTWPublisherUpdate();
		if (update == null) {
			data.setErrorMessage("Notification " + id + " not found.");
		}
		return update;
	}

	/** The published diagram of the notification; null when it is no longer published. */
	static TWPublishDiagram findDiagram(TWPublisherUpdate update) throws PersistentException {
		TWPublishDiagramCriteria criteria = new TWPublishDiagramCriteria();
		criteria.Id.eq(update.getDiagramId());
		return criteria.uniqueTWPublishDiagram();
	}
}
