/*
 * Issues and checks RSA-256-signed JWTs. The creators sign with KeyStore.privateKey and attach
 * org, user, asset, admin, upload or free-form claims. The verify methods check the signature with
 * KeyStore.publicKey plus required claim values. Asset tokens go through createAssetTokenForAsset,
 * which embeds a JSON string that buildProjectsClaim builds from the user's direct and group
 * project grants. Each public verifier pins the orgId claim to InstanceConfig's current
 * organization, so a token passes only in the organization it names, and every verification
 * failure comes back as null rather than as an exception.
 */
package app.project;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator.Builder;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Payload;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUser_TWProject;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.orm.PersistentException;

import core.log.Log2;

/** Implements JWT related functions */
public class JwtTokens {

	/**
	 * Create a JWT token for an asset
	 * 
	 * @param orgId
	 *            the org id
	 * @param assetId
	 *            asset id or null if not asset token
	 * @param expirySec
	 *            the expiry time in seconds or null for 1 hour
	 * @return the token
	 */
	public static String createAssetTokenForOrg(int orgId, String assetId, Integer expirySec) {
		// Passes userInfoId -1 and update false, so buildProjectsClaim returns null for the
		// projects claim and the token is tied only to the org and the asset.
		return createAssetTokenForAsset(orgId, -1, false, assetId, expirySec);
	}

	public static String createUpdateToken(int orgId, int userInfoId, boolean update) {
		// A null expiry falls through to the one-hour default.
		return createAssetToken(orgId, userInfoId, update, null);
	}

	public static String createAssetToken(int orgId, int userInfoId, boolean update, Integer expirySec) {
		return createAssetTokenForAsset(orgId, userInfoId, update, null, expirySec);
	}

	public static String createAssetTokenForAsset(int orgId, int userInfoId, boolean update, String assetId,
			Integer expirySec) {

		// Returns null instead of a token when no key pair is loaded.
		if (KeyStore.getKeyPair() == null) {
			return null;
		}
		if (expirySec == null) {
			expirySec = 60 * 60;
		}
		// Expiry is computed in long milliseconds (expirySec * 1000L) so large second counts do
		// not overflow int; the default 3600 gives now plus 3,600,000 ms.
		return JWT.create().withIssuedAt(new Date())
				.withExpiresAt(new Date(System.currentTimeMillis() + expirySec * 1000L)).withClaim("orgId", orgId)
				.withClaim("userInfoId", userInfoId).withClaim("update", update).withClaim("assetId", assetId)
				.withClaim("projects", buildProjectsClaim(userInfoId))
				.sign(Algorithm.RSA256(null, (RSAPrivateKey) KeyStore.privateKey));
	}

	private static String buildProjectsClaim(int userInfoId) {
		// Zero or negative ids, such as the -1 used for org-level tokens, give no projects claim
		// at all.
		if (userInfoId <= 0) {
			return null;
		}
		// Keyed by project id so a project granted both directly and through groups becomes one
		// entry.
		Map<Integer, JsonObject> projects = new HashMap<>();
		try {
			VPUserCriteria crit = new VPUserCriteria();
			crit.createInfoCriteria().userInfoId.eq(userInfoId);
			VPUser user = crit.uniqueVPUser();
			if (user == null) {
				// A user id with no matching user gets an empty JSON array rather than null.
				return new Gson().toJson(new JsonArray());
			}
			for (VPUser_TWProject vpProj : user.vPUser_TWProject.toArray()) {
				TWProject proj = vpProj.gettWProject();
				// Deleted projects and links without a project are skipped.
				if (proj == null || proj.getDeleted() == true) {
					continue;
				}
				JsonObject projObj = new JsonObject();
				projects.put(proj.getProjectId(), projObj);
				projObj.addProperty("id", proj.getProjectId());
				if (vpProj.getUpdateProject()) {
					projObj.addProperty("update", true);
				}
			}
			for (VPUserGroup group : user.groups.toArray()) {
				for (VPUserGroup_TWProject vpProj : group.vPUserGroup_TWProject.toArray()) {
					TWProject proj = vpProj.gettWProject();
					if (proj == null || proj.getDeleted() == true) {
						continue;
					}
					JsonObject projObj = projects.get(proj.getProjectId());
					if (projObj == null) {
						projObj = new JsonObject();
						projects.put(proj.getProjectId(), projObj);
						projObj.addProperty("id", proj.getProjectId());
					}
					// update is only ever set to true and never cleared, so any grant with update
					// wins: a direct grant of 7 without update plus a group grant of 7 with update
					// gives {"id":7,"update":true}.
					if (vpProj.getUpdateProject()) {
						projObj.addProperty("update", true);
					}
				}
			}
		} catch (PersistentException e) {
			// On a database error, the entries collected before the failure are still returned.
			Log2.error(e);
		}
		// Re-build as array of objects: {id: 1, update: true}
		JsonArray projArray = new JsonArray();
		// Values come out in HashMap order, so the array order follows neither project id nor
		// grant order.
		for (JsonObject projObj : projects.values()) {
			projArray.add(projObj);
		}

		Gson g = new Gson();
		String json = g.toJson(projArray);

		return json;
	}

