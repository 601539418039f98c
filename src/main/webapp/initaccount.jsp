<%@ page contentType="text/html; charset=UTF-8" import="com.vp.vpserver.server.jsp.CSRFTokenManager, com.vp.vpserver.server.jsp.VPServerJSP, com.vp.vpserver.server.model.VPUser, app.command.UserManager" %>
<!DOCTYPE html>
<html>
<head><title>Accept invitation</title></head>
<body>
<%
	// The link of an invitation mail: ?code= the invited user's invite code (of the current organization).
	request.setCharacterEncoding("UTF-8");
	String code = request.getParameter("code");
	VPUser user = null;
	String error = null;
	try {
		if (code != null && code.trim().length() > 0) {
			user = UserManager.findUserByInviteCode(code.trim(), false);
		}
	} catch (Exception e) {
		throw new ServletException(e);
	}
	boolean accepted = false;
	if (user != null && "POST".equals(request.getMethod())) {
		String name = request.getParameter("name");
		String password = request.getParameter("password");
		if (!CSRFTokenManager.verifyToken(request, request.getParameter("csrf"))) {
			error = "The form has expired, please try again.";
		} else if (password == null || password.trim().length() == 0) {
			error = "Please enter a password.";
		} else if (!password.equals(request.getParameter("password2"))) {
			error = "The passwords do not match.";
		} else {
			try {
				UserManager.acceptInvite(user, name, password, null);
				accepted = true;
			} catch (Exception e) {
				error = e.getMessage() == null ? "Cannot accept the invitation." : e.getMessage();
			}
		}
	}
%>
<% if (accepted) { %>
<p>Your account <%= VPServerJSP.encode(user.getInfo().getEmail()) %> is ready. <a href="login.jsp">Sign in</a></p>
<% } else if (user == null) { %>
<p class="error">This invitation is unknown or has been accepted already.</p>
<% } else { %>
<% if (error != null) { %><p class="error"><%= VPServerJSP.encode(error) %></p><% } %>
<form method="post" action="initaccount.jsp">
	<input type="hidden" name="csrf" value="<%= CSRFTokenManager.getTokenForSession(session) %>">
	<input type="hidden" name="code" value="<%= VPServerJSP.encode(code.trim()) %>">
	<p>Email <%= VPServerJSP.encode(user.getInfo().getEmail()) %></p>
	<label>Name <input type="text" name="name" value="<%= VPServerJSP.encode(user.getInfo().getName() == null ? "" : user.getInfo().getName()) %>"></label>
	<label>Password <input type="password" name="password"></label>
	<label>Confirm password <input type="password" name="password2"></label>
	<button type="submit">Accept invitation</button>
</form>
<% } %>
</body>
</html>
