package selritia.handler;

import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

/**
 * The handler of Search requests, which the dispatcher names. What it does comes with the second
 * part of the comment protocol (topics, replies, uploads, search, opening diagrams); until then it
 * answers nothing.
 */
public class SearchHandler extends SelriTiaRequestHandler {

	public SearchHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		return null;
	}
}
