/*
 * Serves as both the handshake configurator and the endpoint. modifyHandshake stores the Origin
 * header values in the config's user properties. handleMessage reads them back through the
 * session's user properties. For each message, handleMessage resolves an organization id, sets it
 * as the current organization, and parses the JSON. For a "listen" action on a scrum project, it
 * registers the session in ProjectSessionRegistry under that project's id and replies with a
 * projectModified action. Every other path returns "FAILED". The finally block always clears the
 * current organization and may close the persistence session.
 */
package app.project;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.server.model.VPOrganizationCriteria;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.util.List;

import javax.websocket.HandshakeResponse;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerEndpoint;
import javax.websocket.server.ServerEndpointConfig;

import org.hibernate.criterion.Projections;
import org.orm.PersistentException;
import org.orm.PersistentSession;

import app.install.AuthConfig;
import app.sync.ProjectSessionRegistry;
import app.repository.ProjectHandle;
import app.repository.ProjectService;
import core.log.Log2;

@ServerEndpoint(value = "/ws/vpserver", configurator = ProjectWebSocketEndpoint.class)
public class ProjectWebSocketEndpoint extends ServerEndpointConfig.Configurator {

	@Override
	public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
		// Header values come as a list, which is null when the request has no Origin header.
		config.getUserProperties().put("TheUpgradeOrigin", request.getHeaders().get("Origin"));
	}
	
	@OnMessage
	public String handleMessage(String message, Session session) {
		List origin = (List)session.getUserProperties().get("TheUpgradeOrigin");
		if (origin == null || origin.isEmpty()) {
			Log2.error("Cannot get Origin");
			return "FAILED";
		}
		try {
			int organizationId = 1;
			if (AuthConfig.isEnabled() && InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD) {
				// find organization id by authentication domain name from origin
				String authenticationDomain = (String)origin.get(0);
				int pos = authenticationDomain.indexOf("://");
				if (pos >= 0) {
					authenticationDomain = authenticationDomain.substring(pos+3);
				}
				pos = authenticationDomain.indexOf(":");
				if (pos > 0) {
					authenticationDomain = authenticationDomain.substring(0, pos);
				}
				// When hasFeatureFlag is true for the domain, the lookup is skipped and the
				// organization id stays 1.
				if (!InstanceConfig.getInstance().hasFeatureFlag(authenticationDomain)) {
					VPOrganizationCriteria crit = new VPOrganizationCriteria();
					crit.domain.eq(authenticationDomain);
					crit.setMaxResults(1);
					crit.setProjection(Projections.property("id"));
					// The id projection with at most one result yields a single Number or null.
					// When no organization matches, the default of 1 is kept.
					Number id = (Number)crit.uniqueResult();
					organizationId = id != null ? id.intValue() : organizationId;
				}
			}
			InstanceConfig.setCurrentOrganizationId(organizationId);
			
			// Malformed JSON or a missing "action" field throws a runtime exception. Only
			// PersistentException is caught here, so such errors propagate after the finally block
			// runs.
			JsonObject jsonMessage = new JsonParser().parse(message).getAsJsonObject();
			String action = jsonMessage.get("action").getAsString();
			if ("listen".equals(action)) {
				String twProjectId = jsonMessage.get("twProjectId").getAsString();
				try {
					ProjectHandle projectHandle = ProjectService.findProject(twProjectId, false);
					if (projectHandle == null) {
						Log2.error("VPServerWebSocketServlet: project " + twProjectId + " not found.");
					} else if (projectHandle.getProject().getScrum()) {
						int projectId = projectHandle.getProject().getProjectId();

						ProjectSessionRegistry.getInstance().removeSession(session);
						ProjectSessionRegistry.getInstance().addSession(projectId, session);
						
						JsonObject jsonResponse = new JsonObject();
						jsonResponse.addProperty("action", "projectModified");
						return jsonResponse.toString();
					}
				} catch (PersistentException pe) {
					Log2.logException(pe);
				}
			}
		} catch (PersistentException pe) {
			Log2.logException(pe);
		} finally {
			// The persistence session is closed only when cleanup is enabled. Any exception thrown
			// while closing is ignored.
			if (AuthConfig.isSessionCleanupEnabled()) {
				try {
					PersistentSession s = VPServerDesignPersistentManager.instance().getSession(false);
					if (s != null) {
						s.close();
					}
				} catch (PersistentException pe) {
				}
			}
			// Runs on every exit, including the successful return, so the organization id set
			// above does not remain set after this message.
			InstanceConfig.setCurrentOrganizationId((Integer)null);
		}
		
		InstanceConfig.setCurrentOrganizationId((Integer)null);
		return "FAILED";
	}
	
	@OnClose
	public void handleClose(Session session) {
		// Drops the closed session from the registry.
		ProjectSessionRegistry.getInstance().removeSession(session);
	}
	
	@OnError
	public void handleError(Throwable t) {
		Log2.logException(t);
	}
	
}
