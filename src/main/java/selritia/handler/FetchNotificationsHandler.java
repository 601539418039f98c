package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaFetchNotificationsRequestData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

/**
 * Lists the next page of the user's notifications: those after the ones the client shows.
 */
public class FetchNotificationsHandler extends ListNotificationsHandler {

	public FetchNotificationsHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	protected int offset(TWKSelritiaRequest request) {
		return Math.max(0, ((TWKSelriTiaFetchNotificationsRequestData) request.getRequestData()).getOffset());
	}
}
