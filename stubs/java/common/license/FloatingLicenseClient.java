/*
 * Stand-in for the client of a floating-licence server. The licence server and its protocol are
 * outside code that can't be had here, so this client never reaches a server: every request is
 * refused, and no licence is ever granted, renewed or held. The licence checks of the server stay
 * in force; sessions that need a floating licence are refused one.
 */
package common.license;

import java.util.Properties;

import common.licensing.LicenseCallback;
import common.licensing.RequestStatus;

public class FloatingLicenseClient {

	/** Minutes between renewals of a granted licence. */
	private static final int RENEW_INTERVAL = 5;

	private final String protocol;
	private final String host;
	private final String port;
	private final LicenseCallback callback;

	public FloatingLicenseClient(String protocol, String host, String port, LicenseCallback callback) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.callback = callback;
	}

	/** The answer to a licence request. */
	public static class Response {

		private final RequestStatus status;

		Response(RequestStatus status) {
			this.status = status;
		}

		public RequestStatus getStatus() {
			return status;
		}
	}

	/**
	 * Asks the server at protocol://host:port for a licence of the product; always refused.
	 */
	public Response request(String productId, String license, String accessCode, String clientId, boolean evaluation,
			String sessionId, Properties properties, boolean force) {
		return new Response(RequestStatus.DENIED);
	}

	/** Renews the licence held for the session; there is none, so this always fails. */
	public boolean renew(String sessionId) {
		return false;
	}

	/** Gives back the licence held for the session; there is none to give back. */
	public void release(String sessionId) {
	}

	/** Minutes between renewals. */
	public int getRenewInterval() {
		return RENEW_INTERVAL;
	}
}
