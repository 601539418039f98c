/*
 * A LoginServlet whose login errors write nothing to the response. Instead, each error is recorded
 * as the result of the owning SAML handler's pending login.
 */
package app.session;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.project.LoginServlet;

class RedirectLoginPage extends LoginServlet
{
	final SamlLoginHandler loginHandler;

	RedirectLoginPage(SamlLoginHandler loginHandler)
	{
		super();
		this.loginHandler = loginHandler;
	}

	@Override
	protected void sendLoginError(HttpServletRequest request, HttpServletResponse response, String failureReason, String errorKey, String message) throws ServletException, IOException
	{
		// The failure reason becomes the status itself, so a poll sees that text and not the
		// failure constant.
		SamlLoginStore.getInstance().completeLogin(this.loginHandler.request, new AuthResult(failureReason));

	}
}
