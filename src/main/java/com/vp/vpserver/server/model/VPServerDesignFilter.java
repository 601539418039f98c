/*
 * Servlet filter that runs around each request it is mapped to: it sets CORS, security and cache
 * headers, picks the request wrapper, resolves the current organization, logs in from a cookie
 * when needed and writes an access log line afterwards. init chooses the request factory once.
 * doFilter then puts the servlet context and the request in thread-locals and sets the
 * organization id in InstanceConfig, so code further down the chain can read them through the
 * static getters. A finally block clears all three so a pooled thread carries none of them into
 * the next request, and it closes the thread's persistence session when session cleanup is
 * enabled.
 */
package com.vp.vpserver.server.model;

import com.vp.vpserver.server.jsp.VPServerJSP;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.criterion.Projections;
import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.project.InstanceConfig;
import app.project.SameSiteResponseWrapper;
import app.install.AuthConfig;
import app.session.SessionUtil;

import core.log.Log2;

public class VPServerDesignFilter implements Filter {

	/**
	 * Access lines go to the logger named "access", and are written only when its info level is
	 * enabled.
	 */
	private static Log log = LogFactory.getLog("access");

	/**
	 * Static, so the factory chosen by the latest init call is used by every instance.
	 */
	private static ServletRequestFactory _servletRequestFactory;

	private static ThreadLocal<ServletContext> _servletContexts = new ThreadLocal<ServletContext>();
	private static ThreadLocal<ServletRequest> _servletRequests = new ThreadLocal<ServletRequest>();

	/**
	 * Checked with matches(), so the whole Origin header must fit a pattern: http or https, a host
	 * under one of the listed domains, and an optional port only for localhost.
	 */
	private static Pattern[] ORIGIN_PATTERNS = new Pattern[] {
			Pattern.compile("https?://[a-z-\\.]+\\.visual\\-paradigm\\.com"),
			Pattern.compile("https?://[a-z-\\.]+\\.freshofall\\.com"),
			Pattern.compile("https?://[a-z-]+\\.vpository\\.com"),
			Pattern.compile("https?://localhost(:[0-9]+)?") };

