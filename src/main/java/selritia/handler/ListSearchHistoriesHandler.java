/*
 * Returns the session user's search history from the search service, which is built from both the
 * client's refresh hash and the server-side state found for it.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaSearchHistoriesResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import org.orm.PersistentException;

import app.notify.SelriTiaSearchService;
import core.log.Log2;

/**
 * Lists the user's last 20 searches, the latest first.
 */
public class ListSearchHistoriesHandler extends SelriTiaRequestHandler {

	public ListSearchHistoriesHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaSearchHistoriesResultData data = new TWKSelriTiaSearchHistoriesResultData();
		result.setResultData(data);
		SelriTiaServerRefreshHash serverHash = findServerHash(data);
		// Without server-side state the answer is returned with no histories and without this
		// method setting an error.
		if (serverHash == null) {
			return result;
		}
		try {
			// The service's answer is unwrapped with getValue before it is set on the result.
			data.setHistories(new SelriTiaSearchService(refreshHash, serverHash).getSearchHistory().getValue());
		} catch (PersistentException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
