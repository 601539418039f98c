/*
 * Lists Camunda tasks for GET /task, building a TaskQuery from optional query parameters. Each
 * parameter that is present adds one filter, only its first value is used, and the matching tasks
 * come back as JSON with form keys loaded.
 */
package com.vp.vpserver.server.workflow.rest;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.camunda.bpm.engine.task.TaskQuery;

import app.workflow.blueprint.ProcessEngineHelper;

@Path("/task")
public class WorkflowTaskResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public List<?> listTask(@Context UriInfo uriinfo) {
        MultivaluedMap<String, String> queryParams = uriinfo.getQueryParameters();

        // initializeFormKeys makes the returned tasks carry their form keys, which are otherwise
        // not filled in.
        TaskQuery taskQuery = ProcessEngineHelper.getProcessEngine().getTaskService().createTaskQuery().initializeFormKeys();

        // Filters combine with AND. For example, ?assignee=a&priority=5 returns only tasks
        // assigned to "a" that have priority 5.
        if (queryParams.containsKey("id")) {
            taskQuery.taskId(queryParams.getFirst("id"));
        }
        if (queryParams.containsKey("name")) {
            taskQuery.taskName(queryParams.getFirst("name"));
        }
        if (queryParams.containsKey("assignee")) {
            taskQuery.taskAssignee(queryParams.getFirst("assignee"));
        }
        if (queryParams.containsKey("parentTaskId")) {
            taskQuery.taskParentTaskId(queryParams.getFirst("parentTaskId"));
        }
        if (queryParams.containsKey("priority")) {
            // The value must parse as an int; text such as "high" makes parseInt throw
            // NumberFormatException.
            taskQuery.taskPriority(Integer.parseInt(queryParams.getFirst("priority")));
        }
        if (queryParams.containsKey("processDefinitionId")) {
            taskQuery.processDefinitionId(queryParams.getFirst("processDefinitionId"));
        }
        if (queryParams.containsKey("processInstanceId")) {
            taskQuery.processInstanceId(queryParams.getFirst("processInstanceId"));
        }
        // Only "true", ignoring case, adds the suspended filter. "suspended=false", or no
        // parameter at all, adds nothing, so both suspended and active tasks are returned.
        if (queryParams.containsKey("suspended") && Boolean.parseBoolean(queryParams.getFirst("suspended"))) {
            taskQuery.suspended();
        }

        // The whole result comes back at once, with no paging.
        return taskQuery.list();
    }

}
