/*
 * A GWT RPC servlet that does two things. After deserializing a call, it records the invoked
 * method's name on the request as "gwtMethod". Before loading the serialization policy, it
 * rewrites the module base URL. The two XSRF servlets reuse the static rewrite.
 */
package app.project;

import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;

import javax.servlet.http.HttpServletRequest;

public class VpositoryHostRewritingRpcServlet extends RemoteServiceServlet {

	@Override
	protected void onAfterRequestDeserialized(RPCRequest rpcRequest) {
		super.onAfterRequestDeserialized(rpcRequest);
		// The method name is stored on the request bound to the current thread.
		getThreadLocalRequest().setAttribute("gwtMethod", rpcRequest.getMethod().getName());
	}
	
	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
		return super.doGetSerializationPolicy(request, rewriteVpositoryHost(moduleBaseURL), strongName);
	}

	// turns "//www.<host>/<sub>/rest" into "//<sub>.<host>/rest"
	static final String rewriteVpositoryHost(String moduleBaseURL) {
	    int pos = moduleBaseURL.indexOf("//");
	    if (pos > 0) {
		    	String host = moduleBaseURL.substring(pos+2);
		    	if (host.startsWith("www.modelhub.example")) {
		    		int pos1 = host.indexOf("/");
		    		if (pos1 > 0) {
		    			int pos2 = host.indexOf("/", pos1+1);
		    			// Without a second slash after the first path segment, the URL is returned
		    			// unchanged.
		    			if (pos2 > 0) {
			    				return moduleBaseURL.substring(0, pos+2) + host.substring(pos1+1, pos2) + ".modelhub.example" + host.substring(pos2);
		    			}
		    		}
		    	}
	    }
	    
	    return moduleBaseURL;
	}
}
