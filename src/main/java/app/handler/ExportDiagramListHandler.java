/*
 * Answers a request for a project's revision list. It reads the session, project and optional
 * limit parameters, resolves the session to a license holder, fetches the revisions through the
 * shared lookup and writes them as XML. Any exception is logged at debug level and becomes a 500
 * status if the response is not yet committed.
 */
package app.handler;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.user.DiagramLookup;
import app.user.LicenseHolder;
import app.request.RequestContext;
import core.log.Log2;
import core.protocol.RevisionListResult;
import core.teamwork.RevisionListXmlWriter;

public class ExportDiagramListHandler extends BaseHandler {

    @Override
    public void handle(RequestContext context, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("text/html");
        try {
            DiagramLookup lookup = DiagramLookup.getInstance();
            String sessionId = lookup.readParameter(request, "sessionId");
            String projectId = lookup.readParameter(request, "projectId");
            // The limit is optional; when absent, null is passed on. A non-numeric limit throws
            // and results in an error status.
            String limit = lookup.readParameter(request, "limit");
            // An unknown session gives null; then nothing is written and no error status is set.
            LicenseHolder holder = DiagramLookup.getInstance().findSession(sessionId);
            if (holder != null) {
                // The third argument is always null here, so only the project and the limit narrow
                // the listing.
                RevisionListResult result = DiagramLookup.getInstance().listRevisions(holder, projectId, null, limit == null ? null : Integer.valueOf(limit));
                if (result != null) {
                    String str = new RevisionListXmlWriter().write(result);
                    // The XML has no declaration, so it is encoded as UTF-8.
                    writeResponse(response, new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8)));
                }
            }
        } catch (Exception ex) {
            Log2.debug(ex);
            // The status is only set before anything has been sent, since a committed response can
            // no longer change it.
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}
