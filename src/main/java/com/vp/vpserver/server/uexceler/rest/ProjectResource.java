package com.vp.vpserver.server.uexceler.rest;

import com.google.gson.JsonObject;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.UxUserStoryStatus;
import com.vp.vpserver.server.model.UxUserStoryStatusDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.websocket.Session;

import org.hibernate.Transaction;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.sync.ProjectSessionRegistry;
import common.util.IdGenerator;
import core.log.Log2;

/**
 * The UeXceler side of projects: the default user story statuses of a new project, and the notices
 * that tell the pages open on projects (through the project websocket, see
 * ProjectSessionRegistry) that their project list, members or branches changed. Each notice is
 * one JSON text {"action": ..., "twProjectId": ..., ...}; a notice that can't be sent is logged and
 * never reaches the caller.
 */
public class ProjectResource {

	/**
	 * The statuses a project starts with, in list order: name, background and foreground colour,
	 * and the flags all confirmations completed, read only except confirmations, read only. New
	 * user stories take the first one.
	 */
	private static final Object[][] DEFAULT_STATUSES = {
		{ "Pending", "#E0E0E0", "#000000", false, false, false },
		{ "Discussing", "#FFE082", "#000000", false, false, false },
		{ "Ready for Development", "#90CAF9", "#000000", false, false, false },
		{ "In Development", "#1E88E5", "#FFFFFF", false, true, false },
		{ "Done", "#43A047", "#FFFFFF", true, false, true },
	};

	private ProjectResource() {
	}

	/**
	 * Gives the project (of the current organization) the default user story statuses, with
	 * status ids from 1 on. It joins the transaction in progress; without one it commits a
	 * transaction of its own.
	 */
	public static void createDefaultStatuses(String projectTwId) throws PersistentException {
		Transaction current = VPServerDesignPersistentManager.instance().getSession().getHibernateSession().getTransaction();
		PersistentTransaction own = current != null && current.isActive() ? null
				: VPServerDesignPersistentManager.instance().getSession().beginTransaction();
		try {
			long now = System.currentTimeMillis();
			short statusId = 1;
			int listIndex = 0;
			for (Object[] d : DEFAULT_STATUSES) {
				UxUserStoryStatus status = UxUserStoryStatusDAO.createUxUserStoryStatus();
				status.setTwProjectId(projectTwId);
				status.setStatusId(statusId++);
				status.setVpId(IdGenerator.generate());
				status.setBaggageId(IdGenerator.generate());
				status.setName((String) d[0]);
				status.setDescription(null);
				status.setBgColor((String) d[1]);
				status.setFgColor((String) d[2]);
				status.setAllConfirmationsCompleted((Boolean) d[3]);
				status.setReadOnlyExceptConfirmations((Boolean) d[4]);
				status.setReadOnly((Boolean) d[5]);
				status.setProjectListIndex(listIndex++);
				status.setModifiedAt(now);
				UxUserStoryStatusDAO.save(status);
			}
			if (own != null) {
				own.commit();
			}
		} catch (PersistentException | RuntimeException e) {
			if (own != null) {
				try {
					own.rollback();
				} catch (PersistentException e2) {
					Log2.logException(e2);
				}
			}
			throw e;
		}
	}

	/**
	 * The user (a user info id) became a member of the projects (added true) or stopped being one
	 * (added false); the pages open on each project reload its members and their project list.
	 * Null TW ids are skipped.
	 */
	public static void memberProjectChanged(int userInfoId, boolean added, String... projectTwIds) {
		if (projectTwIds == null) {
			return;
		}
		for (String projectTwId : projectTwIds) {
			if (projectTwId == null) {
				continue;
			}
			JsonObject notice = notice("memberProjectChanged", projectTwId);
			notice.addProperty("userInfoId", userInfoId);
			notice.addProperty("added", added);
			sendToProject(projectTwId, notice);
		}
	}

	/**
	 * The branches of the project changed (one was made or removed).
	 */
	public static void branchChanged(String projectTwId) {
		sendToProject(projectTwId, notice("branchChanged", projectTwId));
	}

	/**
	 * The project came into (or left) the UeXceler project lists; every open page reloads its
	 * list.
	 */
	public static void projectCreated(String projectTwId) {
		JsonObject notice = notice("projectCreated", projectTwId);
		Map<Integer, List<Session>> sessionMap = ProjectSessionRegistry.getInstance().getSessionMap(false);
		if (sessionMap == null) {
			return;
		}
		List<Session> sessions = new ArrayList<Session>();
		synchronized (sessionMap) {
			for (List<Session> list : sessionMap.values()) {
				sessions.addAll(list);
			}
		}
		send(sessions, notice);
	}

	private static JsonObject notice(String action, String projectTwId) {
		JsonObject notice = new JsonObject();
		notice.addProperty("action", action);
		notice.addProperty("twProjectId", projectTwId);
		return notice;
	}

	private static void sendToProject(String projectTwId, JsonObject notice) {
		try {
			TWProject project = TWProjectDAO.loadByTwId(projectTwId);
			if (project == null) {
				return;
			}
			Map<Integer, List<Session>> sessionMap = ProjectSessionRegistry.getInstance().getSessionMap(false);
			if (sessionMap == null) {
				return;
			}
			List<Session> sessions;
			synchronized (sessionMap) {
				List<Session> live = sessionMap.get(project.getProjectId());
				if (live == null) {
					return;
				}
				sessions = new ArrayList<Session>(live);
			}
			send(sessions, notice);
		} catch (PersistentException | RuntimeException e) {
			Log2.logException(e);
		}
	}

	private static void send(List<Session> sessions, JsonObject notice) {
		String text = notice.toString();
		for (Session session : sessions) {
			if (session.isOpen()) {
				try {
					session.getAsyncRemote().sendText(text);
				} catch (RuntimeException e) {
					Log2.logException(e);
				}
			}
		}
	}
}
