/*
 * Returns the file values of one project version as text produced by the file list writer. The
 * holder found for the session is passed straight to the lookup, even when it is null.
 */
package app.handler;

import java.io.ByteArrayInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.command.StatusRequest;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import app.request.RequestContext;
import core.log.Log2;
import core.teamwork.FileListResult;
import core.teamwork.FileListWriter;

public class ListTWFileValuesHandler extends BaseHandler {

    @Override
    public void handle(RequestContext context, HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("text/html");
            Log2.debug("==========  ListTWFileValuesHandler  ==================");
            DiagramLookup lookup = DiagramLookup.getInstance();
            String sessionId = lookup.readParameter(request, "sessionId");
            String projectId = lookup.readParameter(request, "projectId");
            // A missing or non-numeric version throws here, and the catch only logs it, so nothing
            // is written.
            int branchVersion = Integer.parseInt(lookup.readParameter(request, "version"));
            LicenseHolder holder = DiagramLookup.getInstance().findSession(sessionId);
            StatusRequest req = new StatusRequest();
            req.setProjectId(projectId);
            req.setVersion(branchVersion);
            FileListResult result = DiagramLookup.getInstance().getFileValues(holder, req);
            if (result == null) {
                // A null lookup result still produces a response: an empty result that carries the
                // message "List TWFile failed."
                result = new FileListResult();
                result.setMessage("List TWFile failed.");
            }
            String str = new FileListWriter().write(result);
            // getBytes() without an argument uses the platform default charset.
            writeResponse(response, new ByteArrayInputStream(str.getBytes()));
        } catch (Exception ex) {
            Log2.debug(ex);
        }
    }
}
