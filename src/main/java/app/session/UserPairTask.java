/*
 * Sends one invite email for a pair of users as a timed task. The array must hold at least two
 * entries; elements 0 and 1 are passed to UserManager.sendInviteEmail.
 */
package app.session;

import com.vp.vpserver.server.model.VPUser;

import app.project.TimedTask;
import app.command.UserManager;

class UserPairTask extends TimedTask<VPUser[]>
{
	final ProjectSync owner;
	
	UserPairTask(ProjectSync owner, long timeout, VPUser[] users)
	{
		super(timeout, users);
		this.owner = owner;
	}
	
	protected void processUserPair(VPUser[] users) throws Throwable
	{
		UserManager.sendInviteEmail(null, users[0], users[1], null);
	}

	@Override
	protected void run(VPUser[] source) throws Throwable 
	{
		processUserPair((VPUser[]) source);
	}
}
