/*
 * Merges an uploaded project revision for the session named by sessionId and streams the
 * serialized MergeResult back. The upload is parsed from the request body, the project is prepared
 * first when the upload asks for it, and DiagramLookup.mergeProject does the merge. The result is
 * serialized into a TempBuffer before ResponseWriter.beginContent, so a serialization failure
 * happens before any content starts. A null result yields an empty content section, and endContent
 * ends the section in both cases.
 */
package app.handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.merge.ProjectMerger;
import app.project.InstanceConfig;
import app.request.RequestContext;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import common.io.TempBuffer;
import core.log.Log2;
import core.protocol.MergeResult;
import common.protocol.MergeResultSerializer;
import common.protocol.UploadParser;
import core.protocol.UploadRequest;

public class MergeProjectHandler extends BaseHandler {

	@Override
	public void handle(RequestContext ctx, HttpServletRequest req, HttpServletResponse res) {
		try {
			res.setContentType("text/html");
			Log2.debug("==========  MergeProjectHandler  ==================");

			DiagramLookup singleton = DiagramLookup.getInstance();
			String request = singleton.readParameter(req,"sessionId");
			// The session may be null; it is passed on to mergeProject without a check here.
			LicenseHolder lh = DiagramLookup.getInstance().findSession(request);

			UploadParser parser = new UploadParser();
			UploadRequest uploadRequest = parser.parse(req.getInputStream());

			ServletOutputStream out = res.getOutputStream();
			ResponseWriter rw = new ResponseWriter(out);
			
			if(uploadRequest.needsPreparation()) {
				ProjectMerger.prepare(InstanceConfig.getCurrentOrganizationId(), uploadRequest.getProjectId());
			}
			MergeResult mergeResult = DiagramLookup.getInstance().mergeProject(lh, uploadRequest);
			if(mergeResult != null)
			{
				TempBuffer out2 = new TempBuffer();
				try {
					new MergeResultSerializer().writeTo(mergeResult, out2);
					rw.beginContent();
					writeStream(out, out2.getInputStream());
				} catch(Exception e) {
					Log2.logException(e);
					// a merged revision whose result can't go out is answered as an error, not as
					// an empty result, while the answer can still take a status
					if(!res.isCommitted()) {
						res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				} finally {
					// The temporary buffer is disposed whether or not writing succeeded.
					out2.dispose();
				}
			}
			else
			{
				rw.beginContent();
				InputStream bis = new ByteArrayInputStream("".getBytes());
				writeStream(out, bis);
			}
			rw.endContent();
		} catch (Exception e) {
			Log2.error(e);
		}
	}
}
