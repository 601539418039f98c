/*
 * Prepares a project for story-map use and sets whether its user stories are exposed, returning
 * true on success and false when the project is missing or any step throws. The project id is
 * tried first as the numeric id of a non-deleted project and otherwise as a key through
 * ProjectService. A story map is initialized inside its own transaction only when the project has
 * no cards of type 1, and exposeUserStories then runs with the request's flag, outside that
 * transaction.
 */
package app.handler;

import com.vp.vpserver.server.model.ScCardCriteria;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.scrum.rest.ScProjectResource;
import com.vp.vpserver.server.scrum.rest.ScStoryMapResource;

import org.hibernate.criterion.Projections;
import org.orm.PersistentTransaction;

import app.repository.ProjectHandle;
import app.repository.ProjectService;
import app.user.LicenseHolder;
import core.log.Log2;
import common.task.TaskRequest;

public class MarkUexcelerUsedHandler extends TaskHandler<TaskRequest, Boolean> {
	
	public MarkUexcelerUsedHandler() {
		super(TaskRequest.class);
	}

	@Override
	protected Boolean handle(LicenseHolder lh, TaskRequest request) {
		try {
			TWProject p = null;
			try {
				int pid = Integer.parseInt(request.getProjectId());
				TWProjectCriteria pc = new TWProjectCriteria();
				pc.Deleted.eq(false);
				pc.projectId.eq(pid);
				p = pc.uniqueTWProject();
				// A numeric id with no matching project returns false at once, without trying the
				// key lookup.
				if(p == null) {
					Log2.warn("[MarkUexcelerUsedHandler] Project " + request.getProjectId() + " not found");
					return false;
				}
			} catch (NumberFormatException nfe) {
				// not a numeric id, look the project up by its key
				ProjectHandle ph = ProjectService.findProject(request.getProjectId(), false);
				if(ph == null) {
					Log2.warn("[MarkUexcelerUsedHandler] Project " + request.getProjectId() + " not found");
					return false;
				}
				
				p = ph.getProject();
			}
			
			// create the story map when the project has no cards of type 1 yet
			ScCardCriteria cc = new ScCardCriteria();
			cc.cardType.eq((short) 1);
			cc.projectId.eq(p.getProjectId());
			cc.setProjection(Projections.rowCount());
			int cardCount = ((Number) cc.uniqueResult()).intValue();
			if(cardCount == 0) {
				PersistentTransaction t = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
				try {
					ScStoryMapResource.initStoryMapImpl(p.getProjectId());
					t.commit();
				} catch (Exception e) {
					// The rollback runs before rethrowing; the outer catch then logs the error and
					// the handler returns false.
					t.rollback();
					throw e;
				}
			}
			ScProjectResource psr = new ScProjectResource();
			psr.exposeUserStories(p.getProjectId(), request.shouldExpose());
			
			return true;
		} catch (Exception ex) {
			Log2.logException(ex);
		}
		
		return false;
	}

}
