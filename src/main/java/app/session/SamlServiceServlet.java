package app.session;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.orm.PersistentException;

/**
 * The assertion consumer address saml2/service/ that SamlLoginHandler names in its requests. The
 * identity provider posts its SAMLResponse here, which signs the bound user in; the browser then
 * goes on to LoginServlet, which answers the signed-in user (or 401). A GET answers, as JSON, the
 * result of the sign-in that this session began at login.jsp?sso.
 */
public class SamlServiceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		new SamlLoginHandler(request, response).handleSamlResponse();
		response.sendRedirect(request.getContextPath() + "/LoginServlet");
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			new SamlLoginHandler(request, response).writeLoginResult();
		} catch (PersistentException e) {
			throw new ServletException(e);
		}
	}
}
