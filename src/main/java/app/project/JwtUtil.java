package app.project;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator.Builder;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Payload;

import core.log.Log2;

/**
 * Session tokens that let a page, an app or the render server sign in as a user by URL
 * (LoginServlet.loginWithToken). They are signed with the server's own key (KeyStore), bound to
 * the current organization and valid for ten minutes.
 */
public class JwtUtil {

	private static final long VALIDITY_MILLIS = 10 * 60 * 1000L;

	private final int userInfoId;
	private final String site;
	private final int appId;
	private final int port;

	private JwtUtil(int userInfoId, String site, int appId, int port) {
		this.userInfoId = userInfoId;
		this.site = site;
		this.appId = appId;
		this.port = port;
	}

	/**
	 * Prepares a token for a user of the current organization.
	 * 
	 * @param site where the token is used, kept in the "ip" claim ("render-server" for the render
	 *            server)
	 * @param appId the app the token is for, or -1 for none
	 * @param port the port of the caller, or -1 for none
	 */
	public static JwtUtil issue(int userInfoId, String site, int appId, int port) {
		return new JwtUtil(userInfoId, site, appId, port);
	}

	/**
	 * Signs the token.
	 * 
	 * @return the token, or null when the server has no key pair
	 */
	public String sign() {
		if (KeyStore.getKeyPair() == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		Builder builder = JWT.create().withIssuedAt(new Date(now)).withExpiresAt(new Date(now + VALIDITY_MILLIS))
				.withClaim("orgId", InstanceConfig.getCurrentOrganizationId()).withClaim("userInfoId", userInfoId)
				.withClaim("ip", site);
		if (appId >= 0) {
			builder.withClaim("appId", appId);
		}
		if (port >= 0) {
			builder.withClaim("port", port);
		}
		return builder.sign(Algorithm.RSA256(null, (RSAPrivateKey) KeyStore.privateKey));
	}

	/**
	 * Checks a token's signature, expiry and organization.
	 * 
	 * @param orgId the organization the token must be bound to
	 * @param logFailure whether a token that fails is logged as a warning, as for a session that
	 *            is not signed in yet
	 * @return the token's claims, or null when the token fails
	 */
	public static Payload verify(int orgId, String token, boolean logFailure) {
		if (KeyStore.getKeyPair() == null) {
			return null;
		}
		try {
			return JWT.require(Algorithm.RSA256((RSAPublicKey) KeyStore.publicKey, null)).withClaim("orgId", orgId)
					.build().verify(token);
		} catch (JWTVerificationException e) {
			if (logFailure) {
				Log2.warn("Rejected session token: " + e.getMessage());
			}
			return null;
		}
	}
}
