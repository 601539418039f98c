package selritia.handler;

import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;
import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import app.notify.BackgroundServices;

/**
 * A handler of one kind of SelriTia (mobile) request. It is made for one request, with the
 * client's refresh hash and the user of the session; a handler that gives the client a new refresh
 * hash (logging in) replaces it, and the hash it ends with goes back to the client with a result
 * that has no error.
 */
public abstract class SelriTiaRequestHandler {

	/** The error of a request whose session, or client, the server doesn't know (anymore). */
	public static final String INVALID_SESSION = "Invalid session, please login again.";

	/** The client's refresh hash as the request brought it; null when it brought none. */
	protected SelriTiaClientRefreshHash refreshHash;
	/** The TW id of the session's user. */
	protected final String userId;
	/** The client's time zone id as the request names it; null when it names none. */
	protected String timeZoneId;

	protected SelriTiaRequestHandler(SelriTiaClientRefreshHash refreshHash, String userId) {
		this.refreshHash = refreshHash;
		this.userId = userId;
	}

	/**
	 * Serves the request: takes the client's time zone id from it and hands it to
	 * {@link #handle(TWKSelritiaRequest)}. A handler of a request with a file overrides this to
	 * read the file.
	 * 
	 * @param is the uploaded file; null when the request has none
	 * @param req the servlet request that brought the request
	 * @return the result; null for none
	 */
	public TWKSelritiaResult process(TWKSelritiaRequest request, InputStream is, HttpServletRequest req) {
		timeZoneId = request.getRequestData().getTimeZoneId();
		return handle(request);
	}

	/** Serves the request; a failure is told in the result data's error message. */
	public abstract TWKSelritiaResult handle(TWKSelritiaRequest request);

	/** The client's refresh hash after the request; null when it has none. */
	public SelriTiaClientRefreshHash getRefreshHash() {
		return refreshHash;
	}

	/**
	 * The server's state of the client; null when the request brought no refresh hash of a client
	 * that the server knows, which is told in the result data as an invalid session.
	 */
	protected SelriTiaServerRefreshHash findServerHash(TWKSelritiaResultData data) {
		SelriTiaServerRefreshHash serverHash = refreshHash == null ? null
				: BackgroundServices.getInstance().findServerHash(refreshHash.getClientId());
		if (serverHash == null) {
			data.setErrorMessage(INVALID_SESSION);
		}
		return serverHash;
	}
}