	public void init(FilterConfig config) throws ServletException {
		String enabled = config.getInitParameter("WrapServletRequest");

		// A missing or "false" WrapServletRequest parameter keeps plain requests; otherwise the
		// ORM wrapper is used unless the weblogic.Name system property is set or the persistent
		// manager fails to start.
		if (enabled == null || enabled.equals("false")) {
			_servletRequestFactory = new NormalServletRequestFactory();
		} else {
			if (System.getProperty("weblogic.Name") != null) {
				_servletRequestFactory = new NormalServletRequestFactory();
			} else {
				try {
					_servletRequestFactory = new ORMServletRequestFactory(
							VPServerDesignPersistentManager.instance());
				} catch (PersistentException e) {
					_servletRequestFactory = new NormalServletRequestFactory();
				}
			}
		}
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		ServletRequest servletRequest;

		String sessionId = null;

		if (request instanceof HttpServletRequest) {
			HttpServletResponse hres = (HttpServletResponse) response;

			// All CORS headers are skipped when the system property disableCORS is "true"; its
			// default is "false".
			if (!"true".equals(System.getProperty("disableCORS", "false"))) {
				String origin = ((HttpServletRequest) request).getHeader("Origin");

				boolean allowed = false;

				if (origin != null) {
					for (Pattern p : ORIGIN_PATTERNS) {
						if (p.matcher(origin).matches()) {
							allowed = true;
							break;
						}
					}
				}

				// A matching origin is echoed back with credentials allowed; a non-matching one
				// gets "*" only when Log2.isAllowAllOrigins() holds, and then without the
				// credentials header.
				if (allowed) {
					hres.setHeader("Access-Control-Allow-Origin", origin);
					hres.setHeader("Access-Control-Allow-Methods",
							"POST, PUT, PATCH, GET, UPDATE, DELETE, OPTIONS");
					hres.setHeader(
							"Access-Control-Allow-Headers",
							"content-type,content-encoding,x-http-method-override,X-VP-Session-Id,X-VP-Session-Token,"
									+ "X-GWT-Module-Base,X-GWT-Permutation,authorization,range");
					hres.setHeader("Access-Control-Allow-Credentials", "true");
					hres.setHeader("Access-Control-Expose-Headers", "accept-ranges");
				} else if (Log2.isAllowAllOrigins()) {
					hres.setHeader("Access-Control-Allow-Origin", "*");
				}
			}

			hres.setHeader("X-Frame-Options", "SAMEORIGIN");
			hres.setHeader("X-Content-Type-Options", "nosniff");
			hres.setHeader("X-XSS-Protection", "1; mode=block");

			// The script source policy is sent only outside cloud mode.
			if (InstanceConfig.getInstance().getMode() != InstanceConfig.MODE_CLOUD) {
				hres.setHeader("Content-Security-Policy",
						"script-src 'self' blob: *.visual-paradigm.com *.google.com 'unsafe-inline' 'unsafe-eval'");
			}

			String requestUrl = ((HttpServletRequest) request).getRequestURL().toString();

			// Pages containing ".nocache." or the drive entry page are marked uncacheable.
			if (requestUrl.indexOf(".nocache.") >= 0 || requestUrl.endsWith("/drive/")
					|| requestUrl.endsWith("/drive/index.html")) {

				Date now = new Date();

				hres.setDateHeader("Date", now.getTime());
				// Expires is set 86,400,000 ms, one day, before now, so the response is already
				// stale when it arrives.
				hres.setDateHeader("Expires", now.getTime() - 86400000L);
				hres.setHeader("Pragma", "no-cache");
				hres.setHeader("Cache-control", "no-cache, no-store, must-revalidate");
			}

			// getSession() here creates an HTTP session if the request has none, before the
			// thread-local is filled.
			_servletContexts.set(((HttpServletRequest) request).getSession().getServletContext());
		}

		try {
			try {
				// A ClassCastException from the factory falls back to the unwrapped request
				// instead of failing the request.
				servletRequest = _servletRequestFactory.getServletRequest(request);
			} catch (ClassCastException cce) {
				servletRequest = request;
			}

			_servletRequests.set(servletRequest);

			try {
				// Only cloud mode with authentication enabled maps the host name to an
				// organization; every other case uses organization 1.
				if (AuthConfig.isEnabled()
						&& InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD) {
					String serverName = servletRequest.getServerName();

					if (InstanceConfig.getInstance().hasFeatureFlag(serverName)) {
						InstanceConfig.setCurrentOrganizationId(1);
					} else {
						// Resolve the organization from the requested domain
						VPOrganizationCriteria vPOrganizationCriteria = new VPOrganizationCriteria();
						vPOrganizationCriteria.domain.eq(serverName);
						vPOrganizationCriteria.setMaxResults(1);
						// The projection fetches only the id column, and at most one row, for the
						// domain match; an unknown domain falls back to organization 1.
						vPOrganizationCriteria.setProjection(Projections.property("id"));

						Number number = (Number) vPOrganizationCriteria.uniqueResult();

						if (number != null) {
							InstanceConfig.setCurrentOrganizationId(number.intValue());
						} else {
							InstanceConfig.setCurrentOrganizationId(1);
						}
					}
				} else {
					InstanceConfig.setCurrentOrganizationId(1);
				}

				// The session id is captured only when access logging is on and not for
				// /LoginServlet; the X-VP-Session-Token header wins over the HTTP session.
				if (log.isInfoEnabled()) {
					if (!"/LoginServlet".equals(((HttpServletRequest) servletRequest)
							.getRequestURI())) {
						sessionId = ((HttpServletRequest) request).getHeader("X-VP-Session-Token");

						if (sessionId == null) {
							sessionId = SessionUtil.getSessionId(((HttpServletRequest) request)
									.getSession());
						}
					}
				}

				// Outside cloud mode this page is refused with 403; the early return still runs
				// the finally block but skips the access log line below.
				if ("/sign-in-subscription.jsp".equals(((HttpServletRequest) servletRequest)
						.getRequestURI())
						&& InstanceConfig.getInstance().getMode() != InstanceConfig.MODE_CLOUD) {
					if (response instanceof HttpServletResponse) {
						((HttpServletResponse) response).sendError(403);
					}
					return;
				}

				// Tries a cookie login only when the HTTP session holds no session id yet.
				if (SessionUtil.getSessionId(((HttpServletRequest) request).getSession()) == null) {
					VPServerJSP.loginByCookie((HttpServletRequest) request);
				}

				// Over https the response is wrapped with SameSiteResponseWrapper, given the flag
				// true; plain http passes the response through.
				if ("https".equals(request.getScheme())) {
					chain.doFilter(servletRequest,
							new SameSiteResponseWrapper((HttpServletResponse) response, true));
				} else {
					chain.doFilter(servletRequest, response);
				}
			} catch (IOException e) {
				Log2.error(e);
				throw e;
			} catch (ServletException e) {
				Log2.error(e);
				throw e;
			} catch (Exception e) {
				// Other exceptions are logged and rethrown wrapped in a ServletException.
				Log2.error(e);
				throw new ServletException(e);
			}
		} finally {
			// getSession(false) is used so that cleanup closes only a session that already exists;
			// a PersistentException here is swallowed so it cannot mask the request's own outcome.
			if (AuthConfig.isSessionCleanupEnabled()) {
				try {
					PersistentSession session = VPServerDesignPersistentManager.instance()
							.getSession(false);
					if (session != null) {
						session.close();
					}
				} catch (PersistentException pe) {
				}
			}

			_servletContexts.set(null);
			_servletRequests.set(null);
			// Resetting the organization to null means code running later on this thread sees no
			// organization until the filter sets one again.
			InstanceConfig.setCurrentOrganizationId(null);
		}

		// Runs after the thread-locals are cleared and reads the status the chain set; OPTIONS
		// requests are never logged.
		if (log.isInfoEnabled() && request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String method = httpRequest.getMethod();

			if (!"OPTIONS".equals(method)) {
				String log_ = method + " " + httpRequest.getRequestURI();
				String queryString = httpRequest.getQueryString();

				if (queryString != null && queryString.length() > 0) {
					log_ += "?" + queryString;
				}
				String gwtMethod = (String) httpRequest.getAttribute("gwtMethod");

				if (gwtMethod != null) {
					log_ += " [action " + gwtMethod + "]";
				}
				// Falls back to a "sessionId" request attribute set further down the chain, for
				// example when logging in.
				if (sessionId == null) {
					sessionId = (String) httpRequest.getAttribute("sessionId");
				}
				if (sessionId != null && sessionId.length() > 0) {
					// Only a digest of the session token is logged, enough to correlate requests
					log_ += " [session " + Integer.toHexString(sessionId.hashCode()) + "]";
				}
				log.info(request.getRemoteAddr() + " - ["
						+ ((HttpServletResponse) response).getStatus() + "] " + log_);
			}
		}
	}

	/**
	 * Returns the context stored for the current thread, or null when called outside doFilter or
	 * for a request that was not HTTP.
	 */
	public static ServletContext getServletContext() {
		return _servletContexts.get();
	}

	/**
	 * Returns the possibly wrapped request of the current thread during doFilter, and null after
	 * the finally block has run.
	 */
	public static ServletRequest getServletRequest() {
		return _servletRequests.get();
	}

	public void destroy() {
	}

}
