/*
 * Recomputes an epic card's status from its non-deleted user stories and saves the card only when
 * the value changes. Story rows are loaded as status and sprint pairs, the project's read-only
 * status ids are collected, then each row is folded into one status value. The boolean result
 * tells whether a save happened.
 */
package app.render;

import com.vp.vpserver.server.model.ScCard;
import com.vp.vpserver.server.model.ScCardDAO;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.UxUserStoryCriteria;
import com.vp.vpserver.server.model.UxUserStoryStatusCriteria;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import core.log.Log2;

public class EpicStatusUpdater {
	
	/**
	 * Returns false for a null epic, a missing project or an unchanged status; the queries and the
	 * save can throw PersistentException.
	 */
	public static boolean refreshEpicStatus(ScCard epic) throws PersistentException {
		if (epic == null) {
			return false;
		}
		
		UxUserStoryCriteria usCrit = new UxUserStoryCriteria();
		usCrit.deleted.eq(false);
		usCrit.epicId.eq(epic.getORMID());
		// The projection makes each row an Object[] of {status, sprint id}, read below as
		// userStory[0] and userStory[1].
		usCrit.setProjection(Projections.projectionList().add(Projections.property("status"))
				.add(Projections.property("sprint.Id")));
		List<Object[]> list = usCrit.list();

		Integer status = null;
		// With no stories the status is 0, and the project is never looked up.
		if (list.isEmpty()) {
			status = 0;
		}
		else {
			// Get read-only status IDs
			TWProject project = TWProjectDAO.loadByProjectId(epic.getProjectId());
			if (project == null) {
				Log2.error("Project #" + epic.getProjectId() + " not found.");
				return false;
			}
			else {
				Set<Integer> readOnlyStatusIds = new HashSet<Integer>();
				UxUserStoryStatusCriteria statusCrit = new UxUserStoryStatusCriteria();
				statusCrit.twProjectId.eq(project.getTwId());
				statusCrit.readOnly.eq(true);
				statusCrit.setProjection(Projections.property("statusId"));
				for (Number statusId : (List<Number>) statusCrit.list()) {
					readOnlyStatusIds.add(statusId.intValue());
				}
				
				// Row order matters: read-only then out-of-sprint gives 2 then 1, while
				// out-of-sprint then read-only gives 0 and stays 0. Every branch assigns when
				// status is null, so status is set after the first row.
				for (Object[] userStory : list) {
					Number userStoryStatus = (Number) userStory[0];
					boolean inSprint = userStory[1] != null;
					
					if (readOnlyStatusIds.contains(userStoryStatus.intValue())) {
						// a read-only story only sets the status if nothing has set it yet
						if (status == null) {
							status = 2;
						}
					}
					else if (inSprint) {
						// a story in a sprint always gives status 1
						status = 1;
					}
					else {
						// a story outside any sprint gives 0, or turns 2 into 1
						if (status == null) {
							status = 0;
						}
						else if (status.intValue() == 2) {
							status = 1;
						}
					}
				}
			}
		}
		
		// Comparing first avoids bumping modifiedAt and saving when nothing changed.
		if (status.intValue() != epic.getStatus()) {
			epic.setStatus(status);
			epic.setModifiedAt(System.currentTimeMillis());
			ScCardDAO.save(epic);
			return true;
		}
		
		return false;
	}

}
