/*
 * Builds one user's task report over a set of milestones, either as a list of task DTOs tagged by
 * category or as per-milestone counts. Both builders first merge the given milestone ids with the
 * milestones found for the given projects. collectReportLists then replays the audit log in task
 * and time order and sorts (task, stage) items into new-assigned, processed, completed and closed
 * lists. buildOutstandingCriteria selects the pending tasks. Each result is wrapped in a
 * RequestResult together with the client hash.
 */
package app.report;

import com.vp.vpserver.client.model.task.ClientRefreshHash;
import com.vp.vpserver.client.model.task.Constants;
import com.vp.vpserver.client.model.task.ReportEntryDTO;
import com.vp.vpserver.client.model.task.ReportInfoDTO;
import com.vp.vpserver.client.model.task.ReportTaskDTO;
import com.vp.vpserver.client.model.task.result.RequestResult;
import com.vp.vpserver.server.model.TmMilestoneCriteria;
import com.vp.vpserver.server.model.TmStoryCriteria;
import com.vp.vpserver.server.model.TmTask;
import com.vp.vpserver.server.model.TmTaskCriteria;
import com.vp.vpserver.server.model.TmTaskDAO;
import com.vp.vpserver.server.model.TmTaskDetachedCriteria;
import com.vp.vpserver.server.model.TmTaskStageCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUserInfoDetachedCriteria;
import com.vp.vpserver.server.tasks.model.ServerRefreshHash;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.orm.PersistentException;
import org.orm.PersistentSession;
import org.orm.criteria.LongExpression;

public class ReportBuilder {

    /**
     * Passed into every RequestResult this builder returns, and used to look up the server hash.
     */
    private ClientRefreshHash clientHash;

    private ServerRefreshHash serverHash;

    public ReportBuilder(ClientRefreshHash clientHash) {
        this(clientHash, null);
    }

    public ReportBuilder(ClientRefreshHash clientHash, ServerRefreshHash serverHash) {
        this.clientHash = clientHash;
        this.serverHash = serverHash;
    }

    /**
     * Returns null when there is no client hash; otherwise the lookup runs only on the first call
     * and its result is cached in the field.
     */
    private ServerRefreshHash getServerHash() {
        if (clientHash == null) {
            return null;
        }
        if (this.serverHash == null) {
            this.serverHash = RefreshHashService.getInstance().getServerHash(clientHash.getClientId());
        }
        return this.serverHash;
    }

    // Given milestone ids plus the milestones found for each given project, without duplicates.
    private List<Integer> collectMilestoneIds(int[] projectIds, int[] milestoneIds) throws PersistentException {
        List<Integer> allTaskPools = new ArrayList<>();
        // Given ids go in first and keep their order; the duplicate check below applies only to
        // ids added from projects.
        for (int pool : milestoneIds) {
            allTaskPools.add(pool);
        }

        for (int projectId : projectIds) {
            TmMilestoneCriteria criteria = MilestoneCriteriaFactory.createCriteria(projectId, true);
            criteria.setProjection(Projections.property("milestoneId"));
            List<Number> milestones = criteria.list();
            for (Number milestone : milestones) {
                int poolId = milestone.intValue();
                // contains on a List scans it, so each added project milestone costs a pass over
                // the ids collected so far.
                if (!allTaskPools.contains(poolId)) {
                    allTaskPools.add(poolId);
                }
            }
        }
        return allTaskPools;

    }

    /**
     * Leaves the subject unset when the item has no stage id; otherwise it reads the subject of
     * that stage in one query.
     */
    private void applySubject(ReportTaskDTO dto, Integer stageId) throws PersistentException {
        if (stageId != null) {
            TmTaskStageCriteria stageCriteria = new TmTaskStageCriteria();
            stageCriteria.stageId.eq(stageId);
            stageCriteria.setProjection(Projections.property("subject"));
            dto.setSubject((String) stageCriteria.uniqueResult());
        }
    }

