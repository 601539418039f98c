/*
 * Answers a yes/no question about a project. Non-Scrum projects give true, and Scrum projects give
 * true only when at least one default card of type 1 exists.
 */
package app.handler;

import com.vp.vpserver.server.model.ScCardCriteria;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectDAO;

import org.hibernate.criterion.Projections;

import app.user.LicenseHolder;
import core.log.Log2;

public class IsUexcelerUsedHandler extends TaskHandler<String, Boolean> {

    public IsUexcelerUsedHandler() {
        super(String.class);
    }

    @Override
    protected Boolean handle(LicenseHolder session, String projectId) {
        try {
            TWProject project = null;
            try {
                // A numeric id is looked up as the numeric project id; any other string falls back
                // to the lookup by tw id.
                project = TWProjectDAO.loadByProjectId(Integer.parseInt(projectId));
            } catch (NumberFormatException nfe) {
                project = TWProjectDAO.loadByTwId(projectId);
            }
            if (project == null) {
                Log2.warn("[IsUexcelerUsedHandler] Project " + projectId + " not found");
                // null rather than false tells the caller that the project does not exist.
                return null;
            }
            if (project.getScrum()) {
                ScCardCriteria crit = new ScCardCriteria();
                crit.cardType.eq((short) 1);
                crit.projectId.eq(project.getProjectId());
                crit.defaultCard.eq(true);
                crit.setProjection(Projections.rowCount());
                // A row-count projection makes uniqueResult return one number, the count of
                // matching cards.
                return ((Number) crit.uniqueResult()).intValue() > 0;
            } else {
                return true;
            }
        } catch (Exception ex) {
            Log2.error(ex);
        }
        // Reached only after an exception, which therefore also answers true.
        return true;
    }
}
