/*
 * Applies parallel name and value arrays to one user inside a single persistence transaction as a
 * timed task. Each pair goes to UserManager.inviteUser in order, and any throwable rolls back the
 * whole batch and is rethrown.
 */
package app.session;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;

import org.orm.PersistentTransaction;

import app.project.TimedTask;
import app.command.UserManager;

class UserPropertyBatch extends TimedTask
{
	final ProjectSync owner;
	final String[] names;
	final String[] values;
	
	UserPropertyBatch(ProjectSync owner, long timeout, VPUser user, String[] names, String[] values)
	{
		super(timeout, user);
		this.owner = owner;
		this.names = names;
		this.values = values;
	}
	
	protected void applyUserProperties(VPUser user) throws Throwable
	{
		PersistentTransaction transaction = null;
		try
		{
			transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
			// The loop runs over names, so values must be at least as long.
			for (int i = 0; i < names.length; ++i)
				UserManager.inviteUser(null, user, names[i], values[i], null);
			transaction.commit();
		} catch (Throwable x)
		{
			if (transaction != null) transaction.rollback();
			throw x;
		}
	}

	@Override
	protected void run(Object source) throws Throwable 
	{
		applyUserProperties((VPUser) source);
	}
}
