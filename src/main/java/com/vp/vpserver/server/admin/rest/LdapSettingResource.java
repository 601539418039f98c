package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.client.model.teamworkserver.TSLDAPSetting;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.orm.PersistentException;

import app.session.LdapSettingMapper;

/**
 * The server's LDAP setting, as an admin saves it: the directory (host, port, bind account, the
 * users' parent entry) and the attributes that give a user's state and rights. Saving makes it the
 * way users sign in and requests a sync of the directory's users.
 */
@Path("/ldap")
public class LdapSettingResource extends AdResource {

	@Context
	HttpServletRequest request;

	/**
	 * Saves a new setting and answers it with its id.
	 */
	@POST
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_JSON })
	public TSLDAPSetting saveSetting(TSLDAPSetting setting) throws PersistentException {
		checkLogin(request, true);
		LdapSettingMapper.saveSetting(setting, true);
		return setting;
	}
}
