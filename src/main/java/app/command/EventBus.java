package app.command;

import java.util.ArrayList;
import java.util.List;

import core.log.Log2;

/**
 * Keeps the services that must be destroyed when the web application stops, and destroys them on
 * shutdown, the last registered first.
 */
public class EventBus
{
	private static final List<Destroyable> registered = new ArrayList<Destroyable>();

	/**
	 * Adds a service to be destroyed on shutdown. A service registered twice is kept once.
	 */
	public static void register(Destroyable service)
	{
		synchronized (registered)
		{
			if (!registered.contains(service))
			{
				registered.add(service);
			}
		}
	}

	/**
	 * Destroys every registered service in reverse order of registration and forgets them. A
	 * failing service is logged and the others are still destroyed.
	 */
	public static void shutdown()
	{
		List<Destroyable> services;
		synchronized (registered)
		{
			services = new ArrayList<Destroyable>(registered);
			registered.clear();
		}
		for (int i = services.size() - 1; i >= 0; i--)
		{
			try
			{
				services.get(i).destroy();
			}
			catch (Throwable t)
			{
				Log2.error(t);
			}
		}
	}
}
