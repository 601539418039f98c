package app.project;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpCookie;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Same site response wrapper is add require SameSite property in Set-Cookie header.
 */
public class SameSiteResponseWrapper extends HttpServletResponseWrapper {

	private final HttpServletResponse response;
	private boolean secure;

	public SameSiteResponseWrapper(final HttpServletResponse response, final boolean secure) {
		super(response);
		this.response = response;
		this.secure = secure;
	}

	@Override
	public void sendError(final int sc) throws IOException {
		addSameSiteToCookies();
		super.sendError(sc);
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		addSameSiteToCookies();
		return super.getWriter();
	}
	
	@Override
	public void sendError(final int sc, final String msg) throws IOException {
		addSameSiteToCookies();
		super.sendError(sc, msg);
	}

	@Override
	public void sendRedirect(final String location) throws IOException {
		addSameSiteToCookies();
		super.sendRedirect(location);
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		addSameSiteToCookies();
		return super.getOutputStream();
	}

	private void addSameSiteToCookies() {
		Collection<String> headers = response.getHeaders("Set-Cookie");
		boolean isAlreadySet = false;
		for (String cookieHeader : headers) {
			if (cookieHeader == null) {
				continue;
			}
			List<HttpCookie> cookies = null;
			try {
				cookies = HttpCookie.parse(cookieHeader);
			} catch (IllegalArgumentException e) {
			}
			if (cookies != null && cookies.size() == 1) {
				addSameSiteCookie(cookieHeader, "None", !isAlreadySet);
				isAlreadySet = true;
			}
		}
	}

	/**
	 * Appends the SameSite attribute (and Secure, if enabled) to the header
	 * unless it already has SameSite, then sets or adds it as Set-Cookie.
	 * 
	 * @param header the Set-Cookie header value
	 * @param sameSite the SameSite value
	 * @param replace true to replace existing Set-Cookie headers, false to add
	 */
	private void addSameSiteCookie(String header, String sameSite, boolean replace) {
		String cookieString = header;
		if (!header.contains("SameSite")) {
			cookieString = String.format("%s; %s", header, "SameSite=" + sameSite + (secure ? "; Secure" : ""));
		}
		if (replace) {
			response.setHeader("Set-Cookie", cookieString);
		} else {
			response.addHeader("Set-Cookie", cookieString);
		}
	}
}
