package app.notify;

import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import app.messaging.ClientMessenger;

/**
 * The background work of the shared-diagram (SelriTia) clients: the executor that runs their
 * notification and purge tasks, and the server-side state of each logged-in client by client id.
 */
public class BackgroundServices {

	private static final BackgroundServices INSTANCE = new BackgroundServices();

	private final ScheduledThreadPoolExecutor executor;
	private final Map<String, SelriTiaServerRefreshHash> clients = new ConcurrentHashMap<String, SelriTiaServerRefreshHash>();

	private BackgroundServices() {
		final AtomicInteger count = new AtomicInteger();
		executor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "background-services-" + count.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
		// cancelled notifications leave the queue at once
		executor.setRemoveOnCancelPolicy(true);
	}

	public static BackgroundServices getInstance() {
		return INSTANCE;
	}

	/** Runs the delayed notification and purge tasks. */
	public ScheduledThreadPoolExecutor getExecutor() {
		return executor;
	}

	/**
	 * Keeps the state of a client that has logged in, in place of an earlier one of that id and of
	 * the clients that logged in before with the same session (one client a session).
	 */
	public void register(String clientId, SelriTiaServerRefreshHash serverHash) {
		unregisterSession(serverHash.getKey());
		clients.put(clientId, serverHash);
	}

	/** Forgets the state of the client of that id. */
	public void unregister(String clientId) {
		clients.remove(clientId);
	}

	/** Forgets the clients that logged in with the session of that key, which has ended. */
	public void unregisterSession(String key) {
		clients.values().removeIf(hash -> key != null && key.equals(hash.getKey()));
	}

	/** The state of the logged-in client of that id; null when there is none. */
	public SelriTiaServerRefreshHash findServerHash(String clientId) {
		return clientId == null ? null : clients.get(clientId);
	}

	/**
	 * Tells the clients of the user that the diagrams shared to the user changed: their shared
	 * diagram lists are marked for reloading and each client is asked to refresh.
	 */
	public void notifyUser(int userInfoId) {
		for (Map.Entry<String, SelriTiaServerRefreshHash> client : clients.entrySet()) {
			SelriTiaServerRefreshHash hash = client.getValue();
			if (hash.getUserInfoId() == userInfoId) {
				hash.setSharedDiagramsReload(true);
				ClientMessenger.send(client.getKey(), "refresh", null);
			}
		}
	}

	/** Stops the tasks, running ones included, and forgets all clients. */
	public void stop() {
		executor.shutdownNow();
		clients.clear();
	}
}
