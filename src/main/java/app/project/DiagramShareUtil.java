package app.project;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.ForbiddenException;

import com.vp.vpserver.server.model.VPUser;

import app.command.ProductLicense;
import app.user.LicenseHolder;

/**
 * Access checks of the web diagram services for a signed-in session.
 */
public class DiagramShareUtil {

	private DiagramShareUtil() {
	}

	/**
	 * Checks that the session may use a web diagram service.
	 * 
	 * @param minimumAccessLevel the lowest access level (LicenseHolder.getLevel) the session must
	 *            have; checked only with checkAccessLevel
	 * @param onlineEdition the online editions that may use the service; checked only with
	 *            checkOnlineEdition. An expired online licence counts as Express.
	 * @param secureHttp whether the request must come over HTTPS (directly or through a proxy
	 *            that sets X-Forwarded-Proto)
	 * @throws ForbiddenException when a check fails
	 */
	public static void validateAccess(HttpServletRequest request, LicenseHolder holder, int minimumAccessLevel,
			EditionChecker onlineEdition, boolean checkAccessLevel, boolean checkOnlineEdition, boolean secureHttp) {
		if (secureHttp && !request.isSecure() && !"https".equalsIgnoreCase(request.getHeader("X-Forwarded-Proto"))) {
			throw new ForbiddenException("HTTPS required");
		}
		if (checkAccessLevel && holder.getLevel() < minimumAccessLevel) {
			throw new ForbiddenException("Your access level does not allow this function");
		}
		if (checkOnlineEdition) {
			ProductLicense license = holder.getProductLicense();
			int edition = license == null || license.isExpired() ? ProductLicense.EDITION_EXPRESS
					: license.getProductCode(true);
			if (!onlineEdition.isSupported(edition)) {
				Integer subscribe = onlineEdition.getSubscribeEdition();
				String required = subscribe == null ? null : ProductLicense.getEditionCode(subscribe);
				throw new ForbiddenException("Subscription required" + (required == null ? "" : ": " + required));
			}
		}
	}

	/**
	 * Whether the session's user reaches the workspace's folders as a viewer they were shared
	 * with, rather than as a member.
	 */
	public static boolean isFolderShared(LicenseHolder holder) {
		VPUser user = holder.getUser();
		return user != null && user.getPmViewer();
	}
}
