/*
 * Serves requests from the SelriTia client over a gzip-compressed response. handle checks that the
 * lookup service is ready, that the feature flag is on, and that sessionId names a valid session.
 * It then deserializes the tmData request, checks any client refresh hash against the server's
 * known hashes, and asks createHandler for the handler matching the request type. That handler
 * processes the request with the first uploaded file stream, and its result, with an encoded
 * refresh hash added on success, is serialized into the compressed stream.
 */
package app.handler;

import com.vp.selritia.model.TWKSelritiaRequest;
import com.vp.selritia.model.TWKSelritiaRequestType;
import com.vp.selritia.model.TWKSelritiaResult;
import com.vp.selritia.model.TWKSelritiaResultData;
import com.vp.selritia.model.TWKSelritiaSerializer;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.project.FeatureFlags;
import app.notify.BackgroundServices;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import selritia.handler.RefreshHashUtil;
import selritia.handler.SelriTiaRequestHandler;
import selritia.handler.InitHandler;
import selritia.handler.UpdateDeviceTokenHandler;
import selritia.handler.RefreshHandler;
import selritia.handler.ListSharedDiagramsHandler;
import selritia.handler.OpenDiagramHandler;
import selritia.handler.OpenOldRevisionDiagramHandler;
import selritia.handler.PostTopicHandler;
import selritia.handler.OpenTopicHandler;
import selritia.handler.ShowTopicsHandler;
import selritia.handler.UploadFileHandler;
import selritia.handler.PostReplyHandler;
import selritia.handler.FollowTopicHandler;
import selritia.handler.ListNotificationsHandler;
import selritia.handler.FetchNotificationsHandler;
import selritia.handler.OpenNotificationHandler;
import selritia.handler.SearchHandler;
import selritia.handler.SearchTopicsHandler;
import selritia.handler.SelectDiagramElementHandler;
import selritia.handler.OpenDiagramElementDetailHandler;
import selritia.handler.OpenDiagramDetailHandler;
import selritia.handler.CloseDiagramHandler;
import selritia.handler.CloseNotificationsHandler;
import selritia.handler.ShowNotificationDetailHandler;
import selritia.handler.ValidateSessionHandler;
import selritia.handler.DisconnectHandler;
import selritia.handler.OfflineHandler;
import selritia.handler.ListUsersHandler;
import selritia.handler.InviteUsersHandler;
import selritia.handler.FollowDiagramHandler;
import selritia.handler.ListDiagramSharesHandler;
import selritia.handler.CheckFeatureHandler;
import selritia.handler.ProjectMembersHandler;
import selritia.handler.UnshareDiagramHandler;
import selritia.handler.MarkNotificationReadHandler;
import selritia.handler.ShareCodeHandler;
import selritia.handler.ListProjectViewersHandler;
import selritia.handler.DisableDiagramShareLinkHandler;
import selritia.handler.ListSearchHistoriesHandler;
import selritia.handler.UpdateShareLayerOptionHandler;
import selritia.handler.RegenerateDiagramHandler;
import app.request.RequestContext;
import app.servlet.ServletParams;
import core.log.Log2;

public class SelriTiaHandler extends SelriTiaBaseHandler {
	
