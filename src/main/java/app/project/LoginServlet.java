/*
 * Handles web logins, profile updates and password-strength scoring for one servlet. A GET returns
 * the login JSON for a session that is already logged in. A POST either updates the profile,
 * returns a strength score, or enters handleLogin. handleLogin accepts a signed session token,
 * encrypted login data, a Google ID token, an RSA-signed JWT or a plain email and password, and
 * can fall back to LDAP. Every successful path ends in completeLogin, which records the session,
 * sets cookies, writes JSON or a redirect through buildLoginResponse, and then refreshes license
 * state with initSession. The samlLogin field, set through setSamlLogin, changes CSRF checking,
 * the user query and whether anything is written to the response.
 */
package app.project;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.Payload;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vp.vpserver.client.model.task.TaskManagementException;
import com.vp.vpserver.client.rpc.AuthorizationException;
import com.vp.vpserver.server.jsp.CSRFTokenManager;
import com.vp.vpserver.server.jsp.UserPermission;
import com.vp.vpserver.server.jsp.VPServerJSP;
import com.vp.vpserver.server.model.Saml2IdP;
import com.vp.vpserver.server.model.Saml2IdPDetachedCriteria;
import com.vp.vpserver.server.model.TWModule;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectDetachedCriteria;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPServerSession;
import com.vp.vpserver.server.model.VPServerSessionDAO;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserInfoCriteria;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.interfaces.RSAPublicKey;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.json.JSONObject;
import org.orm.PersistentException;

import app.command.FloatingLicenseManager;
import app.command.LdapEnabledCheck;
import app.command.LicenseCodec;
import app.command.LicenseDetails;
import app.command.ProductLicense;
import app.command.Signatures;
import app.command.UserManager;
import app.command.UserPermissions;
import app.config.AccessChecker;
import app.config.OrganizationManager;
import app.follow.DiagramFollowService;
import app.install.TeamworkServerSetup;
import app.license.LicenseManager;
import app.notify.AuthorLookupMapper;
import app.report.ProjectTaskScheduler;
import app.session.LoginHelper;
import app.session.SamlLoginHandler;
import app.session.SessionUtil;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import common.util.Decryptor;
import core.util.FileHasher;
import common.util.IdGenerator;
import core.log.Log2;
import common.version.VersionConstants;

public class LoginServlet extends HttpServlet {

    /**
     * When true, the CSRF check is skipped, no password hash is compared, matched users must point
     * at an active SAML IdP, and completeLogin and sendLoginError write nothing to the response,
     * so the caller must answer. It is an instance field on the servlet, so every request served
     * by this instance sees the same value.
     */
    private boolean samlLogin;

    /**
     * Answers 401 when the session is not logged in. Otherwise it loads the session's user and
     * returns buildLoginResponse with no target, query part or fragment.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (LoginSessionHelper.isLoggedIn(request.getSession())) {
            try {
                // A logged-in session gets the same JSON as an ajax login, with no redirect
                // target. A persistence error is logged and answered with a server error.
                JSONObject obj = buildLoginResponse(null, null, null, VPUserDAO.loadVPUserByORMID(LoginSessionHelper.getUserId(request.getSession())), request);
                response.setContentType("application/json");
                response.getWriter().write(obj.toString());
            } catch (PersistentException e) {
                Log2.error(e);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    /**
     * Returns the signed token text built by JwtUtil.issue for the user info id, site and app id,
     * passing -1 in the slot that buildRenderServerUrl fills with a port.
     */
    public static String buildServerUrl(int userInfoId, String site, int appId) {
        return JwtUtil.issue(userInfoId, site, appId, -1).sign();
    }

    /**
     * Same token shape as buildServerUrl, but the site is fixed to "render-server", the app id is
     * -1 and the port is passed through.
     */
    public static String buildRenderServerUrl(int userInfoId, int port) {
        return JwtUtil.issue(userInfoId, "render-server", -1, port).sign();
    }

    /**
     * Logs in from the "session" request parameter. It returns false when there is no token, when
     * JwtUtil.verify gives null, when no user matches, when LoginHelper.loginUser refuses, or when
     * anything throws. The third argument to verify is true only while the session is not yet
     * logged in. On success, the claims adjust the session: swing, projectId, viewer, edition and
     * ip.
     */
    public static boolean loginWithToken(HttpServletRequest request) {
        String token = request.getParameter("session");
        Payload payloadTemp = null;
        if (token != null) {
            payloadTemp = JwtUtil.verify(InstanceConfig.getInstance().getCurrentOrganizationId(), token, !LoginSessionHelper.isLoggedIn(request.getSession()));
        }
        final Payload payload = payloadTemp;
        boolean ok = payload != null;
        if (ok) {
            try {
                VPUser user;
                Claim claim = payload.getClaim("userInfoId");
                // A positive userInfoId claim selects the user through the info criteria.
                // Otherwise the userId claim is used as the ORM id. For example, a token with
                // userInfoId 0 and userId 17 loads user 17.
                if (!claim.isNull() && claim.asInt() > 0) {
                    VPUserCriteria crit = new VPUserCriteria();
                    crit.createInfoCriteria().userInfoId.eq(claim.asInt());
                    user = crit.uniqueVPUser();
                } else {
                    user = VPUserDAO.loadVPUserByORMID(payload.getClaim("userId").asInt());
                }
                if (user == null) {
                    return false;
                }

                Claim swingClaim = payload.getClaim("swing");
                boolean swing = !swingClaim.isNull() && swingClaim.asBoolean();

                // A non-null return is a refusal message. The client type passed is "swing" when
                // the swing claim is true and "web" otherwise.
                if (LoginHelper.loginUser(request.getSession(true), request.getRemoteAddr(), user, request.getRequestURL().toString(), swing ? "swing" : "web") != null) {
                    return false;
                }

                UserPermission permission = LoginSessionHelper.performLogin(user, request.getSession());

                if (swing) {
                    LoginSessionHelper.markFromVp(request.getSession());
                }

                Claim projectIdClaim = payload.getClaim("projectId");
                if (!projectIdClaim.isNull()) {
                    LoginSessionHelper.setProjectId(request.getSession(), projectIdClaim.asString());
                }

                permission.setLoginedByCloud(true);

                // checkGrace is false here, so a floating license is requested only when the
                // session holder does not already hold one.
                LicenseHolder holder = initSession(user, request, false);

                Claim viewerClaim = payload.getClaim("viewer");
                // A viewer claim forces edition 1 and a valid, unexpired license whatever the
                // decoded license says. The edition claim below runs afterwards, so when both
                // claims are present the edition claim's value is the one kept.
                if (holder != null && !viewerClaim.isNull() && viewerClaim.asBoolean()) {
                    holder.setEdition(1);
                    holder.setDisty(false);
                    holder.setExpired(false);
                    holder.setValid(true);
                    holder.setVersion(VersionConstants.VERSION);
                }

                Claim editionClaim = payload.getClaim("edition");
                if (holder != null && !editionClaim.isNull()) {
                    holder.setEdition(editionClaim.asInt());
                    holder.setDisty(false);
                    holder.setValid(true);
                    holder.setExpired(false);
                    holder.setVersion(VersionConstants.VERSION);
                }

                Claim ipClaim = payload.getClaim("ip");
                if (!ipClaim.isNull() && "render-server".equals(ipClaim.asString())) {
                    holder.setIp("render-server");
                }
            } catch (Throwable t) {
                Log2.error(t);
                return false;
            }
        }
        return ok;
    }

