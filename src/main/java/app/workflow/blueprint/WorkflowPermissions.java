/*
 * Enforces per-workflow access: a require method passes if the operator has blueprint management
 * rights, or if their own permission row or any of their groups' rows satisfies a PermissionCheck;
 * otherwise it throws ForbiddenException with the check's message. View access can also come from
 * being assignee of a task in the workflow when viewByAssignee allows it. The load methods build
 * TaskInfo and ProcessInfo from Camunda tasks and the process variables _initiator and
 * _workflowId, which requireOpenTaskPermission uses to let assignees and initiators through.
 */
package app.workflow.blueprint;

import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserGroupDetachedCriteria;
import com.vp.vpserver.server.model.WorkflowPermission;
import com.vp.vpserver.server.model.WorkflowPermissionCriteria;
import com.vp.vpserver.server.model.WorkflowUserPermission;
import com.vp.vpserver.server.model.WorkflowUserPermissionCriteria;
import com.vp.vpserver.server.workflow.graphql.ProcessInfo;
import com.vp.vpserver.server.workflow.graphql.ProcessInstanceResolver;
import com.vp.vpserver.server.workflow.graphql.TaskInfo;
import com.vp.vpserver.server.workflow.graphql.type.KeyValuePair;

import javax.ws.rs.ForbiddenException;

import org.camunda.bpm.engine.runtime.ProcessInstance;
import org.camunda.bpm.engine.task.Task;
import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.project.InstanceConfig;

public class WorkflowPermissions {
    public static void requireViewPermission(int workflowId, int operatorId) throws PersistentException {
        try {
            requirePermission(workflowId, operatorId, new ViewPermissionRule());
        } catch (ForbiddenException error) {
            // With no WorkflowPermission row for the workflow, assignee viewing is allowed.
            boolean viewByAssignee = true;
            WorkflowPermissionCriteria criteria = new WorkflowPermissionCriteria();
            criteria.workflowId.eq(workflowId);
            WorkflowPermission permission = criteria.uniqueWorkflowPermission();
            if (permission != null) {
                viewByAssignee = permission.getViewByAssignee();
            }
            // Counts tasks in the current organization's tenant assigned to the operator whose
            // _workflowId variable equals this workflow; one such task grants view.
            if (viewByAssignee && ProcessEngineHelper.getProcessEngine().getTaskService()
                    .createTaskQuery()
                    .tenantIdIn(String.valueOf(InstanceConfig.getCurrentOrganizationId()))
                    .taskAssignee(String.valueOf(operatorId))
                    .processVariableValueEquals("_workflowId", workflowId)
                    .count() > 0) {
                return;
            }
            // Rethrowing the original exception keeps the view-denial message.
            throw error;
        }
    }

    public static void requireUpdatePermission(int workflowId, int operatorId) throws PersistentException {
        // Update, delete, change-assignee, complete and send-back all use OwnerPermissionCheck and
        // differ only in the message.
        requirePermission(workflowId, operatorId,
                new OwnerPermissionCheck("You have no permission to update permission."));
    }

    public static void requireEditPermission(int workflowId, int operatorId) throws PersistentException {
        requirePermission(workflowId, operatorId, new EditPermissionRule());
    }

    public static void requireInitiatePermission(int workflowId, int operatorId) throws PersistentException {
        requirePermission(workflowId, operatorId, new InitiatePermissionRule());
    }

    public static void requireDeletePermission(int workflowId, int operatorId) throws PersistentException {
        requirePermission(workflowId, operatorId,
                new OwnerPermissionCheck("You have no permission to delete this process."));
    }

    public static void requireChangeAssigneePermission(int workflowId, int operatorId) throws PersistentException {
        requirePermission(workflowId, operatorId,
                new OwnerPermissionCheck("You have no permission to change assignee of this task."));
    }

    public static void requireCompleteTaskPermission(int workflowId, int operatorId) throws PersistentException {
        requirePermission(workflowId, operatorId,
                new OwnerPermissionCheck("You have no permission to change complete this task."));
    }

    public static void requireSendBackPermission(int workflowId, int operatorId) throws PersistentException {
        requirePermission(workflowId, operatorId,
                new OwnerPermissionCheck("You have no permission to change send back this task."));
    }

    /**
     * The operator id is the engine's current authentication user id parsed as an int, so a
     * non-numeric id throws NumberFormatException. An unknown task passes unchecked; the task's
     * assignee and the instance initiator pass; anyone else needs the owner check on the task's
     * workflow.
     */
    public static void requireOpenTaskPermission(String taskId) throws PersistentException {
        int operatorId = Integer.parseInt(ProcessEngineHelper.getProcessEngine().getIdentityService().getCurrentAuthentication().getUserId());
        TaskInfo taskInfo = loadTaskInfo(taskId);
        if (taskInfo == null) {
            return;
        }
        if (taskInfo.getAssignee() == null || taskInfo.getAssignee() != operatorId) {
            if (taskInfo.getProcessInfo().getInitiator() != operatorId) {
                requirePermission(taskInfo.getProcessInfo().getWorkflowId(),
                        operatorId,
                        new OwnerPermissionCheck("You have no permission to open this task."));
            }
        }
    }

