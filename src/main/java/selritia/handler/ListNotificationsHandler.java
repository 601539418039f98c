/*
 * Reads one page of the user's update rows and turns each into a client notification, adding
 * whether more rows exist and the unread count. The page start comes from offset, which is zero
 * here; the fetch handler overrides it for later pages.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaNotification;
import com.vp.selritia.model.TWKSelriTiaNotificationsResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.TWPublisherUpdate;
import com.vp.vpserver.server.model.TWPublisherUpdateCriteria;
import com.vp.vpserver.server.model.VPUser;

import org.orm.PersistentException;

import app.convert.DtoConverter;
import app.notify.AuthorLookupMapper;
import app.repository.ProjectService;
import core.log.Log2;

/**
 * Lists the first page of the user's notifications, newest first, with the number of unread
 * ones.
 */
public class ListNotificationsHandler extends SelriTiaRequestHandler {

	/**
	 * Rows per page. One extra row is read to tell whether another page follows.
	 */
	private static final int PAGE_SIZE = 20;

	public ListNotificationsHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	/** The number of notifications before the page. */
	protected int offset(TWKSelritiaRequest request) {
		return 0;
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaNotificationsResultData data = new TWKSelriTiaNotificationsResultData();
		result.setResultData(data);
		try {
			VPUser user = ProjectService.findUser(userId);
			TWPublisherUpdateCriteria criteria = new TWPublisherUpdateCriteria();
			criteria.userId.eq(user.getId());
			// Ordering by id after date gives rows with equal dates a fixed order, so consecutive
			// pages neither repeat nor skip them.
			criteria.updateDate.order(false);
			criteria.Id.order(false);
			criteria.setFirstResult(offset(request));
			// For example, 21 rows read give 20 notifications and hasMore true, 20 rows give 20
			// and hasMore false, and no rows give an empty array.
			criteria.setMaxResults(PAGE_SIZE + 1);
			TWPublisherUpdate[] updates = criteria.listTWPublisherUpdate();
			TWKSelriTiaNotification[] notifications = new TWKSelriTiaNotification[Math.min(updates.length, PAGE_SIZE)];
			for (int i = 0; i < notifications.length; i++) {
				notifications[i] = DtoConverter.convertNotification(updates[i], ShowNotificationDetailHandler.findDiagram(updates[i]));
			}
			data.setNotifications(notifications);
			data.setHasMore(updates.length > PAGE_SIZE);
			data.setUnreadNotificationCount(AuthorLookupMapper.countUnread(user));
		} catch (PersistentException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
