/*
 * Makes the session's server-side state drop the project it read a diagram from. The request data
 * is not read; only the session's refresh hash decides what is closed.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import app.user.LicenseHolder;

/**
 * The client closes the diagram it had open: the project it was read from is let go of.
 */
public class CloseDiagramHandler extends SelriTiaRequestHandler {

	public CloseDiagramHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaResultData data = new TWKSelritiaResultData();
		result.setResultData(data);
		// When findServerHash returns null, closeProject is skipped and the result is returned
		// without this method setting an error.
		SelriTiaServerRefreshHash serverHash = findServerHash(data);
		if (serverHash != null) {
			serverHash.closeProject();
		}
		return result;
	}
}
