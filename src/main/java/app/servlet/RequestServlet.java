package app.servlet;

import java.io.IOException;
import java.lang.reflect.Modifier;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.handler.BaseHandler;
import app.handler.HandlerException;
import app.handler.RequestHandler;
import app.request.RequestContext;
import core.log.Log2;
import lib.xml.DataDocument;
import lib.xml.XmlReader;

/**
 * The front servlet of the desktop client's requests, at /servlet/&lt;Name&gt;: the name is the
 * simple name of a handler class in one of {@link #PACKAGES}. The handler is made for each request
 * and answers it; an unknown name is answered 404. The request's body is left for the handler to
 * read (a task handler's value); an organization service of app.admin gets the XML document of
 * the body and answers with its reply document. Another kind of handler, or another package of
 * them, is reached by the same rule once it is named in {@link #KINDS} or {@link #PACKAGES} and
 * served below.
 */
public class RequestServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** The packages whose handlers are reached by their class name. */
	static final String[] PACKAGES = { "app.handler", "app.admin" };

	/** The kinds of handler that a name may reach. */
	static final Class<?>[] KINDS = { BaseHandler.class, RequestHandler.class };

	private final ServletParams params = new ServletParams();

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Object handler = create(request.getPathInfo() == null ? "" : request.getPathInfo().substring(1));
		if (handler instanceof BaseHandler) {
			((BaseHandler) handler).handle(new RequestContext(params), request, response);
		} else if (handler instanceof RequestHandler) {
			serve((RequestHandler) handler, request, response);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * A service's request is an XML document in the body; its reply document, if any, is the
	 * answer's body. A body that is no XML is answered 400, a refused request 500 with the reason.
	 */
	private static void serve(RequestHandler handler, HttpServletRequest request, HttpServletResponse response) throws IOException {
		DataDocument input = new XmlReader().parse(request.getInputStream());
		if (input == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The body is no XML document");
			return;
		}
		DataDocument reply;
		try {
			reply = handler.handle(request, response, input);
		} catch (HandlerException e) {
			Log2.error(e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}
		if (reply != null && !response.isCommitted()) {
			response.setContentType("text/xml;charset=UTF-8");
			response.getWriter().write(new XmlReader().toXml(reply, false));
		}
	}

	/**
	 * @return a new handler of that name, or null when no concrete handler class of a handler
	 * package has that name
	 */
	static Object create(String name) {
		if (!name.matches("\\w+")) {
			return null;
		}
		for (String pkg : PACKAGES) {
			try {
				Class<?> type = Class.forName(pkg + "." + name, false, RequestServlet.class.getClassLoader());
				for (Class<?> kind : KINDS) {
					if (kind.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())) {
						return type.getConstructor().newInstance();
					}
				}
			} catch (ClassNotFoundException | NoSuchMethodException e) {
				// not a handler of this package
			} catch (ReflectiveOperationException | LinkageError e) {
				Log2.error(e);
			}
		}
		return null;
	}
}
