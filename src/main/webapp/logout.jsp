<%@ page contentType="text/html; charset=UTF-8" import="javax.servlet.http.Cookie, app.project.LoginSessionHelper, com.vp.vpserver.server.model.VPServerDesignPersistentManager, com.vp.vpserver.server.model.VPServerSession" %>
<%
	// Ends the sign-in: the kept login (the loginsession cookie's row) and the HTTP session.
	Cookie loginCookie = LoginSessionHelper.findLoginCookie(request);
	if (loginCookie != null) {
		VPServerDesignPersistentManager manager = VPServerDesignPersistentManager.instance();
		for (Object row : manager.getSession().createQuery("from " + VPServerSession.class.getName() + " where SessionId = :id")
				.setParameter("id", loginCookie.getValue()).list()) {
			manager.deleteObject(row);
		}
	}
	LoginSessionHelper.logout(request, response);
	response.sendRedirect(request.getContextPath() + "/login.jsp");
%>
