/*
 * Serves workflow GraphQL requests on POST /graphql. AuthorizationFilter skips this path, so the
 * class checks the caller itself through a Bearer JWT in the Authorization header. It reads the
 * userInfoId claim, loads that user's group TwIds, sets the Camunda authentication and runs the
 * query on a schema built once from ten schema files and nine resolvers. ResponseCleanupFilter
 * then clears the authentication after the response.
 */
package com.vp.vpserver.server.workflow.rest;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.Payload;
import com.coxautodev.graphql.tools.SchemaParser;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.workflow.graphql.DeploymentResolver;
import com.vp.vpserver.server.workflow.graphql.GroupResolver;
import com.vp.vpserver.server.workflow.graphql.HistoricProcessInstanceResolver;
import com.vp.vpserver.server.workflow.graphql.ProcessDefinitionResolver;
import com.vp.vpserver.server.workflow.graphql.ProcessInstanceResolver;
import com.vp.vpserver.server.workflow.graphql.TaskResolver;
import com.vp.vpserver.server.workflow.graphql.UserResolver;
import com.vp.vpserver.server.workflow.graphql.WorkflowMutation;
import com.vp.vpserver.server.workflow.graphql.WorkflowQuery;

import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.schema.GraphQLSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.camunda.bpm.engine.IdentityService;
import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.project.InstanceConfig;
import app.project.JwtTokens;
import app.workflow.blueprint.ProcessEngineHelper;

import core.log.Log2;

@Path("/graphql")
public class WorkflowGraphQLResource {

    /**
     * Filled by JAX-RS from the request header; verifyPayload reads it.
     */
    @HeaderParam("Authorization")
    private String authorizationHeader;

    private GraphQL graphQL;
    
    /**
     * A header that JwtTokens cannot turn into a payload yields null, which becomes a 401 thrown
     * as a WebApplicationException.
     */
    private Payload verifyPayload() {
        Payload vpInfo = JwtTokens.parseBearerToken(authorizationHeader);
        
        if (vpInfo == null) {
            throw new WebApplicationException("Unauthorized", 401);
        }
        
        return vpInfo;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> graphql(Map<String, Object> request, @Context HttpServletRequest req) {

        // The body is a map in the usual GraphQL JSON form, with "query", "operationName" and
        // "variables" keys.
        String query = (String) request.get("query");

        IdentityService identityService = ProcessEngineHelper.getProcessEngine().getIdentityService();
        
        Payload payload = verifyPayload();
        
        // A valid token without a userInfoId claim is still rejected with 401, because the user id
        // and group lookup both depend on it.
        Claim userInfoIdClaim = payload.getClaim("userInfoId");
        if (userInfoIdClaim == null) {
            throw new WebApplicationException("Unauthorized", 401);
        }

        List<String> ug = null;

        // Matches the lookup in AuthorizationFilter, but the user id comes from the token claim as
        // an int. On a PersistentException it is only logged, and the group list stays null.
        try {
            VPUserGroupCriteria criteria = new VPUserGroupCriteria();
            // Same group lookup as AuthorizationFilter, giving this user's group TwIds.
            criteria.createUsersCriteria().createInfoCriteria().userInfoId.eq(userInfoIdClaim.asInt());
            criteria.setProjection(Projections.property("TwId"));
            List<String> res = criteria.list();
            ug = new ArrayList<>(res);
        } catch (PersistentException ex) {
            Log2.logException(ex);
        }

        // The claim's int value becomes the user id string, for example 42 becomes "42", and the
        // current organization id is the only tenant.
        identityService.setAuthentication(String.valueOf(userInfoIdClaim.asInt()), ug, Arrays.asList(String.valueOf(InstanceConfig
                .getCurrentOrganizationId())));

        // The operation name and variables are cast directly from the body map. toSpecification
        // gives the standard result map with data and any errors, which the JSON mapper then
        // writes out.
        return this.getGraphQL().execute(ExecutionInput.newExecutionInput().query(query)
                .operationName((String) request.get("operationName")).variables((Map<String, Object>) request.get("variables")).build())
                .toSpecification();
    }

    /**
     * Synchronized so that concurrent first requests build the schema only once for this instance.
     * Later calls return the cached GraphQL object.
     */
    private synchronized GraphQL getGraphQL() {
        if (this.graphQL == null) {
            GraphQLSchema schema = SchemaParser.newParser()
                    .files("workflow/Workflow.graphqls", "workflow/Task.graphqls", "workflow/User.graphqls", "workflow/Group.graphqls",
                            "workflow/Deployment.graphqls", "workflow/ProcessDefinition.graphqls", "workflow/ProcessInstance.graphqls",
                            "workflow/KeyValuePair.graphqls", "workflow/Execution.graphqls", "workflow/HistoricProcessInstance.graphqls")
                    .resolvers(new WorkflowQuery(), new TaskResolver(), new UserResolver(), new GroupResolver(), new DeploymentResolver(),
                            new ProcessDefinitionResolver(), new ProcessInstanceResolver(), new HistoricProcessInstanceResolver(),
                            new WorkflowMutation())
                    .build().makeExecutableSchema();
            this.graphQL = GraphQL.newGraphQL(schema).build();
        }
        return this.graphQL;
    }

}
