package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.shared.admin.AdKeyStringValueDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.orm.PersistentTransaction;

import app.project.TimedTask;
import app.project.InstanceConfig;
import app.install.AuthConfig;
import app.command.UserManager;

import core.log.Log2;

/**
 * Invites every DTO entry inside one transaction. Any failure rolls back all invites and rethrows.
 */
class MemberResource$4 extends TimedTask<VPUser>
{
	MemberResource$4( MemberResource memberResource, long timeout, VPUser user, AdKeyStringValueDTO[] dtos )
	{
		super( timeout, user );
		this.memberResource = memberResource;
		this.dtos = dtos;
	}

	@Override
	protected void run( VPUser user ) throws Throwable
	{
		PersistentTransaction vpdTx = null;
		try
		{
			vpdTx = VPServerDesignPersistentManager.instance().getSession()
					.beginTransaction();
			List createdUsers = new ArrayList();
			for ( int i = 0; i < dtos.length; ++i )
			{
				VPUser created = UserManager.inviteUser( null, user,
						dtos[ i ].getValue(), dtos[ i ].getId(), null );
				createdUsers.add( created );
			}
			// The commit comes before logging, so every logged code belongs to a stored user.
			vpdTx.commit();
			// Without a mail host the activation links are written to the log instead
			if ( "BYPASS_SEND_EMAIL".equals( AuthConfig.getServer()
					.getMailHost() ) )
			{
				String serverUrl;
				// Mode 1 always builds the link from the organization domain. Otherwise the
				// default base URL is used, with any trailing slash cut.
				if ( InstanceConfig.getInstance().getMode() == 1 )
				{
					serverUrl = "https://"
							+ InstanceConfig.getCurrentOrganization()
									.getDomain();
				}
				else
				{
					serverUrl = InstanceConfig.getDefaultBaseUrl();
					if ( serverUrl != null )
					{
						if ( serverUrl.endsWith( "/" ) )
						{
							serverUrl = serverUrl.substring( 0,
									serverUrl.length() - 1 );
						}
					}
					else
					{
						serverUrl = "https://"
								+ InstanceConfig.getCurrentOrganization()
										.getDomain();
					}
				}
				Log2.info( "User activation links:" );
				Iterator userIterator = createdUsers.iterator();
				while ( userIterator.hasNext() )
				{
					VPUser u = ( VPUser ) userIterator.next();
					Log2.info( u.getInfo().getEmail()
							+ ": "
							+ serverUrl
							+ "/initaccount.jsp?code="
							+ u.getInviteCode() );
				}
			}
		}
		catch ( Throwable e )
		{
			// vpdTx is still null if opening the session or the transaction threw.
			if ( vpdTx != null )
			{
				vpdTx.rollback();
			}
			throw e;
		}
	}

	final AdKeyStringValueDTO[] dtos;

	final MemberResource memberResource;
}
