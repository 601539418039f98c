<%@ page contentType="text/html; charset=UTF-8" import="com.vp.vpserver.server.jsp.CSRFTokenManager, com.vp.vpserver.server.jsp.VPServerJSP, app.session.SamlLoginHandler" %>
<%
	// login.jsp?sso[&token=...]: single sign-on at the active identity provider, which posts back to saml2/service/
	boolean sso = SamlLoginHandler.findActiveIdp() != null;
	if (sso && request.getParameter("sso") != null && new SamlLoginHandler(request, response).sendAuthnRequest()) {
		return;
	}
%>
<!DOCTYPE html>
<html>
<head><title>Sign in</title></head>
<body>
<%
	// The error and email of a refused login, kept by LoginServlet for one showing.
	Object error = session.getAttribute("loginError");
	Object email = session.getAttribute("loginEmail");
	session.removeAttribute("loginError");
	session.removeAttribute("loginEmail");
	String r = request.getParameter("r");
%>
<% if (error != null) { %><p class="error"><%= VPServerJSP.encode(error.toString()) %></p><% } %>
<form method="post" action="LoginServlet">
	<input type="hidden" name="csrf" value="<%= CSRFTokenManager.getTokenForSession(session) %>">
	<% if (r != null) { %><input type="hidden" name="r" value="<%= VPServerJSP.encode(r) %>"><% } %>
	<label>Email <input type="text" name="email" value="<%= email == null ? "" : VPServerJSP.encode(email.toString()) %>"></label>
	<label>Password <input type="password" name="password"></label>
	<label><input type="checkbox" name="keeplogin"> Keep me signed in</label>
	<button type="submit">Sign in</button>
</form>
<% if (sso) { %><p><a href="login.jsp?sso">Sign in with single sign-on</a></p><% } %>
</body>
</html>