    /**
     * Checks in order: manage rights, the operator's own row, then rows of every group the
     * operator belongs to, whose ids come from a subquery. Example: a user with no own row but in
     * a group whose row has edit passes EditPermissionRule.
     */
    static void requirePermission(int workflowId, int operatorId, PermissionCheck query) throws PersistentException {
        if (hasBlueprintManagePermission(operatorId)) {
            return;
        }
        WorkflowUserPermissionCriteria userPerCriteria = new WorkflowUserPermissionCriteria();
        userPerCriteria.workflowId.eq(workflowId);
        userPerCriteria.userInfoId.eq(operatorId);
        // Expects at most one row per workflow and user.
        WorkflowUserPermission userPer = userPerCriteria.uniqueWorkflowUserPermission();
        if (userPer != null && query.isOwner(userPer)) {
            return;
        }
        VPUserGroupDetachedCriteria userGrpCriteria = new VPUserGroupDetachedCriteria();
        userGrpCriteria.createUsersCriteria().createInfoCriteria().userInfoId.eq(operatorId);
        userGrpCriteria.setProjection(Projections.property("userGroupId"));
        WorkflowUserPermissionCriteria grpPerCriteria = new WorkflowUserPermissionCriteria();
        grpPerCriteria.workflowId.eq(workflowId);
        grpPerCriteria.userGroupId.in(userGrpCriteria);
        WorkflowUserPermission[] perArr = grpPerCriteria.listWorkflowUserPermission();
        for (WorkflowUserPermission per : perArr) {
            if (query.isOwner(per)) {
                return;
            }
        }
        throw new ForbiddenException(query.getUserId());
    }

    public static boolean hasBlueprintManagePermission(int operatorId) throws PersistentException {
        VPUserCriteria userPerCri = new VPUserCriteria();
        userPerCri.createInfoCriteria().userInfoId.eq(operatorId);
        userPerCri.setProjection(Projections.property("ManageProcessBlueprint"));
        // The unboxing cast assumes the user exists and the flag is non-null; a null result
        // throws.
        if ((Boolean) userPerCri.uniqueResult()) {
            return true;
        }

        // Counts groups of the user with ManageProcessBlueprint set; any nonzero count grants
        // rights.
        VPUserGroupCriteria grpPerCri = new VPUserGroupCriteria();
        grpPerCri.createUsersCriteria().createInfoCriteria().userInfoId.eq(operatorId);
        grpPerCri.ManageProcessBlueprint.eq(true);
        grpPerCri.setProjection(Projections.rowCount());
        if (((Number)grpPerCri.uniqueResult()).intValue() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Finds the instance within the current tenants and copies its _initiator and _workflowId
     * variables, parsed as ints, into a ProcessInfo; returns null when no instance matches.
     */
    public static ProcessInfo loadProcessInfo(String instanceId) {
        ProcessInstance instance = ProcessEngineHelper.getProcessEngine().getRuntimeService().createProcessInstanceQuery()
                .tenantIdIn(ProcessEngineHelper.getCurrentTenantIds()).processInstanceId(instanceId)
                .singleResult();
        if (instance != null) {
            ProcessInfo processInfo = new ProcessInfo();
            processInfo.setInstance(instance);
            ProcessInstanceResolver proResolver = new ProcessInstanceResolver();
            for (KeyValuePair v : proResolver.variables(instance)) {
                if ("_initiator".equals(v.getKey())) {
                    processInfo.setInitiator(Integer.parseInt(v.getValue()));
                } else if ("_workflowId".equals(v.getKey())) {
                    processInfo.setWorkflowId(Integer.parseInt(v.getValue()));
                }
            }
            return processInfo;
        }
        return null;
    }

    public static TaskInfo loadTaskInfo(String taskId) {
        Task task = ProcessEngineHelper.getProcessEngine().getTaskService().createTaskQuery()
                .tenantIdIn(ProcessEngineHelper.getCurrentTenantIds())
                .taskId(taskId).singleResult();
        if (task != null) {
            TaskInfo taskInfo = new TaskInfo();
            // The assignee string is parsed as an int, so a non-numeric assignee throws; a null
            // assignee stays null.
            taskInfo.setAssignee(task.getAssignee() == null ? null : Integer.parseInt(task.getAssignee()));
            taskInfo.setTask(task);
            // Process info is null when the task's instance is not found in the current tenants.
            taskInfo.setProcessInfo(loadProcessInfo(task.getProcessInstanceId()));
            return taskInfo;
        } else {
            return null;
        }
    }
}
