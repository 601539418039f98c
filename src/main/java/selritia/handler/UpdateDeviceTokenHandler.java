/*
 * Stores or clears the device token on the record of the user this handler was built for. handle
 * reads the token from the request, normalizes it and saves the user through VPUserDAO. A
 * persistence failure becomes the result's error.
 */
package selritia.handler;

import com.vp.selritia.model.TWKSelriTiaUpdateDeviceTokenRequestData;
import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserDAO;

import org.orm.PersistentException;

import app.repository.ProjectService;
import core.log.Log2;

/**
 * Keeps the token of the user's mobile device, to which the user's notifications are pushed; an
 * empty token stops the pushes.
 */
public class UpdateDeviceTokenHandler extends SelriTiaRequestHandler {

	public UpdateDeviceTokenHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		super(refreshHash, userId);
	}

	@Override
	public TWKSelritiaResult handle(TWKSelritiaRequest request) {
		String token = ((TWKSelriTiaUpdateDeviceTokenRequestData) request.getRequestData()).getDeviceToken();
		TWKSelritiaResult result = new TWKSelritiaResult();
		TWKSelritiaResultData data = new TWKSelritiaResultData();
		result.setResultData(data);
		try {
			VPUser user = ProjectService.findUser(userId);
			// A null, empty or all-space token is stored as null; any other token is stored
			// trimmed. Example: " abc " is saved as "abc".
			user.setAndroidDeviceToken(token == null || token.trim().isEmpty() ? null : token.trim());
			VPUserDAO.save(user);
		} catch (PersistentException e) {
			Log2.error(e);
			data.setErrorMessage(e.getMessage());
		}
		return result;
	}
}
