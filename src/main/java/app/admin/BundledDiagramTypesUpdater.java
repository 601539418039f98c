/*
 * Admin request handler that logs an error-level marker, then reloads LicenseCodec data from the
 * real filesystem path of the web application's /WEB-INF directory, and returns null instead of a
 * response document.
 */
package app.admin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.project.LicenseCodec;

import core.log.Log2;
import lib.xml.DataDocument;

import app.handler.HandlerException;
import app.handler.RequestHandler;

public class BundledDiagramTypesUpdater implements RequestHandler {
	@Override
	public DataDocument handle(HttpServletRequest req, HttpServletResponse res,
			DataDocument dd) throws HandlerException {
		dd.getRoot();
		Log2.error("Update bundled diagram types");
		LicenseCodec.updateFromDirectory(req.getServletContext().getRealPath("/WEB-INF"));
		return null;
	}
}
