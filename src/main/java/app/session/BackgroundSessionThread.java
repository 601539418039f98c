/*
 * Runs one diagram-processing job on its own thread: it hands the license holder, the default
 * resource key and the key derived from the given key to DiagramLookup, and logs any throwable. It
 * then closes this thread's persistence session if one exists, unregisters the thread id from
 * ServiceShutdown and, when a context listener is set, asks it to refresh.
 */
package app.session;

import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.user.LicenseHolder;
import app.user.DiagramLookup;
import app.resource.ResourceKeys;
import app.service.ServiceShutdown;
import core.log.Log2;

class BackgroundSessionThread extends Thread
{
	final ProjectSync owner;
	final LicenseHolder task;
	final String key;
	
	BackgroundSessionThread(ProjectSync owner, LicenseHolder task, String key)
	{
		this.owner = owner;
		this.task = task;
		this.key = key;
	}

	@Override
	public void run() 
	{
		try
		{
			DiagramLookup.getInstance().process(task, ResourceKeys.defaultKey(), 
					ResourceKeys.keyFor(key));
		} catch (Throwable x)
		{
			Log2.error(x);
		} finally
		{
			// release the persistence session bound to this thread
			try
			{
				PersistentSession session = VPServerDesignPersistentManager.
						instance().getSession(false);
				if (session != null)
					session.close();
			} catch (PersistentException x)
			{
				Log2.warn(x);
			}
			ServiceShutdown.unregister(getId());
		}
		// This sits outside the finally block, so the refresh is skipped if cleanup throws
		// anything other than a PersistentException.
		if (AppContextListener.instance != null)
			AppContextListener.instance.refresh();		
	}
}
