package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaRefreshResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import java.util.TimeZone;

import org.orm.PersistentException;

import app.notify.AuthorLookupMapper;
import app.notify.BackgroundServices;
import app.repository.ProjectService;
import app.user.LicenseHolder;
import core.log.Log2;

/**
 * Tells the client what changed since it last refreshed: whether the shared diagrams it shows
 * must be listed again (which is then no longer due) and how many notifications are unread. A
 * client of the session whose state the server no longer keeps (it went offline, or the server
 * restarted) is kept again.
 */
public class RefreshHandler extends SelriTiaRequestHandler {
	private final LicenseHolder context;

	public RefreshHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
		this.context = context;
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaRefreshResultData data = new TWKSelriTiaRefreshResultData();
		result.setResultData(data);
		if (refreshHash == null || refreshHash.getClientId() == null || refreshHash.getUserInfoId() != context.getUserInfoId()) {
			data.setErrorMessage(INVALID_SESSION);
			return result;
		}
		SelriTiaServerRefreshHash serverHash = BackgroundServices.getInstance().findServerHash(refreshHash.getClientId());
		if (serverHash == null) {
			serverHash = new SelriTiaServerRefreshHash();
			serverHash.setUserInfoId(context.getUserInfoId());
			serverHash.setKey(context.getId());
			serverHash.setTimeZone(timeZoneId == null ? null : TimeZone.getTimeZone(timeZoneId));
			BackgroundServices.getInstance().register(refreshHash.getClientId(), serverHash);
		}
		data.setSharedDiagramsReload(serverHash.isShowingSharedDiagrams() && serverHash.isSharedDiagramsReload());
		serverHash.setSharedDiagramsReload(false);
		try {
			data.setUnreadNotificationCount(AuthorLookupMapper.countUnread(ProjectService.findUser(userId)));
		} catch (PersistentException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
