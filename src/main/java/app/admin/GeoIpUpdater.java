/*
 * Admin handler that logs an error-level marker, calls VideobridgeConfig.update with the flag set
 * to true, and returns null, so no response document is produced.
 */
package app.admin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.region.VideobridgeConfig;

import core.log.Log2;
import lib.xml.DataDocument;

import app.handler.HandlerException;
import app.handler.RequestHandler;

public class GeoIpUpdater implements RequestHandler {
	@Override
	public DataDocument handle(HttpServletRequest req, HttpServletResponse res,
			DataDocument dd) throws HandlerException {
		dd.getRoot();
		Log2.error("Update geoIP");
		VideobridgeConfig.update(true);
		return null;
	}
}