    @Deprecated
    public static int checkPasswordStrength(HttpServletRequest request, String p) {
        int score = 0;
        int fullLevel = 0;
        if (p.length() < 4) {
            score += 3;
        } else {
            score += 6;
        }
        fullLevel += 6;

        {
            Pattern p2 = Pattern.compile("([a-z].*[A-Z])|([A-Z].*[a-z])");
            if (p2.matcher(p).find()) {
                score += 2;
            }
        }

        {
            Pattern p2 = Pattern.compile("[a-zA-Z]");
            Pattern p3 = Pattern.compile("[0-9]");
            if (p2.matcher(p).find() && p3.matcher(p).find()) {
                score += 2;
            }
        }

        {
            Pattern p2 = Pattern.compile("[a-zA-Z]");
            Pattern p3 = Pattern.compile("[0-9]");
            Pattern p4 = Pattern.compile("[!@#\\$\\%^&\\*\\?_~]");
            if (p2.matcher(p).find() && p3.matcher(p).find() && p4.matcher(p).find()) {
                score += 2;
            }
        }

        fullLevel += 6;

        try {
            boolean commonWordExists = false;
            // The password is split on whitespace, digits, dots, commas and the listed symbols.
            // Each non-blank piece is lowercased and looked up. Collections.binarySearch is only
            // correct if getCommonWords() returns a list sorted in natural order.
            String[] s = p.split("[\\s\\d\\.!@#\\$\\%^&\\*\\?_~,]");
            if (s != null) {
                for (String tmp : s) {
                    if (tmp != null && tmp.trim().length() > 0) {
                        String word = tmp.toLowerCase();
                        AccessChecker checker = AccessChecker.getInstance();
                        int index = Collections.binarySearch(checker.getCommonWords(), word);
                        if (index >= 0) {
                            commonWordExists = true;
                            break;
                        }
                    }
                }
            }
            if (!commonWordExists) {
                score += 5;
            }
            // The 5 points are added to the maximum only when the lookup finished. If it throws,
            // the maximum stays at 12, so the other checks alone can still reach 10.
            fullLevel += 5;
        } catch (Throwable t) {
            Log2.error(t);
        }

        return (int) ((float) score / fullLevel * 10);
    }

