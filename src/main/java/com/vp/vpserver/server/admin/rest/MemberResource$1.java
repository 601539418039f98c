package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.server.model.VPUser;

import app.project.TimedTask;
import app.command.UserManager;

/**
 * Timed task that sends one invite mail built from the first two entries of its array.
 */
class MemberResource$1 extends TimedTask<VPUser[]>
{
	MemberResource$1( MemberResource memberResource, long timeout, VPUser[] userArr )
	{
		super( timeout, userArr );
		this.memberResource = memberResource;
	}

	@Override
	protected void run( VPUser[] userArr ) throws Throwable
	{
		// The array must hold at least two users; only indexes 0 and 1 are read.
		UserManager.sendInviteEmail( null, userArr[ 0 ], userArr[ 1 ], null );
	}

	final MemberResource memberResource;
}
