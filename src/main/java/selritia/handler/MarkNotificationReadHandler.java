/*
 * Sets the read flag of one of the user's update rows to the value in the request and saves the
 * row. The same request therefore marks a notification either read or unread.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaNotificationRequestData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublisherUpdate;
import com.vp.vpserver.server.model.TWPublisherUpdateDAO;

import org.orm.PersistentException;

import core.log.Log2;

/**
 * Marks one notification of the user read (its pending mail and push are then not sent) or
 * unread.
 */
public class MarkNotificationReadHandler extends SelriTiaRequestHandler {

	public MarkNotificationReadHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaResultData data = new TWKSelritiaResultData();
		result.setResultData(data);
		try {
			TWPublisherUpdate update = ShowNotificationDetailHandler.findUpdate(userId, request, data);
			// When the lookup returns null nothing is saved, and this method sets no error.
			if (update != null) {
				update.setIsRead(((TWKSelriTiaNotificationRequestData) request.getRequestData()).isRead());
				// The row is saved at once, so a persistence failure here is reported the same way
				// as one from the lookup.
				TWPublisherUpdateDAO.save(update);
			}
		} catch (PersistentException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