    /**
     * Output order is new-assigned (type 0), processed (1), completed (2), closed (3), then
     * pending (4); a task that appears in several categories yields one DTO per category.
     */
    public RequestResult<ReportTaskDTO[]> buildTaskReport(Long fromLogTime, Long toLogTime, int[] projectIds, int[] milestoneIds, int userId, boolean isNewAssigned, boolean isProcessed, boolean isCompleted, boolean isClosed, boolean isPending) throws PersistentException {
        List<Integer> allTaskPools = collectMilestoneIds(projectIds, milestoneIds);
        Object[] taskPools = allTaskPools.toArray();
        ReportTaskDTO rpt;
        List<ReportTaskDTO> result = new ArrayList<ReportTaskDTO>();
        // The log replay runs only when one of the four log-based categories is requested, so a
        // pending-only report skips it.
        if (isNewAssigned || isProcessed || isCompleted || isClosed) {
            ReportCategories rptCats = collectReportLists(
                    fromLogTime, toLogTime, taskPools, userId);
            if (isNewAssigned && rptCats.newAssigned != null) {
                for (ReportItem item : rptCats.newAssigned) {
                    // Each item loads its task and, through applySubject, its stage subject with
                    // separate queries.
                    TmTask task = TmTaskDAO.loadByTaskId(item.taskId);
                    rpt = new ReportTaskDTO();
                    AuditLogService.copyToDTO(task, rpt);
                    applySubject(rpt, item.stageId);
                    rpt.setReportType((short) 0);
                    rpt.setProjectId(task.getMilestone().getTwProjectId());
                    result.add(rpt);
                }
            }
            if (isProcessed && rptCats.processed != null) {
                for (ReportItem item : rptCats.processed) {
                    TmTask task = TmTaskDAO.loadByTaskId(item.taskId);
                    rpt = new ReportTaskDTO();
                    AuditLogService.copyToDTO(task, rpt);
                    applySubject(rpt, item.stageId);
                    rpt.setReportType((short) 1);
                    rpt.setProjectId(task.getMilestone().getTwProjectId());
                    result.add(rpt);
                }
            }
            if (isCompleted && rptCats.completed != null) {
                for (ReportItem item : rptCats.completed) {
                    TmTask task = TmTaskDAO.loadByTaskId(item.taskId);
                    rpt = new ReportTaskDTO();
                    AuditLogService.copyToDTO(task, rpt);
                    applySubject(rpt, item.stageId);
                    rpt.setReportType((short) 2);
                    rpt.setProjectId(task.getMilestone().getTwProjectId());
                    result.add(rpt);
                }
            }
            if (isClosed && rptCats.closed != null) {
                for (ReportItem item : rptCats.closed) {
                    TmTask task = TmTaskDAO.loadByTaskId(item.taskId);
                    rpt = new ReportTaskDTO();
                    AuditLogService.copyToDTO(task, rpt);
                    applySubject(rpt, item.stageId);
                    rpt.setReportType((short) 3);
                    rpt.setProjectId(task.getMilestone().getTwProjectId());
                    result.add(rpt);
                }
            }
        }
        // Pending tasks come from the current task state rather than the log, so the time range
        // does not apply to them and no subject is set.
        if (isPending) {
            // The detached criteria is bound to the current session so it can return TmTask
            // entities directly.
            TmTaskCriteria criteria = new TmTaskCriteria(buildOutstandingCriteria(
                    taskPools, userId).createExecutableCriteria(VPServerDesignPersistentManager.instance().getSession()));
            TmTask[] tasks = criteria.listTmTask();
            for (TmTask task : tasks) {
                rpt = new ReportTaskDTO();
                AuditLogService.copyToDTO(task, rpt);
                rpt.setReportType((short) 4);
                rpt.setProjectId(task.getMilestone().getTwProjectId());
                result.add(rpt);
            }
        }
        RequestResult<ReportTaskDTO[]> rs = new RequestResult<ReportTaskDTO[]>(
                clientHash, result.toArray(new ReportTaskDTO[result.size()]));
        return rs;
    }