    /**
     * Chooses one of three actions in this order: action=updateProfile, then a strength parameter,
     * then a login using the email parameter.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        if ("updateProfile".equals(request.getParameter("action"))) {
            JSONObject json = new JSONObject();
            boolean success = false;
            try {
                // The profile being updated is always the one of the user id stored in the
                // session, never one named by a request parameter.
                VPUser vpUser = VPUserDAO.loadVPUserByORMID(LoginSessionHelper.getUserId(request.getSession()));

                String googleIdToken = request.getParameter("google_id_token");
                String googleId = null;
                String error = null;
                // A Google ID token is optional. When one is sent but GoogleAuthUtil cannot
                // resolve it to an id, the update is skipped and only the error is returned.
                if (googleIdToken != null && googleIdToken.length() > 0) {
                    googleId = GoogleAuthUtil.getGoogleId(googleIdToken);
                    if (googleId == null) {
                        error = "Failed to link with google account.";
                    }
                }

                if (error == null) {
                    error = updateUserProfile(request,
                            response,
                            vpUser.getInfo().getUserInfoId(),
                            request.getParameter("name"),
                            googleId,
                            request.getParameter("existingPassword"),
                            request.getParameter("newPassword"),
                            request.getParameter("uploadFileId"),
                            json);
                }

                if (error == null) {
                    success = true;
                } else {
                    json.put("error", error);
                }
            } catch (Throwable e) {
                Log2.error(e);
            }
            json.put("success", success);
            response.setContentType("application/json");
            response.getWriter().write(json.toString());
        } else if (request.getParameter("strength") != null) {
            // The score goes back as plain text holding one integer, not as JSON.
            String password = request.getParameter("strength");
            int score = checkPasswordStrength(request, password);
            PrintWriter pw = response.getWriter();
            pw.print(score);
            pw.flush();
            pw.close();
        } else {
            handleLogin(request, response, request.getParameter("email"), false);
        }
    }

    /**
     * Returns true when the login is accepted. When licenseExpired is true, completeLogin is
     * skipped on success, so nothing is written to the response and the caller must answer. Every
     * failure path goes through sendLoginError and returns false.
     */
    public boolean handleLogin(HttpServletRequest request, HttpServletResponse response, String email, boolean licenseExpired) throws IOException, ServletException {
        String r = request.getParameter("r");
        String session = request.getParameter("session");
        String suffix = "";
        String hash = request.getParameter("hash");
        // The hash parameter becomes an encoded "#" fragment that is added to each redirect target
        // and to the login.jsp return address.
        if (hash != null && hash.trim().length() > 0) {
            suffix += "#" + VPServerJSP.encode(hash);
        }

        // A token login answers with the result of loginWithToken. The
        // redirect target is filtered through relativeTarget first.
        if (session != null) {
            boolean tokenOk = loginWithToken(request);
            r = relativeTarget(r);
            JSONObject json = new JSONObject();
            json.put("success", tokenOk);
            if (tokenOk && r != null) {
                json.put("redirectPage", r + suffix);
            }
            response.setContentType("application/json");
            response.getWriter().write(json.toString());
            return tokenOk;
        } else {
            String password = request.getParameter("password");
            boolean oauth = false;
            String googleIdToken = request.getParameter("google_id_token");
            boolean testPassword = true;
            String encryptedLoginData = request.getParameter("login-data");
            String googleToken = request.getParameter("login-google");
            String jwt = request.getParameter("jwt-token");
            // Three alternative credential sources. Encrypted login-data carries the email, the
            // password and optionally r. login-google carries a Google ID token, and jwt-token
            // carries a signed JWT. Each clears testPassword, which skips the CSRF check, and each
            // defaults the target to member.jsp.
            if (encryptedLoginData != null) {
                String data = new Decryptor().decrypt(encryptedLoginData, AuthKeys.PUBLIC_KEY);
                // A null result from Decryptor is the only decryption failure handled here. Data
                // that decrypts but lacks email or password fails later while being read as JSON.
                if (data == null) {
                    sendLoginError(request, response, "Decryption error", email, null);
                    return false;
                }
                JsonObject json = new JsonParser().parse(data).getAsJsonObject();
                email = json.get("email").getAsString();
                password = json.get("password").getAsString();
                if (json.has("r")) {
                    r = json.get("r").getAsString();
                } else if (r == null) {
                    r = "member.jsp";
                }
                testPassword = false;
            } else if (googleToken != null) {
                googleIdToken = googleToken;
                r = request.getParameter("r");
                if (r == null) {
                    r = "member.jsp";
                }
                testPassword = false;
            } else if (jwt != null) {
                r = request.getParameter("r");
                if (r == null) {
                    r = "member.jsp";
                }
                testPassword = false;
            }
            String csrfToken = request.getParameter("csrf");
            // Without a target from the request, a target saved in the session attribute "r" is
            // used once and then removed.
            if (r == null) {
                r = (String) request.getSession().getAttribute("r");
                if (r != null) {
                    request.getSession().removeAttribute("r");
                }
            }
            r = relativeTarget(r);
            String sessionSuffix = "";
            // The CSRF token is required only for a plain form login outside SAML mode. If it
            // fails, the sessionSuffix is still empty, so the return to login.jsp carries no
            // target.
            if (testPassword && !samlLogin && !CSRFTokenManager.verifyToken(request, csrfToken)) {
                sendLoginError(request, response, "Invalid Request (AK002)", email, sessionSuffix);
                return false;
            }
            boolean keeplogin = "on".equals(request.getParameter("keeplogin"));
            // sessionSuffix is "&r=" plus the encoded target, followed by the fragment.
            // sendLoginError turns its leading "&" into "?" to rebuild the login.jsp address.
            if (r != null && r.length() > 0) {
                sessionSuffix = "&r=" + VPServerJSP.encode(r);
            }
            sessionSuffix += suffix;
            // The query string is kept only when it starts with "gwt.codesvr=". It is then encoded
            // and prefixed with "?", and any other query string is dropped from the redirects.
            String gwtcodesvr = request.getQueryString();
            String gwtcodestr = "";
            if (gwtcodesvr == null) {
                gwtcodestr = "";
            } else if (gwtcodesvr.length() > 0 && gwtcodesvr.startsWith("gwt.codesvr=")) {
                gwtcodestr = "?" + VPServerJSP.encode(gwtcodesvr);
            }
            // A lock end date in the future blocks every kind of login, including admin logins.
            Timestamp ts = InstanceConfig.getCurrentOrganization().getLockEndDate();
            if (ts != null && ts.after(new Date())) {
                sendLoginError(request, response, "Workspace is locked (AK007)", email, sessionSuffix);
                return false;
            }

            boolean selriTia = "selritia.jsp".equals(r);
            try {
                // An ajax request from an already logged-in session whose holder DiagramLookup
                // accepts skips all credential checks and completes the login as the session's
                // current user.
                if (LoginSessionHelper.isLoggedIn(request.getSession()) && "true".equals(request.getParameter("ajax"))) {
                    LicenseHolder holder = SessionUtil.getUserSession(request.getSession());
                    if (holder != null
                            && DiagramLookup.getInstance().isSessionValid(holder)) {
                        if (!licenseExpired) {
                            completeLogin(VPUserDAO.loadVPUserByORMID(LoginSessionHelper.getUserId(request.getSession())), keeplogin, r, gwtcodestr, suffix, request, response);
                            return true;
                        }
                    }
                }
                VPUser vpUser[] = null;
                // Google and JWT logins find at most one user and set oauth, so the password hash
                // is never compared for them. An empty array marks no match.
                if (googleIdToken != null && googleIdToken.length() > 0) {
                    VPUser user = findUserByGoogleToken(googleIdToken);
                    if (user != null) {
                        vpUser = new VPUser[]{user};
                        email = user.getInfo().getEmail();
                    } else {
                        vpUser = new VPUser[0];
                    }
                    oauth = true;
                } else if (jwt != null && jwt.length() > 0) {
                    try {
                        VPUser user = findUserByJwt(jwt);
                        if (user != null) {
                            vpUser = new VPUser[]{user};
                            email = user.getInfo().getEmail();
                        } else {
                            vpUser = new VPUser[0];
                        }
                        oauth = true;
                    } catch (JWTVerificationException e) {
                        sendLoginError(request, response, e.getMessage(), email, sessionSuffix);
                        return false;
                    }
                } else {
                    // The email matches ignoring case and only among accounts with no Google id.
                    // In SAML mode the account's saml2IdPId must be the id of an active IdP.
                    VPUserCriteria crit = new VPUserCriteria();
                    VPUserInfoCriteria infoCriteria = crit.createInfoCriteria();
                    infoCriteria.add(Restrictions.eq("email", email).ignoreCase());
                    infoCriteria.googleId.isNull();

                    if (samlLogin) {
                        Saml2IdPDetachedCriteria idpCrit = new Saml2IdPDetachedCriteria();
                        idpCrit.active.eq(true);
                        idpCrit.setProjection(Projections.property("Id"));
                        crit.saml2IdPId.eq(idpCrit);
                    } else {
                        SamlLoginHandler.restrictToActiveIdp(crit);
                    }
                    vpUser = crit.listVPUser();
                }

                // This path needs all of the following: exactly one match; SAML, OAuth or a
                // FileHasher hash equal to the stored password; and system-admin or Teamwork
                // access.
                if (vpUser.length == 1
                        && (samlLogin || oauth || (password != null && FileHasher.hash(password).equals(vpUser[0].getPassword())))
                        && (vpUser[0].getAdminSystem() || vpUser[0].getAccessTeamwork())
                        ) {
                    // The user info must be active, and the account must be either a system admin
                    // or both Teamwork-active and granted Teamwork access.
                    if (!vpUser[0].getInfo().getActive()
                            || !(vpUser[0].getTwActive() && vpUser[0].getAccessTeamwork() || vpUser[0].getAdminSystem())) {
                        sendLoginError(request, response, "Account not activated", email, sessionSuffix);
                        return false;
                    }

                    boolean loginOk = false;
                    String msg = null;

                    // A system admin is accepted even when the Teamwork module is not configured
                    // or enabled. An admin in SAML mode who also has Teamwork access goes through
                    // the Teamwork branch below instead of starting an admin session.
                    if (vpUser[0].getAdminSystem()) {
                        loginOk = true;
                    }

                    TWModule twModule = TeamworkServerSetup.getModule();
                    if (twModule.getConfigured() && twModule.getEnabled()) {
                        if (vpUser[0].getAdminSystem() && !samlLogin) {
                            LoginSessionHelper.setActiveUser(LoginHelper.startAdminSession(request.getSession(true), request.getRemoteAddr(), request.getRequestURL().toString()));
                        } else if (vpUser[0].getAccessTeamwork()) {
                            // The server license is checked only for non-admin users.
                            if (!LicenseManager.getInstance().isLicenseValid() && !vpUser[0].getAdminSystem()) {
                                sendLoginError(request, response, "License expired", null, sessionSuffix);
                                return false;
                            }

                            boolean subscriptionEnded = false;
                            // Checked only for SelriTia targets in mode 1 and for organization
                            // ids above 1.
                            if (selriTia && InstanceConfig.getInstance().getMode() == 1 && InstanceConfig.getInstance().getCurrentOrganizationId() > 1) {
                                VPOrganization org = InstanceConfig.getCurrentOrganization();
                                if (org.getExpiryDate().getTime() < System.currentTimeMillis()) {
                                    msg = "Subscription is ended.";
                                    subscriptionEnded = true;
                                }
                            }

                            // A plain login is checked again by LoginHelper.loginWithPassword,
                            // while SAML and OAuth users go through loginUser. In both cases a
                            // null message means success.
                            if (!subscriptionEnded) {
                                if (!samlLogin && !oauth) {
                                    msg = LoginHelper.loginWithPassword(request.getSession(true), request.getRemoteAddr(), email, password, request.getRequestURL().toString());
                                } else {
                                    msg = LoginHelper.loginUser(request.getSession(true), request.getRemoteAddr(), vpUser[0], request.getRequestURL().toString(), "web");
                                }
                                if (msg == null) {
                                    loginOk = true;
                                }
                            }
                        }
                    }

                    if (loginOk) {
                        if (!licenseExpired) {
                            completeLogin(vpUser[0], keeplogin, r, gwtcodestr, suffix, request, response);
                        }
                        return true;
                    } else {
                        // A refusal from LoginHelper keeps its own message. Only a silent refusal
                        // gets the AK005 text.
                        if (msg == null) {
                            msg = "Invalid email/password (AK005)";
                        }
                        sendLoginError(request, response, msg, email, sessionSuffix);
                        return false;
                    }
                } else {
                    // Reached when there is not exactly one match, the hash did not match, or the
                    // account lacks access. A non-admin Teamwork user who does not sign in
                    // through LDAP gets a second check through LoginHelper.loginWithPassword.
                    // Here the license is checked only after that login succeeds.
                    TWModule twModule = TeamworkServerSetup.getModule();
                    if (twModule.getConfigured() && twModule.getEnabled()) {
                        boolean ldapUser = vpUser.length == 1 && Boolean.TRUE.equals(vpUser[0].getLdapAuthentication());
                        if (vpUser.length == 1 && vpUser[0].getAccessTeamwork() && !vpUser[0].getAdminSystem() && !ldapUser) {
                            String msg = LoginHelper.loginWithPassword(request.getSession(true), request.getRemoteAddr(), email, password, request.getRequestURL().toString());
                            if (msg == null) {
                                if (!LicenseManager.getInstance().isLicenseValid()) {
                                    sendLoginError(request, response, "License expired", null, sessionSuffix);
                                    return false;
                                }

                                if (!licenseExpired) {
                                    completeLogin(vpUser[0], keeplogin, r, gwtcodestr, suffix, request, response);
                                }
                                return true;
                            }
                        } else {
                            // LDAP is tried only outside SAML (for no match, or for a directory
                            // user), and never when the single match is an admin or a PM viewer.
                            // If authentication succeeds, the LDAP-returned user is logged in
                            // unless loginUser refuses.
                            if (!samlLogin) {
                                boolean adminUser = vpUser.length == 1 && vpUser[0].getAdminSystem();
                                boolean pmViewer = vpUser.length == 1 && vpUser[0].getPmViewer();
                                boolean ldapEnabled = !adminUser && !pmViewer && LdapEnabledCheck.isEnabled();
                                if (ldapEnabled) {
                                    UserManager um = new UserManager(null);
                                    // The LDAP lookup returns the user to log in, or null, which
                                    // is reported as a missing user.
                                    VPUser user = LdapEnabledCheck.getInstance().authenticate(um, email, null, null, password, "web");
                                    if (user == null) {
                                        sendLoginError(request, response, "User does not exist.", email, sessionSuffix);
                                        return false;
                                    }

                                    if (!LicenseManager.getInstance().isLicenseValid()) {
                                        sendLoginError(request, response, "License expired", null, sessionSuffix);
                                        return false;
                                    }

                                    if (!licenseExpired) {
                                        String ldapMsg = LoginHelper.loginUser(request.getSession(true), request.getRemoteAddr(), user, request.getRequestURL().toString(), "web");
                                        if (ldapMsg != null) {
                                            sendLoginError(request, response, ldapMsg, email, sessionSuffix);
                                            return false;
                                        }
                                        completeLogin(user, keeplogin, r, gwtcodestr, suffix, request, response);
                                    }
                                    return true;
                                }
                            }
                        }
                    }

                    // This is the final failure message for every path that does not return
                    // earlier. Outside SAML mode, an active IdP replaces it with an HTML link to
                    // the workspace's SSO login built from the workspace id.
                    String error = "Invalid email/password (AK006)";
                    if (!samlLogin) {
                        Saml2IdP saml2IdP = SamlLoginHandler.findActiveIdp();
                        if (saml2IdP != null) {
                            VPOrganization org = InstanceConfig.getCurrentOrganization();
                            error = "Please click <a href=\"https://online.vendor.example/w/" + org.getWorkspaceId() + "/login.jsp?sso" + "\">here</a> to login with " + saml2IdP.getName();
                        }
                    }
                    sendLoginError(request, response, error, email, sessionSuffix);
                }
            } catch (PersistentException e) {
                Log2.error(e);
                return false;
            }
            return false;
        }
    }

