/*
 * Keeps an in-memory map from a per-login token to its AuthResult, reached through one instance
 * that initialize creates, along with OpenSAML setup. A login starts as a waiting entry:
 * beginLogin also stores the token in the session, while createPendingToken only creates it.
 * completeLogin replaces that entry once with the final result, and getResult or takeResult read
 * it, removing it only once it is final. Every map access synchronizes on the map.
 */
package app.session;

import java.util.HashMap;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.xmlsec.config.impl.JavaCryptoValidationInitializer;

import core.log.Log2;

public class SamlLoginStore
{
	private static final String SESSION_ID_ATTR = "sso-session-id";

	private static SamlLoginStore instance;

	public static final String STATUS_WAITING = "waiting";
	public static final String STATUS_SUCCESS = "success";
	public static final String STATUS_FAILURE = "failure";

	/**
	 * Null until initialize has run.
	 */
	public static SamlLoginStore getInstance()
	{
		return instance;
	}

	private SamlLoginStore()
	{
	}

	public static SamlLoginStore initialize(ServletContext context)
	{
		SamlLoginStore.instance = new SamlLoginStore();
		//validate the Java crypto environment
		JavaCryptoValidationInitializer javaCryptoValidationInitializer = new JavaCryptoValidationInitializer();
		try
		{
			// Failure is printed and setup continues to the OpenSAML initialization.
			javaCryptoValidationInitializer.init();
		}
		catch (InitializationException e)
		{
			e.printStackTrace();
		}

		//init opensaml library
		try
		{
			InitializationService.initialize();
		}
		catch (InitializationException e)
		{
			Log2.error(new RuntimeException("Initialization failed", e));
		}

		return SamlLoginStore.instance;
	}

	private HashMap<String, AuthResult> pendingResults = new HashMap<String, AuthResult>();

	public String beginLogin(HttpServletRequest request)
	{
		// A client-supplied token is reused so the client can poll with the same value; otherwise
		// a random UUID is used.
		String token = request.getParameter("token");
		if (token == null)
		{
			token = UUID.randomUUID().toString();
		}

		request.getSession().setAttribute(SESSION_ID_ATTR, token);

		synchronized (this.pendingResults)
		{
			this.pendingResults.put(token, new AuthResult(STATUS_WAITING));
		}

		return token;
	}

	public void completeLogin(HttpServletRequest request, AuthResult result)
	{
		String token = (String) request.getSession().getAttribute(SESSION_ID_ATTR);
		synchronized (this.pendingResults)
		{
			AuthResult status = this.pendingResults.get(token);
			// Only a waiting entry is replaced, so the first result wins and later ones are
			// ignored. A token with no entry is ignored too.
			if (status != null && STATUS_WAITING.equals(status.getStatus()))
			{
				this.pendingResults.put(token, result);
			}
		}
	}

	public AuthResult getResult(HttpServletRequest request)
	{
		String token = (String) request.getSession().getAttribute(SESSION_ID_ATTR);
		return takeResult(token);
	}

	public String createPendingToken()
	{
		String token = UUID.randomUUID().toString();
		synchronized (this.pendingResults)
		{
			this.pendingResults.put(token, new AuthResult(STATUS_WAITING));
		}
		return token;
	}

	public AuthResult takeResult(String token)
	{
		AuthResult result;
		synchronized (this.pendingResults)
		{
			result = this.pendingResults.get(token);
			// Waiting entries stay in the map and final ones are removed, so each final result is
			// returned to exactly one caller.
			if (result != null && !STATUS_WAITING.equals(result.getStatus()))
			{
				this.pendingResults.remove(token);
			}
		}
		return result;
	}




}
