/*
 * Tracks which open websocket sessions follow each project id and pushes a
 * {"action":"projectModified"} message to them. The id-to-sessions map is created lazily inside a
 * ValueHolder; adding, removing and copying session lists all lock on that map. Notification
 * copies a project's list under the lock and sends outside it.
 */
package app.sync;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.websocket.Session;

import app.project.ValueHolder;

import core.log.Log2;

public class ProjectSessionRegistry {
	private static ProjectSessionRegistry instance = new ProjectSessionRegistry();

	public static ProjectSessionRegistry getInstance() {
		return instance;
	}

	private ProjectSessionRegistry() {
	}

	private ValueHolder<Map<Integer, List<Session>>> sessions = new ValueHolder<>();

	/**
	 * Double-checked creation: the second read under the holder's lock keeps two callers from each
	 * installing their own map. With create false, null means no session was ever added.
	 */
	public Map<Integer, List<Session>> getSessionMap(boolean create) {
		Map<Integer, List<Session>> sessionMap = sessions.get();
		if (sessionMap==null && create) {
			synchronized (sessions) {
				sessionMap = sessions.get();
				if (sessionMap==null) {
					sessionMap = new HashMap<>();
					sessions.set(sessionMap);
				}
			}
		}
		
		return sessionMap;
	}
	
	/**
	 * Returns null both when no map exists yet and when the project has no sessions.
	 */
	public List<Session> getSessionsFor(Integer projectId) {
		Map<Integer, List<Session>> sessionMap = getSessionMap(false);
		if (sessionMap==null)
			return null;
		
		return sessionMap.get(projectId);
	}

	public void addSession(Integer projectId, Session session) {
		Map<Integer, List<Session>> sessionMap = getSessionMap(true);
		synchronized (sessionMap) {
			List<Session> sessionList = sessionMap.get(projectId);
			if (sessionList==null) {
				sessionList = new ArrayList<>();
				sessionMap.put(projectId, sessionList);
			}
			sessionList.add(session);
		}
	}
	
	public void removeSession(Session session) {
		Map<Integer, List<Session>> sessionMap = getSessionMap(false);
		if (sessionMap==null)
			return;
		
		synchronized (sessionMap) {
			Set<Integer> emptyLists = new HashSet<>();
			for (Entry<Integer, List<Session>> entry: sessionMap.entrySet()) {
				List<Session> sessions = entry.getValue();
				// A session is removed from every project list it appears in; emptied projects are
				// collected first and removed after the loop, because removing map keys while
				// iterating the entry set would throw.
				if (sessions.remove(session) && sessions.isEmpty()) 
					emptyLists.add(entry.getKey());
			}
			for (Integer project: emptyLists)
				sessionMap.remove(project);
		}
	}
	
	/**
	 * Any exception is logged and not thrown, so the modifying caller never fails because of a
	 * notification.
	 */
	public void notifyProjectModified(int projectId) {
		try {
			List<Session> list = getSessionsFor(projectId);
			if (list==null || list.isEmpty())
				return;
			
			JsonObject json = new JsonObject();
			json.addProperty("action", "projectModified");
			String msg = json.toString();
			Map<Integer, List<Session>> sessionMap = getSessionMap(false);
			List<Session> copy;
			synchronized (sessionMap) {
				copy = new ArrayList<>(list);
			}
			for (Session ses: copy) 
				sendSafely(ses, msg);
		} catch (Exception e) {
			Log2.logException(e);
		}
	}

	private void sendSafely(Session ses, String msg) {
		// Closed sessions are skipped without sending.
		if (ses.isOpen()) {
			try {
				ses.getAsyncRemote().sendText(msg);
			} catch (IllegalStateException e) {
				// Tomcat's TEXT_FULL_WRITING means an earlier async send is still pending; this
				// notice is then dropped, as the other senders on these sessions drop theirs. Every
				// other IllegalStateException is rethrown.
				if (ses.getClass().getName().startsWith("org.apache.tomcat.websocket.")) {
					if (e.getMessage().contains("[TEXT_FULL_WRITING]")) {
						// another write is still in progress on this session; skip this notice
						return;
					} else 
						throw e;
				} else
					throw e;
			}
		}
	}
}