    /**
     * Returns the target unchanged (not trimmed) or null. It rejects control characters below 0x20
     * and 0x7f, a leading "/" or "\" after trimming, and any colon that appears before the first
     * "/", "?" or "#". Examples: "member.jsp" and "a.jsp?x=1:2" pass, while "/admin", "\\host" and
     * "javascript:x" give null.
     */
    private static String relativeTarget(String r) {
        if (r == null) {
            return null;
        }
        for (int i = 0; i < r.length(); i++) {
            char c = r.charAt(i);
            if (c < 0x20 || c == 0x7f) {
                return null;
            }
        }
        String t = r.trim();
        if (t.startsWith("/") || t.startsWith("\\")) {
            return null;
        }
        int colon = t.indexOf(':');
        if (colon >= 0) {
            String head = t.substring(0, colon);
            if (head.indexOf('/') < 0 && head.indexOf('?') < 0 && head.indexOf('#') < 0) {
                return null;
            }
        }
        return r;
    }

    /**
     * Verifies the token's RSA256 signature with the public key, requires the fixed issuer string,
     * and allows 3 seconds of clock leeway. A failed check throws JWTVerificationException, which
     * handleLogin reports using its message. The subject must equal an account's email exactly,
     * among accounts not tied to a SAML IdP.
     */
    private VPUser findUserByJwt(String jwtToken) throws PersistentException {
        Algorithm rsa256 = Algorithm.RSA256((RSAPublicKey) AuthKeys.PUBLIC_KEY, null);
        JWTVerifier verifier = JWT.require(rsa256).withIssuer("Visual Paradigm").acceptLeeway(3L).build();
        DecodedJWT jwt = verifier.verify(jwtToken);
        VPUserCriteria crit = new VPUserCriteria();
        crit.createInfoCriteria().email.eq(jwt.getSubject());
        crit.saml2IdPId.isNull();
        return crit.uniqueVPUser();
    }

