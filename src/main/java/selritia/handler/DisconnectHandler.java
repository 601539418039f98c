/*
 * Handles a disconnect request by telling a SharedDiagramService built on the session's refresh
 * hash to stop showing shared diagrams. It returns a result whose attached data object carries no
 * error and no other content.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import app.notify.SharedDiagramService;

public class DisconnectHandler extends SelriTiaRequestHandler {

	public DisconnectHandler(SelriTiaClientRefreshHash refreshHash, String authToken) {
		super(refreshHash, authToken);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaResultData resultData = new TWKSelritiaResultData();
		result.setResultData(resultData);
		new SharedDiagramService(null, refreshHash).stopShowingSharedDiagrams();
		return result;
	}

}
