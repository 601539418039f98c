package selritia.handler;

import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import app.notify.BackgroundServices;
import app.user.LicenseHolder;

/**
 * The client of the session goes offline: it no longer shows the shared diagrams and the server
 * forgets its state, until it refreshes.
 */
public class OfflineHandler extends SelriTiaRequestHandler {
	private final LicenseHolder context;

	public OfflineHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
		this.context = context;
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaResultData data = new TWKSelritiaResultData();
		result.setResultData(data);
		SelriTiaServerRefreshHash serverHash = findServerHash(data);
		if (serverHash != null && context.getId().equals(serverHash.getKey())) {
			BackgroundServices.getInstance().unregister(refreshHash.getClientId());
		}
		return result;
	}
}
