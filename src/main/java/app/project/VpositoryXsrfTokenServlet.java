/*
 * The GWT XSRF token servlet, with the same module base URL rewrite applied before its
 * serialization policy is loaded.
 */
package app.project;

import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.XsrfTokenServiceServlet;

import javax.servlet.http.HttpServletRequest;

public class VpositoryXsrfTokenServlet extends XsrfTokenServiceServlet {

	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
		return super.doGetSerializationPolicy(request, VpositoryHostRewritingRpcServlet.rewriteVpositoryHost(moduleBaseURL), strongName);
	}
	
}
