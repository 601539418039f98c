/*
 * Merges an uploaded file for the session named by sessionId and answers with the serialized
 * MergeTwFileResult. The request body is parsed and closed before DiagramLookup.mergeTwFile runs;
 * the result is serialized to a string and written out as its bytes.
 */
package app.handler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.request.RequestContext;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import core.log.Log2;
import common.protocol.MergeTwFileParser;
import core.protocol.MergeTwFileRequest;
import core.protocol.MergeTwFileResult;
import common.protocol.MergeTwFileSerializer;

public class MergeTwFileHandler extends BaseHandler {

	@Override
	public void handle(RequestContext ctx, HttpServletRequest req, HttpServletResponse res) {
		try {
			res.setContentType("text/html");
			Log2.debug("==========  MergeTwFileHandler  ==================");

			DiagramLookup singleton = DiagramLookup.getInstance();
			String request = singleton.readParameter(req,"sessionId");
			LicenseHolder lh = DiagramLookup.getInstance().findSession(request);

			ServletInputStream in=req.getInputStream();

			MergeTwFileParser parser = new MergeTwFileParser();
			MergeTwFileRequest mergeRequest = parser.parse(in);
			in.close();

			MergeTwFileResult mergeResult = DiagramLookup.getInstance().mergeTwFile(lh, mergeRequest);
			// A null merge result is replaced by one carrying "Merge file failed.", so the client
			// gets a serialized result unless an exception is thrown first.
			if (mergeResult == null) {
				mergeResult = new MergeTwFileResult();
				mergeResult.setErrorMessage("Merge file failed.");
			}

			MergeTwFileSerializer serializer = new MergeTwFileSerializer();
			String value = serializer.serialize(mergeResult);
			// getBytes without a charset uses the platform default encoding.
			InputStream bis = new ByteArrayInputStream(value.getBytes());

			writeResponse(res, bis);
		} catch (Exception e) {
			Log2.error(e);
		}
	}
}
