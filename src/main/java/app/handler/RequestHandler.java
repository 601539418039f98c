package app.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lib.xml.DataDocument;

/**
 * A service that answers one XML request document with a reply document, such as the
 * organization administration services.
 */
public interface RequestHandler {

	/**
	 * @param input the request document
	 * @return the reply document; null when there is no reply
	 * @throws HandlerException when the request cannot be served
	 */
	DataDocument handle(HttpServletRequest request, HttpServletResponse response, DataDocument input)
			throws HandlerException;
}
