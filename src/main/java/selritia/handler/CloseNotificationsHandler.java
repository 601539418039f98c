/*
 * Cancels the pending notification work of the session's user. The login id is resolved to a user
 * info id, which is what the scheduler's cancelUser takes; the request data is not read.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import org.orm.PersistentException;

import app.notify.NotificationScheduler;
import app.repository.ProjectService;
import core.log.Log2;

/**
 * The user closes the notifications after seeing them in the client: their pending mails and
 * pushes are cancelled.
 */
public class CloseNotificationsHandler extends SelriTiaRequestHandler {

	public CloseNotificationsHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaResultData data = new TWKSelritiaResultData();
		result.setResultData(data);
		try {
			// The user is loaded first because cancelUser takes the user info id, not the login
			// id. A persistence failure in that lookup leaves nothing cancelled, and its message
			// is sent back to the client.
			NotificationScheduler.getInstance().cancelUser(ProjectService.findUser(userId).getInfo().getUserInfoId());
		} catch (PersistentException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
