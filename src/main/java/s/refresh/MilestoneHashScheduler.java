/*
 * Collects milestone hash requests keyed by milestone id and supplies the two last-modified
 * queries that MilestoneHashTask and MilestoneRefreshTask store as hashes. A request for a
 * milestone whose task is still pending joins that task: task ids are appended, client ids
 * collected and forceCount only ever switched on. Both static queries return the largest
 * modifiedAt among the matching tasks, or 0 when none match. With no row limit the database
 * computes the maximum; with a limit the rows are fetched and folded in Java.
 */
package s.refresh;

import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.tasks.model.ShowingMilestone;
import com.vp.vpserver.server.tasks.model.ShowingProject;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.hibernate.NullPrecedence;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.sql.JoinType;
import org.orm.PersistentException;

import app.report.MilestoneCriteriaFactory;
import core.log.Log2;

public class MilestoneHashScheduler extends RefreshScheduler<MilestoneHashTask> {

    public MilestoneHashScheduler(ScheduledThreadPoolExecutor executor) {
        super(executor);
    }

    /**
     * Null taskIds or clientId add nothing, so such a call only joins the pending task and,
     * through getOrScheduleTask, may push its start back.
     */
    public void scheduleMilestoneHash(int milestoneId, int[] taskIds, String clientId, boolean forceCount) {
        MilestoneHashTask task = (MilestoneHashTask) super.getOrScheduleTask(milestoneId);
        if (taskIds != null) {
            task.addTaskIds(taskIds);
        }
        if (clientId != null) {
            task.addClientId(clientId);
        }
        if (forceCount) {
            task.setForceCount(forceCount);
        }
    }

    protected MilestoneHashTask createHashTask(int id, int organizationId) {
        return new MilestoneHashTask(this, id, organizationId);
    }

    @Override
    protected RefreshTask createTask(int id, int organizationId) {
        return createHashTask(id, organizationId);
    }

    public static long projectLastModified(final int twProjectId, final ShowingProject showingProject) {
        try {
            // The last argument is true exactly when the view has a row limit, the same condition
            // that picks the branch below.
            TmTaskCriteria crit = new MilestoneCriteriaFactory(twProjectId, null).createTaskCriteria(0, showingProject.getShowRows(), showingProject, showingProject.getShowRows() != null);
            if (showingProject.getShowRows() == null) {
                // With no row limit, max(modifiedAt) is computed by the query; no matching task
                // yields null, which is returned as 0.
                crit.setProjection(Projections.max("modifiedAt"));
                Number ret = (Number) crit.uniqueResult();
                return ret != null ? ret.longValue() : 0;
            } else {
                crit.setProjection(Projections.property("modifiedAt"));
                // Each fetched modifiedAt is folded into a maximum that starts at 0, so values 5,
                // 9, 3 give 9 and an empty list gives 0.
                long modified = 0L;
                List<Number> modifieds = crit.list();
                for (Number m : modifieds) {
                    modified = Math.max(modified, m.longValue());
                }
                return modified;
            }
        } catch (PersistentException e) {
            // A query failure is logged and reported as 0, so the caller stores a hash of 0
            // instead of failing.
            Log2.warn(e);
            return 0L;
        }
    }

    /**
     * Unlike projectLastModified, query failures propagate to the caller; a non-null excludeTaskId
     * leaves that task out of the maximum.
     */
    public static long milestoneLastModified(final ShowingMilestone showingMilestone, final Integer excludeTaskId) throws Exception {
        TmTaskCriteria crit = new TmTaskCriteria();
        if (excludeTaskId != null) {
            crit.taskId.ne(excludeTaskId);
        }
        crit.createMilestoneCriteria().milestoneId.eq(showingMilestone.getMilestoneId());

        // Tasks with status 4 are left out unless isShowClosed is true.
        if (!showingMilestone.isShowClosed()) {
            crit.status.ne((short) 4);
        }

        if (showingMilestone.getShowRows() != null) {
            // With a row limit the ordering decides which rows fall inside it: 0 orders by list
            // index, 1 by assignee name, 2 by stage due date, 3 by stage subject, and any other
            // value adds no ordering.
            switch (showingMilestone.getSortBy()) {
                case 0:
                    crit.milestoneListIndex.order(true);
                    break;
                case 1:
                    // The left outer join keeps tasks without an assignee, while the plain
                    // createAlias on activeStage in cases 2 and 3 is an inner join that drops
                    // tasks without one.
                    crit.createAlias("assignee", "assignee", JoinType.LEFT_OUTER_JOIN);
                    crit.addOrder(Order.asc("assignee.name").nulls(NullPrecedence.LAST));
                    break;
                case 2:
                    crit.createAlias("activeStage", "stage");
                    crit.addOrder(Order.asc("stage.dueDate").nulls(NullPrecedence.LAST));
                    break;
                case 3:
                    crit.createAlias("activeStage", "stage");
                    crit.addOrder(Order.asc("stage.subject"));
                    break;
                default:
                    break;
            }
        }
        if (showingMilestone.getFilterTag() != null) {
            crit.createTagsCriteria().tagId.eq(showingMilestone.getFilterTag());
        }
        if (showingMilestone.getShowRows() == null) {
            crit.setProjection(Projections.max("modifiedAt"));
            Number ret = (Number) crit.uniqueResult();
            return ret != null ? ret.longValue() : 0L;
        } else {
            // Added after any sortBy ordering, these act only as tie-breakers below it.
            crit.milestoneListIndex.order(true);
            crit.modifiedAt.order(true);

            crit.setFirstResult(0);
            // Only the first getShowRows() rows count: with a limit of 2 and modifiedAt values 7,
            // 3, 9 in sort order, the result is 7.
            crit.setMaxResults(showingMilestone.getShowRows());
            crit.setProjection(Projections.property("modifiedAt"));
            long modified = 0L;
            List<Number> modifieds = crit.list();
            for (Number m : modifieds) {
                modified = Math.max(modified, m.longValue());
            }
            return modified;
        }
    }
}
