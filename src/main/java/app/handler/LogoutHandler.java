/*
 * Ends the session named by the sessionId parameter and answers with plain "true" when a session
 * was found and logged out, or "false" when none matched or an exception occurred.
 */
package app.handler;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.request.RequestContext;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import core.log.Log2;

public class LogoutHandler extends BaseHandler {

	@Override
	public void handle(RequestContext ctx, HttpServletRequest req, HttpServletResponse res) {
		res.setContentType("text/html");
		PrintWriter writer = null;
		try {
			writer = res.getWriter();
			DiagramLookup instance = DiagramLookup.getInstance();
			String request = instance.readParameter(req,"sessionId");
			Log2.debug(" --  Logout  -- ");
			// Logout uses the id held by the found LicenseHolder, not the raw parameter.
			LicenseHolder lh = DiagramLookup.getInstance().findSession(request);
			if (lh != null) {
				DiagramLookup.getInstance().logout(lh.getId());
				writer.println("true");
			} else {
				writer.println("false");
			}
			writer.flush();
		} catch (Exception e) {
			Log2.error(e);
			writer.println("false");
			writer.flush();
		}
	}
}
