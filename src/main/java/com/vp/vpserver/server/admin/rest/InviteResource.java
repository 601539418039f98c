package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.shared.admin.AdKeyStringValueDTO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.orm.PersistentTransaction;

import app.project.InstanceConfig;
import app.install.AuthConfig;
import app.command.UserManager;

import core.log.Log2;

/**
 * The two invitation tasks that MemberResource runs with a timeout: the invite mail sent again to
 * one user, and the invitation of new members.
 */
public class InviteResource
{
	/**
	 * Sends one invite mail built from the first two entries of the array.
	 */
	public static void sendInviteMail( VPUser sender, VPUser[] userArr ) throws Throwable
	{
		// The array must hold at least two users; only indexes 0 and 1 are read.
		UserManager.sendInviteEmail( null, userArr[ 0 ], userArr[ 1 ], null );
	}

	/**
	 * Invites every DTO entry (id: the email, value: the name) inside one transaction. Any failure
	 * rolls back all invites and rethrows. With the mail host BYPASS_SEND_EMAIL the activation
	 * links are written to the log.
	 */
	public static void sendInviteMail( VPUser user, AdKeyStringValueDTO[] dtos ) throws Throwable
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
				// a pending invitee is mailed again and comes back null: no new user
				if ( created != null )
				{
					createdUsers.add( created );
				}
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
				if ( InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD )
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
}
