package app.command;

import com.vp.vpserver.server.model.TWModule;
import com.vp.vpserver.server.model.VPUser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.orm.PersistentException;

import app.install.TeamworkServerSetup;
import core.log.Log2;

/**
 * Tells whether users sign in against the LDAP directory set in the Teamwork module, checks a
 * user's password there and lists the directory's people.
 */
public class LdapEnabledCheck
{
	private static final LdapEnabledCheck INSTANCE = new LdapEnabledCheck();

	/** How many entries a directory search asks for at a time. */
	private static final int PAGE_SIZE = 500;

	public static LdapEnabledCheck getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @return true when the Teamwork module is configured with LDAP authentication and an LDAP
	 * host; false when the module cannot be read
	 */
	public static boolean isEnabled()
	{
		try
		{
			TWModule module = TeamworkServerSetup.getModule();
			if (module == null || !module.getConfigured())
			{
				return false;
			}
			Boolean ldap = module.getLdapAuthentication();
			String host = module.getLdapHost();
			return ldap != null && ldap && host != null && host.trim().length() > 0;
		}
		catch (Throwable t)
		{
			Log2.debug(t);
			return false;
		}
	}

	/**
	 * Checks the user's password against the LDAP directory: the entry is looked up under the
	 * users' parent entry with the module's bind account, then bound to with the password. On
	 * success the server's own account of that email is returned as the user manager finds it
	 * (active, with Teamwork access); the directory never creates accounts here.
	 *
	 * @param passwordFromRequest the plain password typed by the user
	 * @return the user, or null when LDAP is off, the password is wrong or no account exists
	 */
	public VPUser authenticate(UserManager um, String email, String oldPassword, String password, String passwordFromRequest, String productName) throws PersistentException
	{
		if (email == null || passwordFromRequest == null || passwordFromRequest.length() == 0 || !isEnabled())
		{
			// an empty password would be an anonymous bind, which LDAP servers accept
			return null;
		}
		TWModule module = TeamworkServerSetup.getModule();
		if (!bindUser(module, email, passwordFromRequest))
		{
			return null;
		}
		return um.authenticateUser(email, oldPassword, password, passwordFromRequest, productName, false);
	}

	private boolean bindUser(TWModule module, String login, String password)
	{
		String url = providerUrl(module);
		DirContext admin = null;
		try
		{
			admin = new InitialDirContext(environment(url, module.getLdapBindDN(), module.getLdapBindPassword()));
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setCountLimit(2);
			controls.setReturningAttributes(new String[0]);
			String base = module.getLdapUsersParentEntry() == null ? "" : module.getLdapUsersParentEntry();
			NamingEnumeration<SearchResult> found = admin.search(base,
				"(|(mail={0})(userPrincipalName={0})(sAMAccountName={0})(uid={0}))", new Object[] {login}, controls);
			String userDn = null;
			if (found.hasMore())
			{
				userDn = found.next().getNameInNamespace();
				if (found.hasMore())
				{
					Log2.warn("LDAP: more than one entry for " + login);
					return false;
				}
			}
			found.close();
			if (userDn == null)
			{
				return false;
			}
			DirContext user = new InitialDirContext(environment(url, userDn, password));
			user.close();
			return true;
		}
		catch (NamingException e)
		{
			Log2.info("LDAP authentication failed for " + login + ": " + e.getMessage());
			return false;
		}
		finally
		{
			if (admin != null)
			{
				try
				{
					admin.close();
				}
				catch (NamingException e)
				{
					Log2.debug(e);
				}
			}
		}
	}

	/**
	 * Reads the people under the users' parent entry with the module's bind account. The search
	 * asks for pages of entries, so directories that cap the size of one answer (Active Directory
	 * at 1000) give them all.
	 *
	 * @param attributes the attributes to read of each entry
	 * @return the attributes of each entry, by the entry's distinguished name
	 * @throws NamingException when the directory can't be reached or searched
	 */
	public Map<String, Attributes> listUsers(TWModule module, String[] attributes) throws NamingException
	{
		Map<String, Attributes> users = new LinkedHashMap<String, Attributes>();
		LdapContext context = new InitialLdapContext(environment(providerUrl(module), module.getLdapBindDN(), module.getLdapBindPassword()), null);
		try
		{
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(attributes);
			String base = module.getLdapUsersParentEntry() == null ? "" : module.getLdapUsersParentEntry();
			byte[] cookie = null;
			do
			{
				context.setRequestControls(new Control[] {new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL)});
				// computer accounts of Active Directory are persons too
				NamingEnumeration<SearchResult> found = context.search(base, "(&(objectClass=person)(!(objectClass=computer)))", controls);
				while (found.hasMore())
				{
					SearchResult entry = found.next();
					users.put(entry.getNameInNamespace(), entry.getAttributes());
				}
				found.close();
				cookie = null;
				Control[] response = context.getResponseControls();
				if (response != null)
				{
					for (Control control : response)
					{
						if (control instanceof PagedResultsResponseControl)
						{
							cookie = ((PagedResultsResponseControl) control).getCookie();
						}
					}
				}
			}
			while (cookie != null && cookie.length > 0);
		}
		catch (IOException e)
		{
			NamingException error = new NamingException("Cannot page the LDAP search: " + e.getMessage());
			error.setRootCause(e);
			throw error;
		}
		finally
		{
			context.close();
		}
		return users;
	}

	private static String providerUrl(TWModule module)
	{
		int port = module.getLdapPort();
		// the LDAPS port gets an SSL connection
		String scheme = port == 636 ? "ldaps://" : "ldap://";
		return scheme + module.getLdapHost().trim() + (port > 0 ? ":" + port : "");
	}

	private static Hashtable<String, String> environment(String url, String principal, String credentials)
	{
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");
		env.put("com.sun.jndi.ldap.read.timeout", "30000");
		if (principal != null && principal.length() > 0)
		{
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, principal);
			env.put(Context.SECURITY_CREDENTIALS, credentials == null ? "" : credentials);
		}
		return env;
	}
}