	/**
	 * Create a JWT token valid for admin
	 * 
	 * @param expirySec
	 *            the expiry time in seconds or null for 3 minutes
	 * @return the token
	 */
	public static String createAdminToken(Integer expirySec) {
		// Three minutes by default, 180 s or 180,000 ms; the token carries only admin=true and no
		// orgId claim.
		if (expirySec == null) {
			expirySec = 60 * 3;
		}
		return JWT.create().withIssuedAt(new Date())
				.withExpiresAt(new Date(System.currentTimeMillis() + expirySec * 1000L)).withClaim("admin", true)
				.sign(Algorithm.RSA256(null, (RSAPrivateKey) KeyStore.privateKey));
	}

	/**
	 * Parse the HTTP header "Authorization" value starting with "Bearer " prefix
	 * 
	 * @param bearer
	 *            the header value
	 * @return the payload or null if not a bearer token
	 */
	public static Payload parseBearerToken(String bearer) {
		String prefix = "Bearer ";
		// The prefix match is case-sensitive and needs exactly one space: "Bearer abc" verifies
		// "abc", and anything else returns null.
		if (bearer != null && bearer.startsWith(prefix)) {
			String tokenStr = bearer.substring(prefix.length());
			return verifyToken(tokenStr);
		}
		return null;
	}

	/**
	 * Null on a malformed token, a bad signature, on expiry, or when orgId differs from the current
	 * organization.
	 */
	public static Payload verifyToken(String token) {
		return verify(JWT.require(Algorithm.RSA256((RSAPublicKey) KeyStore.publicKey, null))
				.withClaim("orgId", InstanceConfig.getCurrentOrganizationId()).build(), token);
	}

	private static Payload verify(JWTVerifier verifier, String token) {
		try {
			// A null token short-circuits to null, and any JWTVerificationException (bad
			// signature, expiry, claim mismatch) is also turned into null.
			return token == null ? null : verifier.verify(token);
		} catch (JWTVerificationException e) {
			return null;
		}
	}

	public static Payload verifyAssetToken(String assetId, String token) {
		// Adds an assetId match to the org check, so a token issued for one asset is rejected for
		// another.
		return verify(JWT.require(Algorithm.RSA256((RSAPublicKey) KeyStore.publicKey, null))
				.withClaim("orgId", InstanceConfig.getCurrentOrganizationId()).withClaim("assetId", assetId).build(),
				token);
	}

	public static String createCustomToken(int orgId, int userId, Map<String, String> args) {
		if (KeyStore.getKeyPair() == null) {
			return null;
		}
		// Fixed 24-hour lifetime: 1000*60*60*24 = 86,400,000 ms, still within int range.
		Builder jwtBuilder = JWT.create().withIssuedAt(new Date())
				.withExpiresAt(new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 24)).withClaim("orgId", orgId)
				.withClaim("userInfoId", userId);
		if (args != null) {
			for (Map.Entry<String, String> arg : args.entrySet()) {
				// Each extra entry becomes a string claim.
				jwtBuilder.withClaim(arg.getKey(), arg.getValue());
			}
		}
		return jwtBuilder.sign(Algorithm.RSA256(null, (RSAPrivateKey) KeyStore.privateKey));
	}

	/**
	 * Create a signed JWT token that can replace a combo key
	 * 
	 * @param key
	 *            the key
	 * @param edition
	 *            the edition, combo when 5 or above
	 * @return the token
	 */
	public static String createComboToken(String key, int edition) {
		if (KeyStore.getKeyPair() == null) {
			return null;
		}
		// Edition 5 or higher sets combo to true; for example, edition 4 gives false.
		return JWT.create().withIssuedAt(new Date())
				.withExpiresAt(new Date(System.currentTimeMillis() + 1000 * 60 * 60 * 24)).withClaim("key", key)
				.withClaim("combo", edition >= 5).sign(Algorithm.RSA256(null, (RSAPrivateKey) KeyStore.privateKey));
	}

	public static String createUploadToken(int userInfoId) {
		// Ten minutes (600,000 ms). orgId comes from the current organization rather than a
		// parameter, and verifyUploadToken requires the upload-asset audience set here.
		return JWT.create().withIssuedAt(new Date())
				.withExpiresAt(new Date(System.currentTimeMillis() + 1000 * 600))
				.withClaim("orgId", InstanceConfig.getCurrentOrganizationId()).withClaim("userInfoId", userInfoId)
				.withAudience("upload-asset").sign(Algorithm.RSA256(null, (RSAPrivateKey) KeyStore.privateKey));
	}

	public static Payload verifyUploadToken(String token) {
		return verify(JWT.require(Algorithm.RSA256((RSAPublicKey) KeyStore.publicKey, null))
				.withClaim("orgId", InstanceConfig.getCurrentOrganizationId()).withAudience("upload-asset").build(),
				token);
	}
}
