package app.report;

import com.vp.vpserver.server.tasks.model.ServerRefreshHash;
import com.vp.vpserver.server.tasks.model.ShowingMilestone;
import com.vp.vpserver.server.tasks.model.ShowingTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server side of the task (Tasifier) clients' refresh state: one {@link ServerRefreshHash}
 * per client id, made on the client's first request, holding what the client shows and the
 * hashes and reload flags it is told on its next refresh. The refresh tasks find the hashes to
 * change by what they show.
 */
public class RefreshHashService {

	private static final RefreshHashService INSTANCE = new RefreshHashService();

	private final Map<String, ServerRefreshHash> hashes = new ConcurrentHashMap<String, ServerRefreshHash>();

	private RefreshHashService() {
	}

	public static RefreshHashService getInstance() {
		return INSTANCE;
	}

	/** The state of the client of that id, made on first use. */
	public ServerRefreshHash getServerHash(String clientId) {
		return hashes.computeIfAbsent(clientId, id -> new ServerRefreshHash(id));
	}

	/** The clients showing the milestone. */
	public ServerRefreshHash[] getMilestoneHashes(int milestoneId) {
		List<ServerRefreshHash> found = new ArrayList<ServerRefreshHash>();
		for (ServerRefreshHash hash : hashes.values()) {
			ShowingMilestone showing = hash.getShowingMilestone();
			if (showing != null && showing.getMilestoneId() == milestoneId) {
				found.add(hash);
			}
		}
		return toArray(found);
	}

	/** The clients showing a task of the milestone. */
	public ServerRefreshHash[] getTaskMilestoneHashes(int milestoneId) {
		List<ServerRefreshHash> found = new ArrayList<ServerRefreshHash>();
		for (ServerRefreshHash hash : hashes.values()) {
			ShowingTask showing = hash.getShowingTask();
			if (showing != null && showing.getMilestoneId() == milestoneId) {
				found.add(hash);
			}
		}
		return toArray(found);
	}

	/** The clients showing a task. */
	public ServerRefreshHash[] getShowingTaskHashes() {
		List<ServerRefreshHash> found = new ArrayList<ServerRefreshHash>();
		for (ServerRefreshHash hash : hashes.values()) {
			if (hash.getShowingTask() != null) {
				found.add(hash);
			}
		}
		return toArray(found);
	}

	/** The clients showing the task. */
	public ServerRefreshHash[] getTaskHashes(int taskId) {
		List<ServerRefreshHash> found = new ArrayList<ServerRefreshHash>();
		for (ServerRefreshHash hash : hashes.values()) {
			ShowingTask showing = hash.getShowingTask();
			if (showing != null && showing.getTaskId() == taskId) {
				found.add(hash);
			}
		}
		return toArray(found);
	}

	/** The clients in the project, whose milestone lists show the project's milestones. */
	public ServerRefreshHash[] getProjectMilestonesHashes(int projectId) {
		return getProjectHashes(projectId, false);
	}

	/**
	 * The clients in the project.
	 *
	 * @param showingTasks whether only the clients showing the project's task list are wanted
	 */
	public ServerRefreshHash[] getProjectHashes(int projectId, boolean showingTasks) {
		List<ServerRefreshHash> found = new ArrayList<ServerRefreshHash>();
		for (ServerRefreshHash hash : hashes.values()) {
			if (hash.getProjectId() == projectId && (!showingTasks || hash.getShowingProject() != null)) {
				found.add(hash);
			}
		}
		return toArray(found);
	}

	/** The clients of the user, whose profile they show. */
	public ServerRefreshHash[] getProfileHashes(int userInfoId) {
		List<ServerRefreshHash> found = new ArrayList<ServerRefreshHash>();
		for (ServerRefreshHash hash : hashes.values()) {
			if (hash.getUserInfoId() == userInfoId) {
				found.add(hash);
			}
		}
		return toArray(found);
	}

	/**
	 * Tells the clients in the project that its members or milestones changed at that time, so
	 * that they reload its milestones; the client that made the change is left out.
	 *
	 * @param clientId the client that made the change; null when none is left out
	 */
	public void refreshProject(int projectId, long time, String clientId) {
		for (ServerRefreshHash hash : getProjectMilestonesHashes(projectId)) {
			if (clientId == null || !clientId.equals(hash.getClientId())) {
				hash.setMilestonesHash(time);
			}
		}
	}

	/** Forgets all clients. */
	public void stop() {
		hashes.clear();
	}

	private static ServerRefreshHash[] toArray(List<ServerRefreshHash> hashes) {
		return hashes.toArray(new ServerRefreshHash[hashes.size()]);
	}
}
