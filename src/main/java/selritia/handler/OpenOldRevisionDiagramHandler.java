package selritia.handler;

import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import app.user.LicenseHolder;

/**
 * The handler of OpenOldRevisionDiagram requests, which the dispatcher names. What it does comes with the second
 * part of the comment protocol (topics, replies, uploads, search, opening diagrams); until then it
 * answers nothing.
 */
public class OpenOldRevisionDiagramHandler extends SelriTiaRequestHandler {

	public OpenOldRevisionDiagramHandler(SelriTiaClientRefreshHash refreshHash, LicenseHolder context) {
		super(refreshHash, context.getUserId());
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		return null;
	}
}