    /**
     * Returns null when the ID token does not verify. A match on the Google id wins first. With no
     * such match, the token's email is matched among non-SAML accounts. With more than one match,
     * a warning is logged and null is returned.
     */
    private VPUser findUserByGoogleToken(String googleIdToken) throws PersistentException {
        GoogleAuthUtil.Payload payload = GoogleAuthUtil.verifyIdToken(googleIdToken);
        if (payload == null) {
            return null;
        }
        VPUserCriteria crit = new VPUserCriteria();
        String googleId = payload.getSubject();
        crit.createInfoCriteria().googleId.eq(googleId);
        VPUser[] vpUser = crit.listVPUser();
        if (vpUser.length == 0) {
            VPUserCriteria crit2 = new VPUserCriteria();
            crit2.createInfoCriteria().email.eq(payload.getEmail());
            crit2.saml2IdPId.isNull();
            return crit2.uniqueVPUser();
        } else if (vpUser.length > 1) {
            Log2.warn("Duplicated Google Id " + googleId);
            return null;
        } else {
            return vpUser[0];
        }
    }

    /**
     * Decodes the user's license and writes its state into the session's LicenseHolder, then
     * returns that holder. When the session has no holder, it returns null and nothing is stored.
     * Status is -1 when usable, 0 when there is no license, 1 when expired and 2 when a floating
     * license was refused.
     */
    public static LicenseHolder initSession(VPUser user, HttpServletRequest request, boolean checkGrace) throws PersistentException {
        VPOrganization org = InstanceConfig.getCurrentOrganization();
        // before141 is true only when a stored signature exists and Signatures.verifyText of the
        // organization name against it yields "true".
        boolean before141 = org.getBefore141() != null && "true".equals(Signatures.verifyText(org.getName(), org.getBefore141()));

        LicenseCodec codec = new LicenseCodec();
        long oneDay = 86400000L;
        long lastModified = System.currentTimeMillis();
        String version = null;
        boolean valid = false;
        boolean expired = false;
        int status = -1;
        LicenseDetails details = codec.decodeDetails(user.getInfo().getEmail(), user.getLicense());
        boolean disty = false;
        LicenseHolder userSession = SessionUtil.getUserSession(request.getSession());
        if (details == null) {
            valid = false;
            status = 0;
        } else if (details.getType() == 1) {
            expired = details.getExpiryDate() < System.currentTimeMillis();
            valid = !expired;
            if (expired) {
                status = 1;
            }
            disty = true;
            version = VersionConstants.VERSION;
        } else if (userSession != null && "swing".contentEquals(userSession.getClientType())) {
            expired = false;
            valid = true;
            version = VersionConstants.VERSION;
        } else {
            expired = details.getExpiryDate() < System.currentTimeMillis();
            valid = !expired;
            if (expired) {
                status = 1;
            }
            version = details.getVersion();
        }
        int edition = details == null ? 0 : details.getEdition();
        int type = details == null ? 0 : details.getType();
        // A type 4 license that is still valid is checked against its floating host. completeLogin
        // passes checkGrace true, so after every login the license is requested again even if one
        // is already held.
        if (valid && details != null && details.getType() == 4 && (checkGrace || !userSession.isFloatingLicenseHeld())) {
            String floatingHost = details.getFloatingHost();
            if (floatingHost.endsWith(":")) {
                floatingHost = floatingHost.substring(0, floatingHost.length() - 1);
            }
            int authIndex = floatingHost.indexOf("://");
            if (authIndex > 0) {
                authIndex += 3;
                floatingHost = lib.net.UrlRewriter.getInstance().rewrite(floatingHost.substring(0, authIndex), floatingHost.substring(authIndex));
            }
            valid = FloatingLicenseManager.getInstance().requestFloatingLicense(
                    floatingHost,
                    details.getFloatingAccessCode(),
                    details.getEdition(),
                    details.getVersion(),
                    userSession);
            if (!valid) {
                status = 2;
            }
        }
        if (userSession != null) {
            userSession.setBefore141(before141);
            userSession.setValid(valid);
            userSession.setExpired(expired);
            userSession.setStatus((short) status);
            userSession.setLicenseType(type);
            String serialNumber = null;
            if (details != null) {
                serialNumber = details.getSerialNumber();
            }
            userSession.setSerialNumber(serialNumber);
            userSession.setDisty(disty);
            userSession.setEdition(edition);
            userSession.setVersion(version);
            userSession.setUser(user);
        }
        return userSession;
    }