    /**
     * Produces one entry per collected milestone, holding its name, project and counts per
     * category; the flags choose which counters are filled.
     */
    public RequestResult<ReportInfoDTO> buildInfoReport(Long fromLogTime, Long toLogTime, int[] projectIds, int[] milestoneIds, int userId, boolean isNewAssigned, boolean isProcessed, boolean isCompleted, boolean isClosed, boolean isPending) throws PersistentException {
        ReportInfoDTO info = new ReportInfoDTO();
        List<Integer> allTaskPools = collectMilestoneIds(projectIds, milestoneIds);
        // Unboxed into an int array for the milestone id in restriction below.
        int[] taskPools = new int[allTaskPools.size()];
        for (int i = 0; i < taskPools.length; i++) {
            taskPools[i] = allTaskPools.get(i).intValue();
        }
        // entries keeps the collected milestone order for the response, and entriesMap gives the
        // same objects by milestone id for counting.
        ReportEntryDTO[] entries = new ReportEntryDTO[taskPools.length];
        Map<Integer, ReportEntryDTO> entriesMap = new HashMap<>();
        Map<Integer, String> taskPoolNameMap = new HashMap<>(taskPools.length);
        Map<Integer, Integer> taskPoolProjectMap = new HashMap<>(taskPools.length);
        // get milestone and project info
        TmMilestoneCriteria criteria = new TmMilestoneCriteria();
        criteria.milestoneId.in(taskPools);

        criteria.setProjection(Projections.projectionList()
                .add(Projections.property("milestoneId"))
                .add(Projections.property("name"))
                .add(Projections.property("twProjectId")));
        // Each row is an Object array in projection order: milestone id, name, project id.
        List<Object> infos = criteria.list();
        for (Object obj : infos) {
            Object[] o = (Object[]) obj;
            int milestoneId = ((Number) o[0]).intValue();
            String name = (String) o[1];
            int projectId = ((Number) o[2]).intValue();
            taskPoolNameMap.put(milestoneId, name);
            taskPoolProjectMap.put(milestoneId, projectId);
        }


        // A boxed copy of the ids, because Restrictions.in in the helper methods takes an Object
        // array.
        Object[] taskPools2 = new Object[taskPools.length];
        for (int i = 0; i < taskPools2.length; i++) {
            taskPools2[i] = Integer.valueOf(taskPools[i]);
            entries[i] = new ReportEntryDTO();
            entries[i].setTaskPoolId(taskPools[i]);
            // A milestone missing from the query result gets a null name from the map.
            entries[i].setTaskPoolName(taskPoolNameMap.get(taskPools[i]));
            entries[i].setProjectId(taskPoolProjectMap.get(taskPools[i]));
            entriesMap.put(taskPools[i], entries[i]);
        }

        PersistentSession session = com.vp.vpserver.server.model.VPServerDesignPersistentManager
                .instance().getSession();

        if (isNewAssigned || isProcessed || isCompleted || isClosed) {
            ReportCategories rptCats = collectReportLists(
                    fromLogTime, toLogTime, taskPools2, userId);
            if (isNewAssigned && rptCats.newAssigned != null) {
                // get counts
                for (ReportItem item : rptCats.newAssigned) {
                    // Each log item carries the milestone id of its own row, and those rows were
                    // restricted to these milestones, so the lookup finds an entry; each item adds
                    // one to the counter.
                    ReportEntryDTO rpt = entriesMap.get(item.milestoneId);
                    rpt.setNewAssigned(rpt.getNewAssigned() + 1);
                }
            }
            if (isProcessed && rptCats.processed != null) {
                // get counts
                for (ReportItem item : rptCats.processed) {
                    ReportEntryDTO rpt = entriesMap.get(item.milestoneId);
                    rpt.setProcessed(rpt.getProcessed() + 1);
                }
            }
            if (isCompleted && rptCats.completed != null) {
                // get counts
                for (ReportItem item : rptCats.completed) {
                    ReportEntryDTO rpt = entriesMap.get(item.milestoneId);
                    rpt.setCompleted(rpt.getCompleted() + 1);
                }
            }
            if (isClosed && rptCats.closed != null) {
                // get counts
                for (ReportItem item : rptCats.closed) {
                    ReportEntryDTO rpt = entriesMap.get(item.milestoneId);
                    rpt.setClosed(rpt.getClosed() + 1);
                }
            }
        }
        if (isPending) {
            // get summary counts
            TmTaskDetachedCriteria dcrit = buildOutstandingCriteria(
                    taskPools2, userId);
            // The projection turns the outstanding-task query into rows of [milestoneId, count];
            // for example, three pending tasks in milestone 5 give the row [5, 3].
            dcrit.setProjection(new GroupCountProjection("milestone.milestoneId"));
            List<?> list = dcrit.createExecutableCriteria(session).list();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                Object[] obj = (Object[]) list.get(i);
                ReportEntryDTO rpt = entriesMap.get(((Number) obj[0]).intValue());
                // The count replaces the outstanding value, and milestones with no pending tasks
                // return no row, so their entry keeps its initial value.
                rpt.setOutstanding(((Number) obj[1]).intValue());
            }
        }
        info.setEntries(entries);
        return new RequestResult<ReportInfoDTO>(clientHash, info);
    }

    /**
     * Reads the log entries of all tasks in the given milestones within the time range, then keeps
     * per-task state that is reset whenever the task id changes. Each row may add, move or remove
     * (task, stage) items in the returned lists. The result depends on the order the rows are
     * visited.
     */
    static ReportCategories collectReportLists(Long fromLogTime,
                                               Long toLogTime, Object[] taskPoolIds, int userId)
            throws PersistentException {
        ReportCategories rptCats = new ReportCategories();
        TmStoryCriteria storyCriteria = new TmStoryCriteria();
        storyCriteria.createAlias("task", "task");
        storyCriteria.createAlias("task.milestone", "milestone");
        storyCriteria.add(Restrictions.in("milestone.milestoneId", taskPoolIds));
        // Only these log types are read; rows of any other type never reach the switch below.
        storyCriteria
                .type
                .in(new short[]{13, 7, 4, 0, 23, 1000});
        // Ordering by task and then by log time keeps each task's rows together and in time order,
        // which the task-change handling below depends on.
        storyCriteria.taskId.order(true);
        storyCriteria.logAt.order(true);
        // Either bound may be null, so the range can be open on one side or absent.
        applyLogTimeRange(storyCriteria.logAt, fromLogTime, toLogTime);
        storyCriteria.setProjection(Projections.projectionList()
                .add(Projections.property("logBy"))
                .add(Projections.property("type"))
                .add(Projections.property("content"))
                .add(Projections.property("userInfoId"))

                .add(Projections.property("task.taskId"))
                .add(Projections.property("milestone.milestoneId"))
                .add(Projections.property("stageId"))
                .add(Projections.property("logAt")));
        List<Object> list = storyCriteria.list();
        int size = list.size();
        // The last values describe the previous row; starting lastTaskId at -1 makes the first row
        // count as a task change.
        int lastTaskId = -1;
        int lastMilestoneId = -1;
        Integer lastStageId = null;
        int lastLogBy = -1;
        short lastType = -1;
        String lastContent = null;
        boolean reassigned = false;
        Integer firstAssignee = null;
        Integer lastReassignBy = null;
        Integer activeStageId = null;
        // The status strings for codes 3 and 4 are compared with the content of type 7 rows.
        final String completedStr = Constants.util
                .toTaskStatusString((short) 3);
        final String closedStr = Constants.util
                .toTaskStatusString((short) 4);
        for (int i = 0; i < size; i++) {
            Object rs[] = (Object[]) list.get(i);
            int logBy = ((Number) rs[0]).intValue();
            short type = ((Number) rs[1]).shortValue();
            String content = (String) rs[2];
            Integer userInfoId = (Integer) rs[3];
            int taskId = ((Number) rs[4]).intValue();
            int milestoneId = ((Number) rs[5]).intValue();
            Integer stageId = (Integer) rs[6];
            long logAt = ((Number) rs[7]).longValue();
            // next task: settle the previous one and load the earlier history of this one
            if (lastTaskId != taskId) {
                // Settles the previous task: when it is still marked reassigned and its last
                // reassigner is the user, a completed item moves to processed and the task is
                // counted as newly assigned. On the first row, reassigned is false, so nothing is
                // settled.
                if (reassigned && lastReassignBy != null
                        && lastReassignBy.intValue() == userId) {
                    if (rptCats.removeCompleted(lastTaskId, lastStageId)) {
                        rptCats.addProcessed(new ReportItem(lastTaskId,
                                lastMilestoneId, lastStageId));
                    }
                    rptCats.addNewAssigned(new ReportItem(lastTaskId,
                            lastMilestoneId, lastStageId));
                }
                reassigned = false;
                firstAssignee = null;
                lastReassignBy = null;
                // Resetting lastLogBy to -1 makes the "different author" test below true for the
                // first row of each task, as long as the user id is not -1.
                lastLogBy = -1;
                // Loads earlier type 13 and 1000 rows of this task, oldest first, from before its
                // first row in range, so state built up before the range start is known.
                TmStoryCriteria stCrit = new TmStoryCriteria();
                stCrit.createTaskCriteria().taskId.eq(taskId);
                stCrit.type.in(new short[]{13, 1000});
                stCrit.logAt.order(true);
                stCrit.logAt.lt(logAt);
                stCrit.setProjection(Projections.projectionList()
                        .add(Projections.property("type"))
                        .add(Projections.property("userInfoId"))
                        .add(Projections.property("stageId")));
                List<Object> stList = stCrit.list();
                int stSize = stList.size();
                for (int j = 0; j < stSize; j++) {
                    Object stStory[] = (Object[]) stList.get(j);
                    short sty = ((Number) stStory[0]).shortValue();
                    Integer staff = (Integer) stStory[1];
                    Integer sid = (Integer) stStory[2];
                    // After the loop, lastReassignBy holds the user of the latest earlier type
                    // 1000 row and activeStageId holds the stage of the latest earlier row.
                    if (sty == 1000) {
                        lastReassignBy = staff;
                    }
                    activeStageId = sid;
                }
            }
            switch (type) {
                case 0:
                    // By && precedence this reads: logged by the user and (previous row neither
                    // type 7 nor 0, or by another author, or a type 7 close). For example, the
                    // user logging two type 0 rows in a row counts only the first.
                    if (logBy == userId
                            && (lastType != 7 && lastType != 0
                            || lastLogBy != logBy || lastType == 7
                            && closedStr.equals(lastContent))) {
                        // The item moves to processed, leaving completed and closed for that task
                        // and stage.
                        rptCats.removeCompleted(taskId, stageId);
                        rptCats.removeClosed(taskId, stageId);
                        rptCats.addProcessed(new ReportItem(taskId, milestoneId, stageId));
                    }
                    // A pending reassignment is settled at this row when its first assignee is the
                    // user, and then it is cleared so the task-change settlement does not repeat
                    // it.
                    if (reassigned) {
                        if (firstAssignee != null && firstAssignee.intValue() == userId) {
                            if (rptCats.removeCompleted(taskId, stageId)) {
                                rptCats.addProcessed(new ReportItem(taskId, milestoneId, stageId));
                            }
                            rptCats.addNewAssigned(new ReportItem(taskId, milestoneId, stageId));
                        }
                        reassigned = false;
                    }
                    break;
                // Type 1000 records the reassigner and stage and then continues into the type 4
                // handling.
                case 1000:
                    reassigned = true;
                    lastReassignBy = userInfoId;
                    activeStageId = stageId;
                    // falls through
                case 4:
                    // check if it was on previous assigned stage
                    if (valuesEqual(stageId, activeStageId)) {
                        if (firstAssignee == null) {
                            firstAssignee = userInfoId;
                        }
                        lastReassignBy = userInfoId;
                    }
                    break;
                // Type 7 moves the user's item from processed to completed or closed according to
                // the content string; any other content is handled in the else branch.
                case 7:
                    if (completedStr.equals(content)) {
                        if (logBy == userId) {
                            rptCats.removeProcessed(taskId, stageId);
                            rptCats.addCompleted(new ReportItem(taskId, milestoneId, stageId));
                        }
                    } else if (closedStr.equals(content)) {
                        if (logBy == userId) {
                            rptCats.removeProcessed(taskId, stageId);
                            rptCats.addClosed(new ReportItem(taskId, milestoneId, stageId));
                        }
                    } else {
                        boolean b = false;
                        if (logBy == userId
                                && (lastType != 7 && lastType != 0
                                || lastLogBy != logBy || lastType == 7
                                && closedStr.equals(lastContent))) {
                            b = true;
                        }
                        // Both removals run even when b is already true, so the item is cleared
                        // from completed and closed before it goes to processed.
                        if (rptCats.removeCompleted(taskId, stageId)) {
                            b = true;
                        }
                        if (rptCats.removeClosed(taskId, stageId)) {
                            b = true;
                        }
                        if (b) {
                            rptCats.addProcessed(new ReportItem(taskId, milestoneId, stageId));
                        }
                    }
                    break;
                case 13:
                    // Type 13 marks the task reassigned and records its stage, but leaves
                    // lastReassignBy unchanged.
                    reassigned = true;
                    activeStageId = stageId;
                    break;
                case 23:
                    // Adds to processed without removing anything, so the same task and stage can
                    // be listed more than once.
                    if (logBy == userId) {
                        rptCats.addProcessed(new ReportItem(taskId, milestoneId, stageId));
                    }
                    break;
                default:
                    break;
            }
            // These assignments run after every row, so the next row's comparisons and the next
            // task-change settlement see this row.
            lastTaskId = taskId;
            lastMilestoneId = milestoneId;
            lastStageId = stageId;
            lastLogBy = logBy;
            lastType = type;
            lastContent = content;
        }
        // Settles the final task, which no later task change reaches, using activeStageId as the
        // stage. With no rows, reassigned stays false and nothing is added.
        if (reassigned && lastReassignBy != null
                && lastReassignBy.intValue() == userId) {
            if (rptCats.removeCompleted(lastTaskId, activeStageId)) {
                rptCats.addProcessed(new ReportItem(lastTaskId,
                        lastMilestoneId, activeStageId));
            }
            rptCats.addNewAssigned(new ReportItem(lastTaskId, lastMilestoneId,
                    activeStageId));
        }
        return rptCats;
    }

    /**
     * Null-safe equality for stage ids: two nulls are equal, and null never equals a value.
     */
    static boolean valuesEqual(Object a, Object b) {
        if (a == null) {
            return b == null;
        }
        if (b == null) {
            return false;
        }
        return a.equals(b);
    }

    /**
     * Selects tasks in the given milestones that either have status 1 with their active stage
     * assigned to the user, or have status 3 with verifyBy equal to the user. It returns a
     * detached criteria so the task report can list entities while the info report adds a grouped
     * count projection.
     */
    static TmTaskDetachedCriteria buildOutstandingCriteria(
            Object[] taskPools, int userId) {
        TmTaskDetachedCriteria tCrit = new TmTaskDetachedCriteria();
        tCrit.createAlias("milestone", "milestone");
        tCrit.add(Restrictions.in("milestone.milestoneId", taskPools));
        // createAlias uses an inner join by default, so tasks without an active stage are left out
        // under both conditions.
        tCrit.createAlias("activeStage", "stage");
        // The subquery maps the user info id to the Id that stage.assignTo refers to.
        VPUserInfoDetachedCriteria uCrit = new VPUserInfoDetachedCriteria();
        uCrit.userInfoId.eq(userId);
        uCrit.setProjection(Projections
                .property("Id"));
        tCrit.add(Restrictions
                .or(Restrictions.and(
                                Restrictions.eq("status", Short.valueOf((short) 1)),
                                Subqueries.propertyEq("stage.assignTo.Id",
                                        uCrit.getDetachedCriteria())),
                        Restrictions.and(
                                Restrictions.eq("status",
                                        Short.valueOf((short) 3)), Restrictions.eq(
                                        "verifyBy",
                                        Integer.valueOf(userId)))));
        return tCrit;
    }

    /**
     * Adds between, ge or le to the log time depending on which bounds are set, and no restriction
     * when both are null; for example, from 100 with no upper bound gives logAt >= 100.
     */
    static void applyLogTimeRange(LongExpression logAt, Long fromLogTime,
                                  Long toLogTime) {
        if (fromLogTime != null && toLogTime != null) {
            logAt.between(fromLogTime, toLogTime);
        } else if (fromLogTime != null) {
            logAt.ge(fromLogTime);
        } else if (toLogTime != null) {
            logAt.le(toLogTime);
        }
    }

}
