/*
 * Authenticates a client login request and writes back a serialized LoginResponse. handle reads
 * credentials and client details from the request and rejects desktop ("swing") clients on a cloud
 * primary organization. It can build LicenseDetails from license parameters, then logs in through
 * one of three paths: an SSO token result, a Google id, or user name and password. On success the
 * LicenseHolder from DiagramLookup.login is copied into the response with license feature flags
 * and the current organization's pane settings. On failure the error text left in a one-element
 * array is returned instead.
 */
package app.handler;

import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPUserInfoCriteria;

import java.io.ByteArrayInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.criterion.Projections;

import app.project.InstanceConfig;
import app.project.CollatorComparator;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import app.command.LicenseDetails;
import app.session.AuthResult;
import app.session.SamlLoginStore;
import app.config.OrganizationManager;
import app.license.LicenseManager;
import app.request.RequestContext;
import common.codec.Base64Codec;
import common.text.ParamSanitizer;
import core.log.Log2;
import common.protocol.LoginResponse;
import common.protocol.ResponseSerializer;
import common.version.VersionConstants;

public class LoginHandler extends BaseHandler {

	@Override
	public void handle(RequestContext ctx, HttpServletRequest req, HttpServletResponse res) {
		res.setContentType("text/html");

		Log2.debug(" -- LoginHandler -- ");
		try {
			DiagramLookup singleton = DiagramLookup.getInstance();

			String userName = singleton.readParameter(req,"userName");
			String password = singleton.readParameter(req,"password");
			String passwordUTF8 = singleton.readParameter(req,"passwordUTF8");
			// When base64 is "true", password is decoded with the platform default charset while
			// passwordUTF8 is decoded as UTF-8; either may be absent and is then left null.
			if("true".equals(singleton.readParameter(req,"base64"))){
				if(password!=null)
					password = new String(Base64Codec.decode(password));
				if(passwordUTF8!=null)
					passwordUTF8 = new String(Base64Codec.decode(passwordUTF8),"UTF-8");
			}
			String ip = singleton.readParameter(req,"ip");
			// These four are read straight from the request rather than through readParameter.
			String latestProjectBuildNumber = req.getParameter("latestProjectBuildNumber");
			String clientType = req.getParameter("clientType");
			String ssoToken = req.getParameter("ssoToken");
			String googleId = req.getParameter("googleId");
			boolean evaluation = Boolean.parseBoolean(req.getParameter("evaluation"));
			
			String edition = req.getParameter("edition");
			Integer editionObj = null;
			// A non-numeric edition throws NumberFormatException here, which the outer catch only
			// logs, so the client gets no response body.
			if(edition != null){
				editionObj = Integer.parseInt(edition);
			}

			// Checked before any authentication, so such a client never reaches login.
			if("swing".equals(clientType) && InstanceConfig.isCloudPrimaryOrg()) {
				LoginResponse rejectResponse = new LoginResponse();
				rejectResponse.setSuccess(false);
				rejectResponse.setErrorMessage("Workspace granted under Example Online Academic Partner Program can only be accessed via the web browser. To access this workspace, visit and login at the official website of Example Online (https://online.example).");
				ResponseSerializer serializer = new ResponseSerializer();
				ByteArrayInputStream is = new ByteArrayInputStream(serializer.serialize(rejectResponse));
				writeResponse(res, is);
				return;
			}

			LicenseDetails ld = null;
			// License details are sent only by swing clients whose edition is present and not 1
			// and that supply licenseType; otherwise ld stays null and login receives null.
			// licenseExpiryDate is then required and numeric, since a missing or bad value throws
			// to the outer catch.
			if("swing".equals(clientType) && editionObj != null && editionObj != 1
					&& req.getParameter("licenseType") != null){
				String version2 = req.getParameter("version");
				// Series defaults to 'u'; when given, only the first character of productSeries is
				// used.
				char productSeries = 'u';
				if(req.getParameter("productSeries") != null){
					productSeries = req.getParameter("productSeries").charAt(0);
				}
				int licenseType = Integer.parseInt(req.getParameter("licenseType"));
				String activationCode = req.getParameter("licenseActivationCode");
				String licenseName = req.getParameter("licenseName");
				String licenseEmail = req.getParameter("licenseEmail");
				String licenseSerialNumber = req.getParameter("licenseSerialNumber");
				String licenseFloatingHost = req.getParameter("licenseFloatingHost");
				String licenseFloatingAccessCode = req.getParameter("licenseFloatingAccessCode");
				long expiryDate = Long.parseLong(req.getParameter("licenseExpiryDate"));

				ld = new LicenseDetails();
				ld.setSeries(productSeries);
				ld.setVersion(version2);
				ld.setType(licenseType);
				ld.setActivationCode(activationCode);
				ld.setSerialNumber(licenseSerialNumber);
				ld.setFloatingHost(licenseFloatingHost);
				ld.setFloatingAccessCode(licenseFloatingAccessCode);
				ld.setUserName(licenseName);
				ld.setEmail(licenseEmail);
				ld.setEdition(editionObj);
				ld.setExpiryDate(expiryDate);
			}

			String password2 = null;

			// password2 arrives base64 encoded, is decoded as UTF-8 and then sanitized; a failure
			// here is only logged, leaving password2 with whatever value it held when the failing
			// step threw.
			try{
				password2 = singleton.readParameter(req,"password2");
				if(password2 != null){
					password2 = new String(Base64Codec.decode(password2),"UTF-8");
					password2 = ParamSanitizer.sanitize(password2);
				}
			}catch(Exception e){
				Log2.logException(e);
			}
			
			String LDAPSAMAccountName = null;
			try{
				LDAPSAMAccountName = singleton.readParameter(req,"LDAPSAMAccountName");
				// A blank or whitespace-only account name is treated as not supplied.
				if(LDAPSAMAccountName != null && "".equals(LDAPSAMAccountName.trim()))
					LDAPSAMAccountName = null;
			}catch(Exception e){
				Log2.logException(e);
			}
			
			LicenseHolder lh = null;
			// One-element array used as an out-parameter: login writes its failure text into slot
			// 0, and the branches below fill it themselves when they fail before calling login.
			String[] errorMessage = new String[1];
			
			// Exactly one path runs: an SSO token wins over googleId, which wins over user name
			// and password. Only the password path passes true as login's final argument.
			if(ssoToken != null){
				AuthResult ar = SamlLoginStore.getInstance().takeResult(ssoToken);
				// Only a result whose status is exactly "success" logs in, as its subject with no
				// password; a missing result gives "Login failed." and any other result reports
				// its status text as the error.
				if(ar != null && "success".equals(ar.getStatus()))
					lh = DiagramLookup.getInstance().login(ar.getSubject(), null, null, null,
						ip, errorMessage, latestProjectBuildNumber, LDAPSAMAccountName, clientType, req.getRequestURL().toString(), evaluation, editionObj, ld, false);
				else
					errorMessage[0] = (ar == null ? "Login failed." : ar.getStatus());
			}else if(googleId != null){
				// First looks up the email of an active user with this Google id; if there is
				// none, falls back to an active user whose email equals userName.
				VPUserInfoCriteria uic = new VPUserInfoCriteria();
				uic.googleId.eq(googleId);
				uic.active.eq(true);
				uic.setProjection(Projections.property("email"));
				String email = (String) uic.uniqueResult();
				if(email == null){
					uic = new VPUserInfoCriteria();
					uic.email.eq(userName);
					uic.active.eq(true);
					uic.setProjection(Projections.property("email"));
					email = (String) uic.uniqueResult();
				}

				if(email != null)
					lh = DiagramLookup.getInstance().login(email, null, null, null,
						ip, errorMessage, latestProjectBuildNumber, LDAPSAMAccountName, clientType, req.getRequestURL().toString(), evaluation, editionObj, ld, false);
				else
					errorMessage[0] = "Google account not found.";
			}else{
				lh = DiagramLookup.getInstance().login(userName, password, passwordUTF8, password2,
					ip, errorMessage, latestProjectBuildNumber, LDAPSAMAccountName, clientType, req.getRequestURL().toString(), evaluation, editionObj, ld, true);
			}
			if (lh != null) {
				// A swing client of edition 1 is turned into a viewer-only basic session with
				// teamwork and commit disabled, whatever the login returned.
				if("swing".equals(clientType) && editionObj != null && editionObj == 1){
					lh.setEdition(1);
					lh.setTeamworkEnabled(false);
					lh.setCommitEnabled(false);
					lh.setViewerOnly(true);
					lh.setProductVersion(VersionConstants.BASIC);
				}
			
				LoginResponse loginResponse = new LoginResponse();
				loginResponse.setSuccess(true);
				loginResponse.setSessionId(lh.getId());
				if("android".equals(clientType)){
					String version2 = req.getParameter("version");
					// When comparing "17.0" against the client version gives a positive result, as
					// for a client sending "16.2", the reply gets success false with
					// upgradeRequired set, although the session id is already in the response.
					if(version2 != null && CollatorComparator.compareAscending("17.0", version2) > 0){
						loginResponse.setSuccess(false);
						loginResponse.setUpgradeRequired(true);
					}else{

						int LATEST_ANDROID_APP_VERSION_CODE = 1;
						String versionCode = req.getParameter("versionCode"); 

						if(versionCode != null){
							// With the constant at 1, only version codes of 0 or below are
							// flagged; a non-numeric code throws to the outer catch and nothing is
							// written.
							int versionCodeNo = Integer.parseInt(versionCode);
							loginResponse.setUpgradeRequired(versionCodeNo < LATEST_ANDROID_APP_VERSION_CODE);

						}
					}
					
					// Reports "17.0" unless debug logging is on and the vps.version system
					// property is non-empty.
					String solutionVersion = "17.0";
					if(Log2.isDebugEnabled()){
						String vpsVersion = System.getProperty("vps.version");
						if(vpsVersion != null && vpsVersion.length() > 0){
							solutionVersion = vpsVersion;
						}
					}
					loginResponse.setServerVersion(solutionVersion);
				}

				loginResponse.setUser(lh.getUser());
				loginResponse.setUserName(lh.getUserName());
				loginResponse.setEmail(lh.getEmail());
				loginResponse.setUserId(lh.getUserId());

				loginResponse.setPermissions(lh.getRights());
				loginResponse.setOrganizationId(lh.getOrganizationId());

				// A LicenseHolder that is not valid is reported to the client as an evaluation
				// session.
				loginResponse.setEvaluation(!lh.isValid());

				loginResponse.setDiskUsageTier(OrganizationManager.getDiskUsageTier());
				loginResponse.setPublisherEnabled(LicenseManager.getInstance().canUseFeatureA());
				loginResponse.setCommentEnabled(LicenseManager.getInstance().canUseFeatureB());
				loginResponse.setTaskEnabled(LicenseManager.getInstance().canUseFeatureC());
				loginResponse.setWorkflowEnabled(LicenseManager.getInstance().canUseFeatureD());
				loginResponse.setNotificationEnabled(LicenseManager.getInstance().canUseFeatureE());

				VPOrganization vpo = InstanceConfig.getCurrentOrganization();
				loginResponse.setShowPaneClassRepository(vpo.getShowPaneClassRepository());
				loginResponse.setShowPaneDiagramNavigator(vpo.getShowPaneDiagramNavigator());
				loginResponse.setShowPaneLogicalView(vpo.getShowPaneLogicalView());
				loginResponse.setShowPaneModelExplorer(vpo.getShowPaneModelExplorer());
				loginResponse.setShowPaneDiagramBacklog(vpo.getShowPaneDiagramBacklog());
				loginResponse.setEditorType(0);
				loginResponse.setProductVersion(VersionConstants.VERSION);
				
				ResponseSerializer serializer = new ResponseSerializer();
				byte req2[] = serializer.serialize(loginResponse);
				ByteArrayInputStream is = new ByteArrayInputStream(req2);
				writeResponse(res, is);
			} else {
				String version = singleton.readParameter(req,"methodVersion");
				// A failure reply is written only when methodVersion is present and sorts, as a
				// plain string comparison, at or after "20050218"; otherwise the response body
				// stays empty.
				if(version != null && "20050218".compareTo(version)<=0)
				{
					LoginResponse failureResponse = new LoginResponse();
					failureResponse.setSuccess(false);
					failureResponse.setErrorMessage(errorMessage[0]);
					
					ResponseSerializer serializer = new ResponseSerializer();					
					writeResponse(res, new ByteArrayInputStream(serializer.serialize(failureResponse)));
				}
			}
		} catch (Exception e) {
			// Any exception, including the parse failures above, is only logged; nothing further
			// is sent to the client.
			Log2.error(e);
		}
	}
}