    /**
     * Runs in this order: mark the session logged in, handle the keep-login cookie, set the
     * entry-point cookie, write the JSON or redirect, extend the trial, and finally refresh
     * license state. The response is already written before initSession runs.
     */
    private void completeLogin(VPUser vpUser, boolean keeplogin, String r, String gwtcodestr, String suffix, HttpServletRequest request, HttpServletResponse response) throws IOException, PersistentException {
        LoginSessionHelper.performLogin(vpUser, request.getSession());
        // Each user id has one stored session row, created on first use and given a fresh session
        // id on each keep-login. The cookie lasts 30 days (2,592,000 seconds).
        if (keeplogin) {
            int userId = vpUser.getId();
            VPServerSession s = VPServerSessionDAO.loadByUserId(userId);
            if (s == null) {
                s = VPServerSessionDAO.createVPServerSession();
                s.setUserId(userId);
            }
            s.setLoginTime(new Timestamp(System.currentTimeMillis()));
            s.setSessionId(IdGenerator.generate());
            VPServerSessionDAO.save(s);
            Cookie c = new Cookie("loginsession", s.getSessionId());
            c.setMaxAge(30 * 24 * 60 * 60);
            response.addCookie(c);
        }
        String requestUrl = request.getRequestURL().toString();
        // The host is the text between "//" and the next "/". Only for hosts under the fixed
        // domain suffix, its first label (for example "abc" from "abc." plus the suffix) is stored
        // for a year (31,536,000 seconds) in a cookie on the parent domain.
        String host = requestUrl.substring(requestUrl.indexOf("//") + 2);
        if (host.indexOf("/") > 0) {
            host = host.substring(0, host.indexOf("/"));

            if (host.endsWith(".repository.example")) {
                String entryPoint = host.substring(0, host.indexOf('.'));
                Cookie c = new Cookie("entrypoint", entryPoint);
                c.setDomain("repository.example");
                c.setMaxAge(31536000);
                response.addCookie(c);
            }
        }
        // In SAML mode nothing is written, and the caller produces the response.
        if (!samlLogin) {
            if ("true".equals(request.getParameter("ajax"))) {
                JSONObject obj = buildLoginResponse(r, gwtcodestr, suffix, vpUser, request);
                response.setContentType("application/json");
                response.getWriter().write(obj.toString());
            } else {
                // A non-ajax login redirects to the context path plus "/" and the target, or
                // index.jsp when there is none, followed by the gwt query part and the fragment.
                response.sendRedirect(request.getContextPath() + "/" + (r == null ? "index.jsp" : r) + gwtcodestr + suffix);
            }
        }

        extendTrialExpiry();
        initSession(vpUser, request, true);
    }

    /**
     * Builds the login JSON: the user identity, server facts, one availability flag per product,
     * task and post counts, and optionally redirectPage. doGet calls it with no target.
     * completeLogin calls it for ajax logins.
     */
    public JSONObject buildLoginResponse(String r, String gwtcodestr, String suffix, VPUser vpUser, HttpServletRequest request) throws PersistentException, IOException {
        // The target is encoded before it is placed into redirect URLs. The query part and suffix
        // arrive already encoded.
        r = VPServerJSP.encode(r);
        gwtcodestr = gwtcodestr == null ? "" : gwtcodestr;
        suffix = suffix == null ? "" : suffix;

        JSONObject json = new JSONObject();

        json.put("success", true);
        json.put("username", vpUser.getInfo().getName());
        json.put("userinfoid", vpUser.getInfo().getUserInfoId());
        json.put("userlastmodified", vpUser.getInfo().getModifiedAt());
        json.put("email", vpUser.getInfo().getEmail());
        json.put("googleId", vpUser.getInfo().getGoogleId());
        json.put("cloud", VPServerJSP.isCloud());
        json.put("supportGoogleLogin", VPServerJSP.supportGoogleLogin());
        json.put("orgName", VPServerJSP.getOrganizationName());
        json.put("version", VersionConstants.VERSION);

        boolean pmViewer = vpUser.getPmViewer();

        // Each product needs its feature flag and browser support. All of them except SelriTia
        // are also closed to PM viewers.
        boolean selriTia = FeatureFlags.SELRITIA && VPServerJSP.isBrowserSupportSelriTia(request) && InstanceConfig.isVpDesktopEnabled();
        boolean tasifier = FeatureFlags.TASIFIER && VPServerJSP.isBrowserSupportTasifier(request) && !pmViewer;
        boolean ueXceler = FeatureFlags.UEXCELER && VPServerJSP.isBrowserSupportUeXceler(request) && !pmViewer;
        // scrum copies ueXceler's value before hasUeXceler narrows ueXceler. It is not narrowed by
        // hasScrum, so it can stay true when ueXceler turns false.
        boolean scrum = ueXceler;

        boolean diagram = FeatureFlags.DIAGRAM && VPServerJSP.isBrowserSupportDiagram(request) && !pmViewer;
        boolean infoArt = FeatureFlags.INFOART && InstanceConfig.isInfoArtEnabled() && VPServerJSP.isBrowserSupportDiagram(request) && !pmViewer;
        boolean forms = FeatureFlags.FORMS && VPServerJSP.isBrowserSupportDiagram(request) && !pmViewer;
        boolean tabular = FeatureFlags.TABULAR && VPServerJSP.isBrowserSupportDiagram(request) && !pmViewer;
        boolean workflow = FeatureFlags.WORKFLOW && VPServerJSP.isBrowserSupportDiagram(request) && !pmViewer;

        workflow = false;

        boolean admin = hasAdminAccess(vpUser) && !pmViewer;

        boolean vpeAvailableButNotGranted = ueXceler;

        // SelriTia also needs at least one followed folder, and UeXceler needs a project with the
        // UeXceler flag reachable directly or through a group.
        if (selriTia) {
            selriTia = hasSelriTia(vpUser);
        }

        if (ueXceler) {
            ueXceler = hasUeXceler(vpUser);
        }

        // On a non-cloud admin login every product flag is cleared while admin stays, so admin.jsp
        // can become the only product URL and then the redirect target.
        if (!VPServerJSP.isCloud() && VPServerJSP.isAdminLogin(request)) {
            selriTia = tasifier = ueXceler = scrum = diagram = infoArt = forms = tabular = workflow = false;
        }

        // Without a valid license only SelriTia, Tasifier, UeXceler and Scrum are withdrawn. The
        // diagram-based products stay.
        if (!hasValidLicense(vpUser)) {
            selriTia = tasifier = ueXceler = false;
            scrum = false;
        }

        List<String> prodUrls = new ArrayList<String>();
        if (selriTia) {
            prodUrls.add("selritia.jsp" + gwtcodestr + suffix);
        }
        if (tasifier) {
            prodUrls.add("tasifier.jsp" + gwtcodestr + suffix);
        }
        if (scrum) {
            prodUrls.add("scrum.jsp" + gwtcodestr + suffix);
        }
        if (ueXceler) {
            prodUrls.add("uexceler.jsp" + gwtcodestr + suffix);
        }

        if (diagram) {
            prodUrls.add("diagrams/" + gwtcodestr + suffix);
        }
        if (infoArt) {
            prodUrls.add("diagrams/" + gwtcodestr + suffix);
        }
        if (forms) {
            prodUrls.add("forms/" + gwtcodestr + suffix);
        }
        if (tabular) {
            prodUrls.add("tabular/" + gwtcodestr + suffix);
        }

        if (workflow) {
            prodUrls.add("workflow/" + gwtcodestr + suffix);
        }

        if (admin) {
            prodUrls.add("admin.jsp" + gwtcodestr + suffix);
        }

        json.put("selritia", selriTia);
        json.put("tasifier", tasifier);
        json.put("uexceler", ueXceler);
        json.put("scrum", scrum);
        json.put("cjm", false);
        json.put("diagram", diagram);
        json.put("infoart", infoArt);
        json.put("forms", forms);
        json.put("tabular", tabular);
        json.put("workflow", workflow);
        json.put("admin", admin);
        // Both counts are queried for every response, whatever the product flags are.
        int tasifierCount = countTasifier(vpUser.getInfo().getUserInfoId());
        json.put("tasifierCount", tasifierCount);
        int selritiaCount = countSelriTia(vpUser.getInfo().getUserInfoId());
        json.put("selritiaCount", selritiaCount);
        // Redirect priority. A lone SelriTia product wins first, then the caller's target, then
        // any lone product, then admin.jsp in mode 1 when nothing is enabled. Otherwise no
        // redirectPage is sent. Diagram and InfoArt each add "diagrams/", so with both on the list
        // holds two entries and no single-product redirect happens.
        if (prodUrls.size() == 1 && selriTia) {
            json.put("redirectPage", prodUrls.get(0));
        } else if (r != null && r.trim().length() > 0) {
            json.put("redirectPage", r + gwtcodestr + suffix);
        } else if (prodUrls.size() == 1) {
            json.put("redirectPage", prodUrls.get(0));
        } else if (InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD && prodUrls.size() == 0) {
            json.put("redirectPage", "admin.jsp" + gwtcodestr + suffix);
        }

        json.put("desktop", InstanceConfig.isVpDesktopEnabled());
        return json;
    }

