package app.handler;

import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import selritia.handler.SelriTiaRequestHandler;

/**
 * Answers a client's keep-alive request. Finding the session for the request already counted as a
 * use of it, which keeps it from timing out; the result has no error.
 */
public class KeepAliveHandler extends SelriTiaRequestHandler {

	public KeepAliveHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		result.setResultData(new TWKSelritiaResultData());
		return result;
	}
}
