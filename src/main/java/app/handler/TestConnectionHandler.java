package app.handler;

import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import selritia.handler.SelriTiaRequestHandler;

/**
 * Answers a client that tests its connection: a result without error tells it that the server is
 * reachable and its session valid.
 */
public class TestConnectionHandler extends SelriTiaRequestHandler {

	public TestConnectionHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		result.setResultData(new TWKSelritiaResultData());
		return result;
	}
}