    /**
     * Must be set before handleLogin runs, because the value is read both during the checks and
     * when the response is written.
     */
    public void setSamlLogin(boolean samlLogin) {
        this.samlLogin = samlLogin;
    }

    /**
     * True when the criteria from ProjectTaskScheduler for this user info id count at least one
     * project row.
     */
    public static boolean hasTeamworkProject(int loginUserInfoId) throws PersistentException {
        TWProjectCriteria crit = ProjectTaskScheduler.createUserProjectCriteria(loginUserInfoId);
        crit.setProjection(Projections.rowCount());
        Number count = (Number) crit.uniqueResult();
        return count.intValue() > 0;
    }

    /**
     * Counts projects linked to the user info id directly or through membership of a group. The
     * outer query filters on project id in either subquery, so a project reached both ways is
     * counted once.
     */
    public static boolean hasProjectAccess(int userInfoId) throws PersistentException {
        TWProjectDetachedCriteria cc = new TWProjectDetachedCriteria();
        cc.createVPUser_TWProjectCriteria().createVPUserCriteria().createInfoCriteria().userInfoId.eq(userInfoId);
        cc.setProjection(Projections.id());

        TWProjectDetachedCriteria cc2 = new TWProjectDetachedCriteria();
        cc2.createVPUserGroup_TWProjectCriteria().createVPUserGroupCriteria().createUsersCriteria().createInfoCriteria().userInfoId.eq(userInfoId);
        cc2.setProjection(Projections.id());

        TWProjectCriteria crit = new TWProjectCriteria();
        crit.add(Restrictions.or(Subqueries.propertyIn("Id", cc.getDetachedCriteria()), Subqueries.propertyIn("Id", cc2.getDetachedCriteria())));
        crit.setProjection(Projections.rowCount());
        Number count = (Number) crit.uniqueResult();
        return count.intValue() > 0;
    }

    /**
     * Adds the assigned-task count and the created-task count from ProjectTaskScheduler.
     */
    public static int countTasifier(int userInfoId) throws PersistentException {
        int count = 0;
        count += ProjectTaskScheduler.countAssignedTasks(userInfoId);
        count += ProjectTaskScheduler.countCreatedTasks(userInfoId);
        return count;
    }

    public static int countSelriTia(int userInfoId) throws PersistentException {
        return AuthorLookupMapper.countPosts(userInfoId);
    }

    /**
     * True when DiagramFollowService reports at least one folder id for the user.
     */
    public static boolean hasSelriTia(VPUser user) throws PersistentException {
        int[] folders = DiagramFollowService.forUser(user).getFolderIds();
        return folders.length > 0;
    }

    /**
     * Same shape as hasProjectAccess, but matched on the user's ORM id and limited to projects
     * with the UeXceler flag.
     */
    public static boolean hasUeXceler(VPUser user) throws PersistentException {
        TWProjectDetachedCriteria cc = new TWProjectDetachedCriteria();
        cc.UeXceler.eq(true);
        cc.createVPUser_TWProjectCriteria().createVPUserCriteria().Id.eq(user.getId());
        cc.setProjection(Projections.id());

        TWProjectDetachedCriteria cc2 = new TWProjectDetachedCriteria();
        cc2.UeXceler.eq(true);
        cc2.createVPUserGroup_TWProjectCriteria().createVPUserGroupCriteria().createUsersCriteria().Id.eq(user.getId());
        cc2.setProjection(Projections.id());

        TWProjectCriteria crit = new TWProjectCriteria();
        crit.add(Restrictions.or(Subqueries.propertyIn("Id", cc.getDetachedCriteria()), Subqueries.propertyIn("Id", cc2.getDetachedCriteria())));
        crit.setProjection(Projections.rowCount());
        Number count = (Number) crit.uniqueResult();
        return count.intValue() > 0;
    }

    /**
     * Same as hasUeXceler, but limited to projects with the scrum flag. buildLoginResponse does
     * not call it.
     */
    public static boolean hasScrum(VPUser user) throws PersistentException {
        TWProjectDetachedCriteria cc = new TWProjectDetachedCriteria();
        cc.scrum.eq(true);
        cc.createVPUser_TWProjectCriteria().createVPUserCriteria().Id.eq(user.getId());
        cc.setProjection(Projections.id());

        TWProjectDetachedCriteria cc2 = new TWProjectDetachedCriteria();
        cc2.scrum.eq(true);
        cc2.createVPUserGroup_TWProjectCriteria().createVPUserGroupCriteria().createUsersCriteria().Id.eq(user.getId());
        cc2.setProjection(Projections.id());

        TWProjectCriteria crit = new TWProjectCriteria();
        crit.add(Restrictions.or(Subqueries.propertyIn("Id", cc.getDetachedCriteria()), Subqueries.propertyIn("Id", cc2.getDetachedCriteria())));
        crit.setProjection(Projections.rowCount());
        Number count = (Number) crit.uniqueResult();
        return count.intValue() > 0;
    }

