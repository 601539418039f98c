package selritia.handler;

import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import java.nio.charset.StandardCharsets;

import app.notify.BackgroundServices;
import common.codec.Base64Codec;

/**
 * The text form of a SelriTia client's refresh hash, as results hand it to the client and its
 * requests bring it back: Base64 of the user info id and the client id, joined by ":".
 */
public final class RefreshHashUtil {

	private static final char SEPARATOR = ':';

	private RefreshHashUtil() {
	}

	public static String encode(SelriTiaClientRefreshHash hash) {
		String text = hash.getUserInfoId() + String.valueOf(SEPARATOR) + hash.getClientId();
		return Base64Codec.encode(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the hash; a text that is not one, or that names a client the server knows as another
	 * user's (the client can't speak for another user by changing its hash), gives a hash of no
	 * client, whose state the server doesn't have
	 */
	public static SelriTiaClientRefreshHash decode(String text) {
		SelriTiaClientRefreshHash hash = new SelriTiaClientRefreshHash();
		byte[] bytes = Base64Codec.decode(text);
		String decoded = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
		int separator = decoded.indexOf(SEPARATOR);
		if (separator < 1 || separator == decoded.length() - 1) {
			return hash;
		}
		int userInfoId;
		try {
			userInfoId = Integer.parseInt(decoded.substring(0, separator));
		} catch (NumberFormatException e) {
			return hash;
		}
		String clientId = decoded.substring(separator + 1);
		SelriTiaServerRefreshHash serverHash = BackgroundServices.getInstance().findServerHash(clientId);
		hash.setUserInfoId(userInfoId);
		if (serverHash == null || serverHash.getUserInfoId() == userInfoId) {
			hash.setClientId(clientId);
		}
		return hash;
	}
}
