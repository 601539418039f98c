/*
 * Invites a batch of members as a timed task and adds each invited user to one project, all inside
 * one persistence transaction. run casts its argument to the user passed on to
 * UserManager.inviteUser. Any failure rolls the transaction back and is rethrown to the caller of
 * run.
 */
package app.project;

import com.vp.vpserver.client.model.task.MemberLookupDTO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;

import org.orm.PersistentTransaction;

import app.command.UserManager;

final class InviteTask extends TimedTask {
	
	final MemberLookupDTO[] members;
	final int projectId;

	InviteTask(long timeoutMillis, VPUser user, MemberLookupDTO[] members, int projectId) {
		super(timeoutMillis, user);
		this.members = members;
		this.projectId = projectId;
	}

	@Override
	protected void run(Object arg) throws Throwable {
		inviteMembers((VPUser)arg);
	}

	protected void inviteMembers(VPUser user) throws Throwable {
		PersistentTransaction t = null;
		try {
			t = VPServerDesignPersistentManager.instance()
										 .getSession().beginTransaction();
			for (int i = 0; i < members.length; i++) { 
				VPUser member = UserManager.inviteUser(null, user,
						members[i].getName(), members[i].getEmail(), null);
				// A null result from inviteUser skips only that member; the rest of the batch
				// continues.
				if (member != null)
					ProjectApi.addUserToProject(member, projectId);
			}
			t.commit();
		} catch (Throwable ex) {
			if (t != null)
				t.rollback();
			throw ex;
		}
	}
}
