package app.notify;

import com.vp.vpserver.server.publisher.model.SelriTiaServerRefreshHash;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import app.messaging.ClientMessenger;
import s.refresh.FlagRefreshScheduler;
import s.refresh.MilestoneHashScheduler;
import s.refresh.MilestoneRefreshScheduler;
import s.refresh.MilestoneReloadScheduler;
import s.refresh.ProfileRefreshScheduler;
import s.refresh.ProjectRefreshScheduler;
import s.refresh.RefreshTask;
import s.refresh.TaskRefreshScheduler;

/**
 * The background work of the shared-diagram (SelriTia) clients: the executor that runs their
 * notification and purge tasks and the refresh schedulers (s.refresh), and the server-side state
 * of each logged-in client by client id.
 */
public class BackgroundServices {

	private static final BackgroundServices INSTANCE = new BackgroundServices();

	private final ScheduledThreadPoolExecutor executor;
	private final Map<String, SelriTiaServerRefreshHash> clients = new ConcurrentHashMap<String, SelriTiaServerRefreshHash>();
	private final ProjectRefreshScheduler projectRefreshScheduler;
	private final ProfileRefreshScheduler profileRefreshScheduler;
	private final TaskRefreshScheduler taskRefreshScheduler;
	private final MilestoneHashScheduler milestoneHashScheduler;
	private final MilestoneRefreshScheduler milestoneRefreshScheduler;
	private final MilestoneReloadScheduler milestoneReloadScheduler;
	private final FlagRefreshScheduler flagRefreshScheduler;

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
		projectRefreshScheduler = new ProjectRefreshScheduler(executor);
		profileRefreshScheduler = new ProfileRefreshScheduler(executor);
		taskRefreshScheduler = new TaskRefreshScheduler(executor);
		milestoneHashScheduler = new MilestoneHashScheduler(executor);
		milestoneRefreshScheduler = new MilestoneRefreshScheduler(executor);
		milestoneReloadScheduler = new MilestoneReloadScheduler(executor);
		flagRefreshScheduler = new FlagRefreshScheduler(executor);
	}

	public static BackgroundServices getInstance() {
		return INSTANCE;
	}

	/** Runs the delayed notification and purge tasks. */
	public ScheduledThreadPoolExecutor getExecutor() {
		return executor;
	}

	public ProjectRefreshScheduler getProjectRefreshScheduler() {
		return projectRefreshScheduler;
	}

	public TaskRefreshScheduler getTaskRefreshScheduler() {
		return taskRefreshScheduler;
	}

	public MilestoneHashScheduler getMilestoneHashScheduler() {
		return milestoneHashScheduler;
	}

	public MilestoneRefreshScheduler getMilestoneRefreshScheduler() {
		return milestoneRefreshScheduler;
	}

	public MilestoneReloadScheduler getMilestoneReloadScheduler() {
		return milestoneReloadScheduler;
	}

	public FlagRefreshScheduler getFlagRefreshScheduler() {
		return flagRefreshScheduler;
	}

	/**
	 * Schedules the refresh of the user's profile and projects (ProfileRefreshTask); once it has
	 * run, the user's logged-in clients are told to refresh, but the one that made the change.
	 *
	 * @param clientId the client that made the change; null when none
	 */
	public void scheduleProfileRefresh(int userInfoId, long time, String clientId) {
		RefreshTask task = profileRefreshScheduler.scheduleProfileRefresh(userInfoId, time, clientId);
		for (Map.Entry<String, SelriTiaServerRefreshHash> client : clients.entrySet()) {
			if (client.getValue().getUserInfoId() == userInfoId && !client.getKey().equals(clientId)) {
				task.addRefreshClientId(client.getKey());
			}
		}
	}

	/**
	 * Keeps the state of a client that has logged in, in place of an earlier one of that id and of
	 * the clients that logged in before with the same session (one client a session).
	 */
	public void register(String clientId, SelriTiaServerRefreshHash serverHash) {
		unregisterSession(serverHash.getKey());
		SelriTiaServerRefreshHash replaced = clients.put(clientId, serverHash);
		if (replaced != null) {
			replaced.closeProject();
		}
	}

	/** Forgets the state of the client of that id, letting go of the project it had open. */
	public void unregister(String clientId) {
		SelriTiaServerRefreshHash hash = clients.remove(clientId);
		if (hash != null) {
			hash.closeProject();
		}
	}

	/** Forgets the clients that logged in with the session of that key, which has ended. */
	public void unregisterSession(String key) {
		clients.values().removeIf(hash -> {
			boolean ended = key != null && key.equals(hash.getKey());
			if (ended) {
				hash.closeProject();
			}
			return ended;
		});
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

	/** Stops the tasks, refresh tasks and running ones included, and forgets all clients. */
	public void stop() {
		executor.shutdownNow();
		clients.clear();
	}
}