    @Override
    @SuppressWarnings("unchecked")
	public void handle(RequestContext ctx, HttpServletRequest req, HttpServletResponse res, ServletParams sc,
                       Hashtable params) {
        // Every reply body, including the error results below, is written through the GZIP stream
        // wrapped around the servlet output.
        res.setContentType("text/html");
        GZIPOutputStream out = null;
        try {
            out = new GZIPOutputStream(res.getOutputStream());
            DiagramLookup.getInstance();
			String sessionId = (String)params.get("sessionId");
			// The session id is copied into a request attribute before any check runs.
			req.setAttribute("sessionId", sessionId);

            // When the service is not ready nothing is serialized, and the finally block closes an
            // empty GZIP stream.
            if(DiagramLookup.getInstance().isReady()) {
            	// With the feature disabled the client receives an error result, not an empty
            	// body; the return still passes through the finally block that closes out.
            	if(!FeatureFlags.selriTiaEnabled) {
                    TWKSelritiaResult result = new TWKSelritiaResult();
                    TWKSelritiaResultData d = new TWKSelritiaResultData();
                    d.setErrorMessage("SelriTia not enabled");
                    result.setResultData(d);
                    TWKSelritiaSerializer.serializeTo(result, out);
            		return;
            	}
            	
                LicenseHolder lh = DiagramLookup.getInstance().findSession(sessionId);
                // A missing session and one that isSessionValid rejects both get the same "Invalid
                // session" result.
                if (lh != null && DiagramLookup.getInstance().isSessionValid(lh)) {
                    // tmData is deserialized only after the session check, so a request with an
                    // invalid session never has its payload parsed.
                    TWKSelritiaRequest result_req = TWKSelritiaSerializer.deserializeRequest((String) params.get("tmData"));
                    SelriTiaClientRefreshHash rhash = null;
                    
                    // A refresh hash is optional. When it decodes but the server holds no hash for
                    // its client id, any request other than ValidateSession or Refresh is refused
                    // as an invalid session; a hash that decodes to null is not refused and rhash
                    // stays null.
                    if(result_req.getRequestData().getClientRefreshHash() != null) { 
                    	rhash = RefreshHashUtil.decode(result_req.getRequestData().getClientRefreshHash());

                    	if(rhash != null && BackgroundServices.getInstance().findServerHash(rhash.getClientId()) == null 
                    			&& result_req.getRequestType() != TWKSelritiaRequestType.ValidateSession
                    			&& result_req.getRequestType() != TWKSelritiaRequestType.Refresh)
                    	{
                            TWKSelritiaResult result = new TWKSelritiaResult();
                            TWKSelritiaResultData d = new TWKSelritiaResultData();
                            d.setErrorMessage("Invalid session, please login again.");
                            result.setResultData(d);
                            TWKSelritiaSerializer.serializeTo(result, out);
                    		return;
                    	}
                    }

					SelriTiaRequestHandler requestHandler = createHandler(lh, result_req, rhash);
					// createHandler returns null for request types its switch does not list; then
					// nothing is serialized and the client gets an empty compressed body.
					if (requestHandler != null) {
						Hashtable[] parts = (Hashtable[])params.get("fileparts");
						InputStream is = null;
						if (parts != null && parts.length > 0) {
							is = (InputStream)parts[0].get("fileInputStream");
							for(int i = 1; i < parts.length; i++){
								((InputStream)parts[i].get("fileInputStream")).close();
							}
						}
						TWKSelritiaResult result;
						try {
							result = requestHandler.process(result_req, is, req);
						} finally {
							if (is != null)
								is.close();
						}
						// A null result writes nothing. The refresh hash is attached only when the
						// result has no error message and the handler produced a hash.
						if (result != null) {
							if(result.getResultData().getErrorMessage() == null) {
								if(requestHandler.getRefreshHash() != null) {	// only refresh hash if exists
									result.getResultData().setClientRefreshHash(RefreshHashUtil.encode(requestHandler.getRefreshHash()));
								}
							}
							
							TWKSelritiaSerializer.serializeTo(result, out);
						}
					}
                } else {
                    TWKSelritiaResult result = new TWKSelritiaResult();
                    TWKSelritiaResultData d = new TWKSelritiaResultData();
                    d.setErrorMessage("Invalid session, please login again.");
                    result.setResultData(d);
                    TWKSelritiaSerializer.serializeTo(result, out);
                }
            }
        } catch (Exception e) {
            // Any failure, including a malformed tmData, is only logged; the compressed stream is
            // still closed in the finally block.
            Log2.error(e);
        } finally {
			// Closing the GZIP stream finishes the compressed data; a close failure is logged and
			// not rethrown.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log2.logException(e);
				}
			}
		}
    }
	/**
	 * Maps each request type to a new handler built from the decoded refresh hash, which may be
	 * null, and the session; some handlers receive the whole LicenseHolder, others only the user
	 * id. Types without a case leave the result null.
	 */
	private SelriTiaRequestHandler createHandler(LicenseHolder lh,
			TWKSelritiaRequest result_req, SelriTiaClientRefreshHash rhash) {
		SelriTiaRequestHandler handler = null;
		switch (result_req.getRequestType()) {
		case Init:
			handler = new InitHandler(rhash, lh);
			break;
		
		case UpdateDeviceToken:
			handler = new UpdateDeviceTokenHandler(rhash, lh.getUserId()); 
			break;
				
		case Refresh:
			handler = new RefreshHandler(rhash, lh);
			break;

		case ListSharedDiagrams:
			handler = new ListSharedDiagramsHandler(rhash, lh.getUserId());
			break;
			
		case OpenDiagram:
			handler = new OpenDiagramHandler(rhash, lh);
			break;
			
		case OpenOldRevisionDiagram:
			handler = new OpenOldRevisionDiagramHandler(rhash, lh);
			break;
			
		case PostTopic:
			handler = new PostTopicHandler(rhash, lh);
			break;
			
		case OpenTopic:
			handler = new OpenTopicHandler(rhash, lh.getUserId());
			break;
			
		case ShowTopics:
			handler = new ShowTopicsHandler(rhash, lh);
			break;
			
		case UploadFile:
			handler = new UploadFileHandler(rhash, lh.getUserId());
			break;
			
		case PostReply:
			handler = new PostReplyHandler(rhash, lh);
			break;
			
		case FollowTopic:
			handler = new FollowTopicHandler(rhash, lh.getUserId());
			break;	
				
		case ListNotifications:
			handler = new ListNotificationsHandler(rhash, lh.getUserId());
			break;

		case FetchNotifications:
			handler = new FetchNotificationsHandler(rhash, lh.getUserId());
			break;
			
		case OpenNotification:
			handler = new OpenNotificationHandler(rhash, lh.getUserId());
			break;
			
		case Search:
			handler = new SearchHandler(rhash, lh.getUserId());
			break;		
			
		// FetchSearchResults is served by the topic search handler, not by SearchHandler.
		case FetchSearchResults:
			handler = new SearchTopicsHandler(rhash, lh.getUserId());
			break;

		case SelectDiagramElement:
			handler = new SelectDiagramElementHandler(rhash, lh);
			break;
			
		case OpenDiagramElementDetail:
			handler = new OpenDiagramElementDetailHandler(rhash, lh);
			break;
			
		case OpenDiagramDetail:
			handler = new OpenDiagramDetailHandler(rhash, lh);
			break;
			
		case CloseDiagram:
			handler = new CloseDiagramHandler(rhash, lh);
			break;
			
		case CloseNotifications:
			handler = new CloseNotificationsHandler(rhash, lh.getUserId());
			break;
			
		case ShowNotificationDetail:
			handler = new ShowNotificationDetailHandler(rhash, lh.getUserId());
			break;
			
		case ValidateSession:
			handler = new ValidateSessionHandler(rhash, lh.getUserId());
			break;
			
		// HideSharedDiagrams is served by DisconnectHandler.
		case HideSharedDiagrams:
			handler = new DisconnectHandler(rhash, lh.getUserId());
			break;
			
		case Offline:
			handler = new OfflineHandler(rhash, lh);
			break;	
		// TestConnectionHandler and KeepAliveHandler are not imported, so they resolve within this
		// package.
		case TestConnection:
			handler = new TestConnectionHandler(rhash, lh.getUserId());
			break;
			
		case ListUsers:
			handler = new ListUsersHandler(rhash, lh.getUserId());
			break;

		case InviteUsers:
			handler = new InviteUsersHandler(rhash, lh);
			break;
			
		case FollowDiagram:
			handler = new FollowDiagramHandler(rhash, lh.getUserId());
			break;	

		case ListDiagramShares:
			handler = new ListDiagramSharesHandler(rhash, lh.getUserId());
			break;
			
		case CheckFeature:
			handler = new CheckFeatureHandler(rhash, lh.getUserId());
			break;
		case GetProjectMembers:
			handler = new ProjectMembersHandler(rhash, lh.getUserId());
			break;	
			
		case UnshareDiagram:
			handler = new UnshareDiagramHandler(rhash, lh.getUserId());
			break;
			
		case MarkNotificationRead:
			handler = new MarkNotificationReadHandler(rhash, lh.getUserId());
			break;
			
		case GetDiagramShareCode:
			handler = new ShareCodeHandler(rhash, lh);
			break;	

		case ListProjectViewers:
			handler = new ListProjectViewersHandler(rhash, lh);
			break;	
			
		case DisableDiagramShareLink:
			handler = new DisableDiagramShareLinkHandler(rhash, lh);
			break;
			
		case ListSearchHistories:
			handler = new ListSearchHistoriesHandler(rhash, lh.getUserId());
			break;
			
		case UpdateShareLayerOption:
			handler = new UpdateShareLayerOptionHandler(rhash, lh.getUserId());
			break;
			
		case RegenerateDiagram:
			handler = new RegenerateDiagramHandler(rhash, lh.getUserId());
			break;
			
		case KeepAlive:
			handler = new KeepAliveHandler(rhash, lh.getUserId());
			break;
		}
		return handler;
	}

	
}