    /**
     * Any of the six manage permissions, or the manager or admin role, grants admin access. In the
     * cloud primary organization only the two roles count. For example, a user with canManageUsers
     * alone gets true elsewhere and false there.
     */
    public static boolean hasAdminAccess(VPUser user) {
        UserPermissions permission = new UserPermissions(user);
        boolean admin = permission.canManageUsers()
                || permission.canManageGroups()
                || permission.canManageProjects()
                || permission.canManageLicenses()
                || permission.canManageSettings()
                || permission.canManageBackups()
                || user.getManagerRole()
                || user.getAdminRole();
        if (admin && InstanceConfig.isCloudPrimaryOrg()) {
            admin = admin & (user.getManagerRole() || user.getAdminRole());
        }
        return admin;
    }

    /**
     * A narrower test than hasAdminAccess: users, groups or projects permission, or either role,
     * with no primary-organization exception.
     */
    public static boolean hasStaffAccess(VPUser user) {
        UserPermissions permission = new UserPermissions(user);
        return permission.canManageUsers() || permission.canManageGroups()
                || permission.canManageProjects() || user.getManagerRole() || user.getAdminRole();
    }

    /**
     * SAML mode writes nothing. An ajax request gets JSON with success false and the error text.
     * Otherwise the error and email are stored in the session and the browser is sent to
     * login.jsp. For example, "&r=T#h" becomes "/login.jsp?r=T#h", and a bare "#h" becomes
     * "/login.jsp?#h".
     */
    protected void sendLoginError(HttpServletRequest request, HttpServletResponse response, String error, String email, String sessionSuffix) throws ServletException, IOException {
        if (samlLogin) {
            // unable to show error message
        } else if ("true".equals(request.getParameter("ajax"))) {
            JSONObject json = new JSONObject();
            json.put("success", false);
            json.put("error", error);
            response.setContentType("application/json");
            response.getWriter().write(json.toString());
        } else {
            request.getSession().setAttribute("loginError", error);
            request.getSession().setAttribute("loginEmail", email);
            StringBuffer sb = new StringBuffer("/login.jsp");
            if (sessionSuffix != null && sessionSuffix.trim().length() > 0) {
                if (sessionSuffix.startsWith("&")) {
                    sessionSuffix = sessionSuffix.substring(1);
                }
                if (!sessionSuffix.startsWith("?")) {
                    sb.append("?");
                }
                sb.append(sessionSuffix);
            }
            response.sendRedirect(request.getContextPath() + sb.toString());
        }
    }

    /**
     * Delegates to ProjectTaskScheduler.updateProfile and returns null on success or the message
     * of a task or authorization exception. Other exceptions propagate to doPost, which logs them.
     */
    public static String updateUserProfile(HttpServletRequest request, HttpServletResponse response, int userInfoId, String newName, String newGoogleId, String oldPassword, String newPassword, String uploadFileId, JSONObject json) {

        String error = null;
        try {
            ProjectTaskScheduler co = new ProjectTaskScheduler(userInfoId, null);
            co.updateProfile(request, response, newName, newGoogleId, oldPassword, newPassword, uploadFileId, json);

        } catch (TaskManagementException remoteEx) {
            // An AuthorizationException is reported as an error as well.
            error = remoteEx.getMessage();
        } catch (AuthorizationException remoteEx) {
            error = remoteEx.getMessage() != null ? remoteEx.getMessage() : "Not authorized.";
        }

        return error;
    }

    /**
     * Blank ids give null. Otherwise the path is the organization's repository folder plus
     * "Upload/<userInfoId>/<uploadFileId>", for example "Upload/42/abc".
     */
    private static File getUploadFile(int userInfoId, String uploadFileId) {
        if (FileOps.isBlank(uploadFileId)) {
            return null;
        }
        return new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), "Upload/" + userInfoId + "/" + uploadFileId);
    }

    /**
     * Applies only in mode 1, disk usage tier 1, outside the cloud primary organization, and while
     * no confirmation token is set. It only ever moves the expiry forward to 90 days from now. An
     * expiry 10 days away becomes 90 days away, while one 120 days away is left as it is. A failed
     * save is logged and ignored.
     */
    public static void extendTrialExpiry() {
        if (InstanceConfig.getInstance().getMode() == 1
                && OrganizationManager.getDiskUsageTier() == 1
                && !InstanceConfig.isCloudPrimaryOrg()) {
            VPOrganization currentOrg = InstanceConfig.getCurrentOrganization();
            Calendar cal = Calendar.getInstance();
            if (currentOrg.getConfirmationToken() == null) {
                cal.add(Calendar.DATE, 90);
                if (currentOrg.getExpiryDate().getTime() < cal.getTimeInMillis()) {
                    currentOrg.setExpiryDate(new Timestamp(cal.getTimeInMillis()));
                    try {
                        VPOrganizationDAO.save(currentOrg);
                    } catch (PersistentException e) {
                        Log2.error(e);
                    }
                }
            }
        }
    }

    /**
     * True whenever the desktop option is on. Otherwise it accepts an unexpired decoded license,
     * or else an online license whose product code is 2 or 3. Any failure during decoding is
     * logged and gives false.
     */
    public static boolean hasValidLicense(VPUser user) {
        if (InstanceConfig.isVpDesktopEnabled()) {
            return true;
        } else {
            try {
                if (user.getLicense() != null) {
                    LicenseCodec codec = new LicenseCodec();
                    LicenseDetails licenseDetail = codec.decodeDetails(user.getInfo().getEmail(), user.getLicense());
                    if (licenseDetail != null && licenseDetail.getExpiryDate() > System.currentTimeMillis()) {
                        return true;
                    }
                }
                ProductLicense license = ProductLicense.decode(user.getInfo().getEmail(), user.getOnlineLicense());
                if (license == null) {
                    return false;
                }
                switch (license.getProductCode(true)) {
                    case 2:
                    case 3:
                        return true;
                    default:
                        return false;
                }
            } catch (Throwable t) {
                Log2.error(t);
                return false;
            }
        }
    }
}
