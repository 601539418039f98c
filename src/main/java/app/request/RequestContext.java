package app.request;

import app.servlet.ServletParams;

/**
 * The context in which the request servlet hands a desktop client's request to its handler
 * (app.handler.BaseHandler): the settings of the servlet; the handlers take all else from the
 * servlet request itself.
 */
public final class RequestContext {

	private final ServletParams servletParams;

	public RequestContext(ServletParams servletParams) {
		this.servletParams = servletParams;
	}

	public ServletParams getServletParams() {
		return servletParams;
	}
}
