/*
 * Checks the caller before any workflow REST resource runs: it fails with 503 when no process
 * engine exists, lets the "graphql" path through to do its own check, and resolves a session from
 * a header or the HTTP session. An invalid session gets 401. Otherwise it looks up the user's
 * group TwIds and sets the Camunda authentication for the request thread. ResponseCleanupFilter
 * clears that authentication after the response, so the two filters form a pair around each
 * request.
 */
package com.vp.vpserver.server.workflow.rest;

import com.vp.vpserver.server.model.VPUserGroupCriteria;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.project.InstanceConfig;
import app.session.SessionUtil;
import app.workflow.blueprint.ProcessEngineHelper;
import app.user.DiagramLookup;
import app.user.LicenseHolder;

import core.log.Log2;

@Provider
@PreMatching
@Priority(1000)
public class AuthorizationFilter implements ContainerRequestFilter {

    @Context
    HttpServletRequest request;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {

        ProcessEngine engine = ProcessEngineHelper.getProcessEngine();

        // Without an engine, neither the identity service nor any resource can work, so the
        // request stops here.
        if (engine == null) {
            requestContext.abortWith(Response.status(503).build());
            return;
        }

        String path = requestContext.getUriInfo().getPath();
        
        // Only the exact relative path "graphql" is skipped; a path such as "graphql/x" still goes
        // through the session check.
        if ("graphql".equals(path)) {
            // graphql has it's own Resource method
            return;
        }

        IdentityService identityService = engine.getIdentityService();

        String sessionID = requestContext.getHeaderString("X-VP-Session-Token");

        // The header takes priority; the servlet session id is used only when the header is
        // absent.
        if (sessionID == null) {
            sessionID = SessionUtil.getSessionId(request.getSession());
        }

        LicenseHolder license = DiagramLookup.getInstance().findSession(sessionID);
        // A session that is unknown and a session that is known but no longer valid get the same
        // 401.
        if (license == null || !DiagramLookup.getInstance().isSessionValid(license)) {
            requestContext.abortWith(Response.status(401).build());
            return;
        }

        List<String> ug = null;

        // If the lookup throws, the exception is only logged, the group list stays null, and
        // authentication is still set below without groups.
        try {
            VPUserGroupCriteria criteria = new VPUserGroupCriteria();
            // The engine knows a group by its TwId, as OrmGroup and the group queries do.
            criteria.createUsersCriteria().createInfoCriteria().userInfoId.eq(license.getUserInfoId());
            criteria.setProjection(Projections.property("TwId"));
            List<String> res = criteria.list();
            ug = new ArrayList<>(res);
        } catch (PersistentException ex) {
            Log2.logException(ex);
        }

        // The user id, the group TwIds and the current organization id as the single tenant become
        // the identity that the engine uses for this request.
        identityService.setAuthentication(String.valueOf(license.getUserInfoId()), ug, Arrays.asList(String.valueOf(InstanceConfig.getCurrentOrganizationId())));
    }

}
