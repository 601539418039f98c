/*
 * Answers one feature check per request. The requested name is compared with five fixed strings,
 * each mapped to its own licence query, and the answer carries that query's boolean.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaCheckFeatureRequestData;
import com.vp.selritia.model.TWKSelriTiaCheckFeatureResultData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import app.license.LicenseManager;

/**
 * Tells the client whether the server's licence allows a feature, as the login tells the desktop
 * client: "publisher", "comment", "task", "workflow" or "notification".
 */
public class CheckFeatureHandler extends SelriTiaRequestHandler {

	public CheckFeatureHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		// The request data is cast without a check, so a request carrying another data type fails
		// here with a ClassCastException.
		String feature = ((TWKSelriTiaCheckFeatureRequestData) request.getRequestData()).getFeature();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelriTiaCheckFeatureResultData data = new TWKSelriTiaCheckFeatureResultData();
		result.setResultData(data);
		LicenseManager licence = LicenseManager.getInstance();
		// Because the literal is compared first, a null feature name matches no branch and reaches
		// the unknown-feature message instead of throwing.
		if ("publisher".equals(feature)) {
			data.setEnabled(licence.canUseFeatureA());
		} else if ("comment".equals(feature)) {
			data.setEnabled(licence.canUseFeatureB());
		} else if ("task".equals(feature)) {
			data.setEnabled(licence.canUseFeatureC());
		} else if ("workflow".equals(feature)) {
			data.setEnabled(licence.canUseFeatureD());
		} else if ("notification".equals(feature)) {
			data.setEnabled(licence.canUseFeatureE());
		} else {
			// For an unknown name setEnabled is never called, and the message names the value as
			// sent, e.g. "Unknown feature: wiki".
			data.setErrorMessage("Unknown feature: " + feature);
		}
		return result;
	}
}
