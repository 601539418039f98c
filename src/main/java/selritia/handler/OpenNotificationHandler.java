package selritia.handler;

import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublisherUpdate;
import com.vp.vpserver.server.model.TWPublisherUpdateDAO;

import org.orm.PersistentException;

/**
 * Opens one notification of the user: it is read from now on (so its pending mail and push are
 * not sent), and the answer names what it is about.
 */
public class OpenNotificationHandler extends ShowNotificationDetailHandler {

	public OpenNotificationHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	protected void shown(TWPublisherUpdate update) throws PersistentException {
		update.setIsRead(true);
		TWPublisherUpdateDAO.save(update);
	}
}
