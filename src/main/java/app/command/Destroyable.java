package app.command;

/**
 * A service holding threads, pools or connections that must be released when the web application
 * stops. Implementations register themselves with {@link EventBus}.
 */
public interface Destroyable
{
	/**
	 * Releases what the service holds; called once by {@link EventBus#shutdown()}.
	 */
	void destroy();
}
