/*
 * Manages server user accounts through the persistence layer: it lists users and groups as
 * protocol objects, checks logins, changes passwords, runs the invite and accept flow, and writes
 * license strings onto users. The invite path goes from inviteUser, which creates or reactivates a
 * VPUser, to a unique invite code, a save through VPUserDAO and sendInviteEmail; acceptInvite
 * later activates the user, notifies the inviter and refreshes project hashes. The license helpers
 * share getEvaluationExpiry, which reads the organization's signed evaluation date and may rewrite
 * it. Each instance keeps the TeamworkService given to its constructor and exposes it through
 * getContext.
 */
package app.command;

import com.vp.vpserver.server.admin.rest.MemberResource;
import com.vp.vpserver.server.jsp.UserRightInfo;
import com.vp.vpserver.server.model.Saml2IdP;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWPublisherViewer;
import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPRoleCriteria;
import com.vp.vpserver.server.model.VPServer;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDAO;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.model.VPUserInfoDAO;
import com.vp.vpserver.server.model.VPUser_TWProject;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Matcher;

import javax.mail.internet.InternetAddress;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.config.IdSequence;
import app.config.ProgressReporter;
import app.config.TemplateLoader;
import core.protocol.GroupInfo;
import core.protocol.SaveResult;
import core.protocol.UserInfo;
import app.install.AuthConfig;
import app.notify.AuthorLookupMapper;
import app.project.GoogleAuthUtil;
import app.project.InstanceConfig;
import app.project.MailBody;
import app.project.MailMessage;
import app.project.MailSender;
import app.project.PasswordDecryptor;
import app.report.RefreshHashService;
import app.project.UserLookup;
import app.session.SamlLoginHandler;
import app.user.DiagramLookup;
import app.user.LicenseHolder;
import common.codec.Base64Codec;
import core.util.FileHasher;
import common.util.IdGenerator;
import core.log.Log2;
import common.version.VersionConstants;

public class UserManager {

    /**
     * listUsers leaves out the user whose email equals this value.
     */
    public static final String ADMIN_LOGIN = "Admin";

    /**
     * Shared source for generateRandomCode and randomInt, so invite codes are not drawn from a
     * predictable generator.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Passing null for all three filters means no restriction on LDAP, viewer or system-user
     * flags.
     */
    public UserInfo[] listUsers() throws PersistentException {
        return listUsers(null, null, null);
    }

    /**
     * The query always keeps to the active IdP, leaves out the admin email, and keeps users that
     * are either active or holding an unaccepted invite. The LDAP filter is applied only for TRUE,
     * while the viewer and system-user filters are applied for either TRUE or FALSE.
     */
    public UserInfo[] listUsers(Boolean showLdapAuthentication, Boolean showPmViewer, Boolean showSystemUser) throws PersistentException {
        VPUserCriteria crit = new VPUserCriteria();
        SamlLoginHandler.restrictToActiveIdp(crit);
        crit.createInfoCriteria().email.ne(ADMIN_LOGIN);

        // A user whose TwActive is false still appears when AcceptInviteAt is null and inviteCode
        // is set, so pending invitees are listed next to active members.
        crit.add(Restrictions.disjunction()
                .add(Restrictions.eq("TwActive", true))
                .add(Restrictions.conjunction()
                        .add(Restrictions.isNull("AcceptInviteAt"))
                        .add(Restrictions.isNotNull("inviteCode"))));

        // FALSE behaves like null here: it does not limit the result to non-LDAP users.
        if (showLdapAuthentication != null && showLdapAuthentication){
            crit.LdapAuthentication.eq(showLdapAuthentication);
        }

        if (showPmViewer != null){
            crit.PmViewer.eq(showPmViewer.booleanValue());
        }

        if (showSystemUser != null){
            crit.SystemUser.eq(showSystemUser.booleanValue());
        }

        return toUserInfos(crit.listVPUser());
    }

    /**
     * Only groups that are both active and not deleted are returned.
     */
    public GroupInfo[] listUserGroups() throws PersistentException {
        VPUserGroupCriteria crit = new VPUserGroupCriteria();
        crit.Active.eq(true);
        crit.Deleted.eq(false);

        return toGroupInfos(crit.listVPUserGroup());
    }

    /**
     * Copies only the id and name of each group; other group fields are not carried over.
     */
    private GroupInfo[] toGroupInfos(VPUserGroup[] groups){
        GroupInfo[] result = new GroupInfo[groups.length];
        for (int i=0;i<result.length;i++){
            result[i]  = new GroupInfo();
            result[i].setTwId(groups[i].getTwId());
            result[i].setName(groups[i].getName());
        }
        return result;
    }

    /**
     * Returns null, not an empty array, when the query yields null, so callers of listUsers may
     * receive null.
     */
    private UserInfo[] toUserInfos(VPUser[] users){
        UserInfo[] result = null;
        if (users != null) {
            result = new UserInfo[users.length];
            for (int i=0; i<result.length; i++) {
                VPUser user = users[i];
                UserInfo dto = new UserInfo();
                result[i] = dto;

                dto.setActive(user.getInfo().getActive());
                dto.setTwId(user.getTwId());
                dto.setName(user.getInfo().getName());
                dto.setEmail(user.getInfo().getEmail());
                dto.setInviteCode(user.getInviteCode());
                dto.setAcceptInviteAt(user.getAcceptInviteAt() == null ? null : user.getAcceptInviteAt().getTime());
                // The password is always blanked, so the returned objects never carry a stored
                // password or hash.
                dto.setPassword(null);

                // list the rights this user have
                UserPermissions permissions = new UserPermissions(user);
                // Six fixed rights, in this order, each labelled and read from UserPermissions
                // built on the same user.
                dto.setRights(new UserRightInfo[] {
                    new UserRightInfo("Create user", permissions.isCreateUser()),
                    new UserRightInfo("Update user", permissions.isUpdateUser()),
                    new UserRightInfo("Delete user", permissions.isDeleteUser()),
                    new UserRightInfo("Create project", permissions.isCreateTwProject()),
                    new UserRightInfo("Update project", permissions.isUpdateTwProject()),
                    new UserRightInfo("Delete project", permissions.isDeleteTwProject())
                });
            }
        }
        return result;
    }

    /**
     * Looks up stringIn as an email and returns the user only if both the info and TwActive flags
     * are set. Viewers are refused unless productName is "web" or "android". When
     * isPasswordRequired is false, any such user passes without a password. Otherwise users
     * flagged with getIsVPTSPassword are checked against a Base64-stored plain value using
     * password or oldPw, and all other users are checked by hashing passwordFromRequest. Returns
     * null on any mismatch.
     */
    public VPUser authenticateUser(String stringIn, String oldPw, String password, String passwordFromRequest, String productName, boolean isPasswordRequired) throws PersistentException {
        VPUser ret = null;

        if (stringIn != null){
            // With a password required, at least one of oldPw or password must be given;
            // passwordFromRequest alone does not get past this check.
            if(!isPasswordRequired || oldPw != null || password != null){
                VPUser user = findUserByEmail(stringIn);
                if (Log2.isDebugEnabled()) {
                    Log2.debug("debug: getUser " + user);
                }

                // This flag only lifts the viewer refusal below; it does not skip the password
                // comparison.
                boolean passwordCheckFree = "web".equals(productName) || "android".equals(productName);

                if (user != null && user.getInfo().getActive() && user.getTwActive()) {
                    if( !passwordCheckFree && user.getPmViewer() ) {
                        return null;
                    }

                    if(!isPasswordRequired){
                        ret = user;
                    }else{
                        // The stored value is decoded twice, once with the default charset and
                        // once as UTF-8; the UTF-8 result is the one compared.
                        if(user.getIsVPTSPassword()){
                            String tempOldPw = user.getPassword();
                            String oldPwUtf8 = user.getPassword();

                            // If decoding returns null, the raw stored string is kept as the
                            // comparison value.
                            byte[] ba = Base64Codec.decode(tempOldPw);
                            if(ba != null)
                                tempOldPw = new String(ba);

                            try {
                                if(oldPwUtf8 != null){
                                    ba = Base64Codec.decode(oldPwUtf8);
                                    if(ba != null)
                                        oldPwUtf8 = new String(ba, "UTF-8");
                                }else{
                                    oldPwUtf8 = tempOldPw;
                                }
                            } catch (UnsupportedEncodingException e) {
                                Log2.error(e);
                            }

                            // password takes priority over oldPw. oldPw is compared with the
                            // stored value as it is, still encoded, with no decoding.
                            if(password != null){

                                String tempPw = oldPwUtf8;
                                if(tempPw == null){
                                    tempPw = tempOldPw;
                                    if (Log2.isDebugEnabled()) {
                                        Log2.debug("debug: getUser A");
                                    }
                                }
                                // Exact, case-sensitive match against the decoded stored value.
                                if(password.equals(tempPw)){
                                    ret = user;

                                    if (Log2.isDebugEnabled()) {
                                        Log2.debug("debug: getUser B");
                                    }
                                }
                            }else
                            if(oldPw != null){

                                if(oldPw.equals(user.getPassword()))
                                    ret = user;

                                if (Log2.isDebugEnabled()) {
                                    Log2.debug("debug: getUser C " + (oldPw.equals(user.getPassword())));
                                }
                            }
                        }else{
                            // Only passwordFromRequest is used here; password and oldPw play no
                            // part for hashed-password users.
                            if(FileHasher.hash(passwordFromRequest).equals(user.getPassword())){
                                ret = user;
                            }
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Matches the email case-insensitively within the active IdP and returns the first row, or
     * null when nothing matches.
     */
    VPUser findUserByEmail(String email) throws PersistentException {
        VPUserCriteria crit = new VPUserCriteria();
        SamlLoginHandler.restrictToActiveIdp(crit);
        crit.createInfoCriteria().add(Restrictions.eq("email", email).ignoreCase());
        crit.setMaxResults(1);
        VPUser[] users = crit.listVPUser();
        return (users != null && users.length > 0) ? users[0] : null;
    }

    private TeamworkService context = null;

    public TeamworkService getContext() {
        return context;
    }

    public UserManager(TeamworkService context) {
        this.context = context;
    }

    /**
     * Both passwords arrive encrypted and are decrypted with PasswordDecryptor. A null oldPassword
     * skips verification entirely. Returns a failure result for a wrong old password or an unknown
     * email, a success result after saving, and null if a PersistentException is caught.
     */
    public SaveResult changePassword(LicenseHolder lic, String email, String password, String oldPassword) {
        SaveResult ret = null;
        try {
            VPUser user = UserLookup.findByEmail(email);
            if(user != null){
                if(oldPassword != null)
                {
                    String oldP = PasswordDecryptor.decrypt(oldPassword);
                    // For legacy-flagged users the decrypted old password is compared with the
                    // stored value directly; for all others its hash is compared.
                    if(!(user.getIsVPTSPassword() ? oldP : FileHasher.hash(oldP)).equals(user.getPassword()))
                    {
                        ret = new SaveResult();
                        ret.setSuccess(false);
                        ret.setMessage("Old password not match.");
                    }
                }

                if(ret == null){
                    // The new password is stored as a hash and the legacy flag is cleared, so
                    // later logins take the hashed branch of authenticateUser.
                    password = FileHasher.hash(PasswordDecryptor.decrypt(password));
                    user.setPassword(password);
                    user.setIsVPTSPassword(false);

                    VPUserDAO.save(user);
                    // The refresh runs only after the save, so the lookup sees the new password.
                    DiagramLookup.getInstance().refresh(lic, true);

                    ret = new SaveResult();
                    ret.setSuccess(true);

                    // Passes the email and the new hash, not the plain password, to the progress
                    // reporter.
                    ProgressReporter.getInstance().updatePassword(user.getInfo().getEmail(), password);
                }
            }else{
                ret = new SaveResult();
                ret.setSuccess(false);
                ret.setMessage("User cannot be found on the server.");
            }
        } catch (PersistentException e) {
            Log2.error(e);
        }
        return ret;
    }

    /**
     * The email is trimmed and lowercased first. An active user with a pending invite gets the
     * same invite code re-sent. An active viewer is turned into a member. Any other active user
     * yields null. A missing or inactive user is created or reused, given a fresh code, activated,
     * saved and emailed.
     */
    public static VPUser inviteUser(String host, VPUser inviter, String name, String email, String messageToInvitee) throws Exception {
        if (email != null) {
            // A null email is passed on to the lookup unchanged.
            email = email.trim().toLowerCase();
        }

        VPUser invitee = UserLookup.findByEmail(email);
        if (invitee != null && invitee.getTwActive()){
            // Pending means a code exists and the invite was never accepted. The existing code is
            // re-sent, so links already mailed stay valid. name must be non-null here.
            if (invitee.getInviteCode() != null && invitee.getAcceptInviteAt() == null){
                if (!name.equals(invitee.getInfo().getName())) {
                    invitee.getInfo().setName(name);
                    VPUserDAO.save(invitee);
                }

                sendInviteEmail(host, inviter, invitee, messageToInvitee);
            }else{
                // Active users who are not viewers fall through to return null below without any
                // change.
                if (invitee.getPmViewer()){
                    invitee.getInfo().setName(name);
                    invitee.setPmViewer(false);
                    invitee.setTwActive(true);
                    invitee.setAccessTeamwork(true);
                    invitee.getInfo().setModifiedAt(System.currentTimeMillis());

                    String inviteCode;
                    VPUserCriteria userCriteria;
                    // Keeps drawing 16-character codes until a row-count query finds no user
                    // holding that code, which keeps findUserByInviteCode's unique lookup sound.
                    do {
                        inviteCode = generateRandomCode(16);

                        userCriteria = new VPUserCriteria();
                        userCriteria.inviteCode.eq(inviteCode);
                        userCriteria.setProjection(Projections.rowCount());
                    } while (((Number) userCriteria.uniqueResult()).intValue() != 0);

                    invitee.setInviteCode(inviteCode);
                    invitee.setInvitedByVPUserId(inviter.getId());
                    // Picks the earliest acceptance time among the user's publisher-viewer
                    // records. For example, with records accepted at times 5 and 3, the value 3 is
                    // used.
                    Date acceptInviteAt = null;
                    TWPublisherViewer[] r = invitee.publisherViewers.toArray();
                    for(TWPublisherViewer v : r) {
                        if(v.getAcceptInviteAt() != null) {
                            if(acceptInviteAt == null || v.getAcceptInviteAt().before(acceptInviteAt)) {
                                acceptInviteAt = v.getAcceptInviteAt();
                            }
                        }
                    }

                    boolean alreadyAccepted = acceptInviteAt != null;
                    // A viewer who already accepted a publisher invitation becomes a full member
                    // at once, with an online license and no email. Otherwise the user stays
                    // inactive until the invite is accepted.
                    if(alreadyAccepted) {
                        assignOnlineLicense(invitee);
                        invitee.setAcceptInviteAt(new Timestamp(acceptInviteAt.getTime()));
                        invitee.getInfo().setActive(true);
                        invitee.setCreateTWProject(InstanceConfig.getCurrentOrganization().getAllowCreateProject());
                        invitee.setCreateUser(InstanceConfig.canCreateMember());
                        invitee.setUpdateTWProject(false);

                    } else {
                        invitee.setAcceptInviteAt(null);
                        invitee.getInfo().setActive(false);
                        // The email is sent before the save, so if sending throws, the viewer
                        // conversion is not saved.
                        sendInviteEmail(host, inviter, invitee, messageToInvitee);
                    }
                    VPUserDAO.save(invitee);

                    if(alreadyAccepted) {
                        // Runs only for an already accepted viewer, and only after the save.
                        MemberResource.updateNewUserLicense(invitee.getInfo().getUserInfoId());
                    }
                    AuthorLookupMapper.refresh();

                    return invitee;
                }
                return null;
            }
        } else {
            // A non-null invitee at this point is an existing user whose TwActive is false; it
            // keeps its ids and role.
            if (invitee == null){
                invitee = createUser(email);
                // createUser returns null when the email's domain is not allowed, and the invite
                // stops there.
                if (invitee == null) {
                    return null;
                }

                invitee.getInfo().setName(name);

                // A new user gets a fresh info id, twId and random password. That password stays
                // in place until acceptInvite or changePassword replaces it.
                int uniqueInfoId = IdSequence.getInstance().nextId();

                invitee.getInfo().setUserInfoId(uniqueInfoId);
                invitee.setPassword(IdGenerator.generatePassword());
                invitee.setTwId(IdGenerator.generate());
                // Signs the twId with the same fixed constant that getEvaluationExpiry and
                // isEvaluationActive treat as a special value.
                invitee.setClientEvalExpiryDate(Signatures.sign(invitee.getTwId(), 17164671205000L));
                //Assign default role
                VPRoleCriteria roleCri = new VPRoleCriteria();
                // New users get the role named "User".
                roleCri.Name.eq("User");

                invitee.setvPRole(roleCri.uniqueVPRole());
            }

            String inviteCode;
            VPUserCriteria userCriteria;
            do {
                inviteCode = generateRandomCode(16);

                userCriteria = new VPUserCriteria();
                userCriteria.inviteCode.eq(inviteCode);
                userCriteria.setProjection(Projections.rowCount());
            } while (((Number) userCriteria.uniqueResult()).intValue() != 0);

            invitee.setTwActive(true);
            invitee.setAccessTeamwork(true);
            invitee.getInfo().setActive(true);
            invitee.getInfo().setModifiedAt(System.currentTimeMillis());
            invitee.setInviteCode(inviteCode);
            // Clearing the acceptance lets findUserByInviteCode find this user when showAcceptUser
            // is false.
            invitee.setAcceptInviteAt(null);
            invitee.setInvitedByVPUserId(inviter.getId());
            // Records the active SAML IdP on the invitee when one exists.
            Saml2IdP idp = SamlLoginHandler.findActiveIdp();
            if (idp != null) {
                invitee.setSaml2IdPId(idp.getId());
            }
            // The email is sent only after the save succeeds, so the link's code is already
            // stored.
            VPUserDAO.save(invitee);

            sendInviteEmail(host, inviter, invitee, messageToInvitee);
            AuthorLookupMapper.refresh();

            return invitee;
        }

        // Reached only by the pending-invite resend branch, so a resend returns null even though
        // an email was sent.
        return null;
    }

    /**
     * Picks the template pair by mode, works out the base URL, fills the placeholders and sends
     * the mail. Index 0 is used as the text body and index 1 as the HTML body.
     */
    public static void sendInviteEmail(String host, VPUser inviter, VPUser invitee, String messageToInvitee) throws Exception {
        String[] messages;
        if(InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD)
        {
            messages = TemplateLoader.getInstance().loadTemplates("invite.txt", "invite.html");
        } else {
            messages = TemplateLoader.getInstance().loadTemplates("invite2.txt", "invite2.html");
        }

        String baseUrl;
        if(InstanceConfig.getInstance().getMode() != InstanceConfig.MODE_CLOUD) {
            baseUrl = InstanceConfig.getDefaultBaseUrl();
            if(baseUrl != null) {
                baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length()-1) :  baseUrl;
            } else {
                if(host != null) {
                    baseUrl = host;
                } else {
                    baseUrl = "https://" + InstanceConfig.getCurrentOrganization().getDomain();
                }
            }
        } else {
            baseUrl = "https://" + InstanceConfig.getCurrentOrganization().getDomain();
        }

        // The note stays empty for a null or blank message. & is replaced first so that the
        // entities added afterwards are not escaped again; for example "a<b" becomes "a&lt;b".
        String note = "";
        if (messageToInvitee != null && messageToInvitee.trim().length() != 0){
            note = "\nNote from " + inviter.getInfo().getName().replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
                    +"\n" + messageToInvitee.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
        }

        for (int index = 0; index < messages.length; index++){
            if(InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD) {
                // quoteReplacement makes $ and \ in the values literal, so a name containing "$1"
                // is inserted as written.
                messages[index] = messages[index].replaceAll("\\$\\{imagePath\\}", Matcher.quoteReplacement("https://online.visual-paradigm.com/images"));
                messages[index] = messages[index].replaceAll("\\$\\{workspaceId\\}", Matcher.quoteReplacement(InstanceConfig.getCurrentOrganization().getWorkspaceId()));
            }else{
                messages[index] = messages[index].replaceAll("\\$\\{imagePath\\}", Matcher.quoteReplacement(baseUrl + "/images"));
            }
            messages[index] = messages[index].replaceAll("\\$\\{userName\\}", Matcher.quoteReplacement(invitee.getInfo().getName()));
            messages[index] = messages[index].replaceAll("\\$\\{inviteBy\\}", Matcher.quoteReplacement(inviter.getInfo().getName()));
            // The accept link carries the invite code as its code parameter.
            messages[index] = messages[index].replaceAll("\\$\\{acceptLink\\}", Matcher.quoteReplacement(baseUrl + "/initaccount.jsp?code=" + invitee.getInviteCode()));
            messages[index] = messages[index].replaceAll("\\$\\{note\\}", Matcher.quoteReplacement(note));
        }

        VPServer vpServer = AuthConfig.getServer();

        InternetAddress fromAddress;
        String subject;
        if(InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD) {
            // In cloud mode the sender gets a display name and a different subject is used.
            fromAddress = new InternetAddress(vpServer.getMailServerEmail(), "Visual Paradigm Online");
            subject  = "Visual Paradigm Online account invitation";
        } else {
            fromAddress = new InternetAddress(vpServer.getMailServerEmail());
            subject = "Visual Paradigm Teamwork Server account invitation";
        }
        MailMessage mailMessage = new MailMessage();
        mailMessage.toRecipients = new InternetAddress[] { new InternetAddress(invitee.getInfo().getEmail()) };
        mailMessage.subject = subject;
        mailMessage.body = new MailBody(mailMessage);
        mailMessage.body.text = messages[0];
        mailMessage.body.html = messages[1];
        mailMessage.sender = fromAddress;
        // Replies go to the inviter, not to the server mailbox.
        mailMessage.replyTo = new InternetAddress(inviter.getInfo().getEmail(),inviter.getInfo().getName());
        MailSender.send(mailMessage);
    }

    /**
     * For each character, one of three classes is chosen with equal chance, then a character
     * uniformly within it, so digits make up about a third of the output rather than 10 of 62
     * characters. A length of 16 gives 16 characters from a-z, A-Z and 0-9.
     */
    public static String generateRandomCode(int length) {
        StringBuffer ret = new StringBuffer(length);
        for(int i = 0; i < length; i ++) {
            char ch;
            switch(randomInt(3)) {
              case 0:
                // nextDouble is below 1, so the offset is 0 to 25 and the result stays within 'a'
                // to 'z'.
                ch = (char)('a' + (int)(RANDOM.nextDouble()*26));
                break;
              case 1:
                ch = (char)('A' + (int)(RANDOM.nextDouble()*26));
                break;
              default:
                ch = (char)('0' + (int)(RANDOM.nextDouble()*10));
                break;
            }
            ret.append(ch);
        }

        return ret.toString();
    }

    /**
     * Gives 0 to max-1 for a positive max; for example, max 3 gives 0, 1 or 2.
     */
    public static int randomInt(int max) {
        return (int)(RANDOM.nextDouble() * max);
    }

    /**
     * Only active users with Teamwork access match. showAcceptUser false further limits the result
     * to unaccepted invites. uniqueVPUser relies on codes being unique, which the generation loops
     * ensure.
     */
    public static VPUser findUserByInviteCode(String inviteCode, boolean showAcceptUser) throws PersistentException{
        VPUserCriteria crit = new VPUserCriteria();
        crit.inviteCode.eq(inviteCode);
        crit.TwActive.eq(true);
        crit.AccessTeamwork.eq(true);
        if (!showAcceptUser){
            crit.AcceptInviteAt.isNull();
        }
        return crit.uniqueVPUser();
    }

    /**
     * @param user VPUser
     * @param name user input or null
     * @param password user input or null
     * @param googleTokenId Google token or null
     */
    public static String acceptInvite(VPUser user, String name, String password, String googleTokenId) throws Exception{
        // One timestamp is used for the modification time, the acceptance time and the project
        // refreshes.
        long now = System.currentTimeMillis();

        // The user update is committed as a single transaction; on any failure it is rolled back
        // and the exception is rethrown before any mail is sent.
        PersistentTransaction persistentTransaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
        try {
            // A supplied name is ignored when signing in with a Google token.
            if(name != null && name.trim().length() > 0 && googleTokenId == null) {
                user.getInfo().setName(name);
            }
            user.getInfo().setActive(true);
            user.getInfo().setModifiedAt(now);
            // Grants the same rights as the viewer-upgrade branch of inviteUser.
            user.setCreateTWProject(InstanceConfig.getCurrentOrganization().getAllowCreateProject());
            user.setCreateUser(InstanceConfig.canCreateMember());
            user.setUpdateTWProject(false);
            user.setAcceptInviteAt(new Timestamp(now));

            // A Google token links the account and skips the password. A blank password keeps the
            // existing one.
            if (googleTokenId != null) {
                GoogleAuthUtil.linkGoogleAccount(user, googleTokenId);
            }else{
                if (password != null && password.trim().length() > 0) {
                    user.setPassword(FileHasher.hash(password));
                }
            }

            VPUserDAO.save(user);
            persistentTransaction.commit();
        } catch (Exception e) {
            persistentTransaction.rollback();
            throw e;
        }

        // The inviter notification runs after the commit. Any failure, including a null inviter
        // id, is logged and does not undo the acceptance.
        try {
            String[] messages = TemplateLoader.getInstance().loadTemplates("accept.txt", "accept.html");
            VPUser inviter = VPUserDAO.loadVPUserByORMID(user.getInvitedByVPUserId().intValue());
            for (int index = 0; index < messages.length; index++){
                final String imagePath = "https://online.visual-paradigm.com/images";
                messages[index] = messages[index].replaceAll("\\$\\{imagePath\\}", Matcher.quoteReplacement(imagePath));
                messages[index] = messages[index].replaceAll("\\$\\{userName\\}", Matcher.quoteReplacement(inviter.getInfo().getName()));
                messages[index] = messages[index].replaceAll("\\$\\{invitee\\}", Matcher.quoteReplacement(user.getInfo().getName()));
            }

            VPServer vpServer = AuthConfig.getServer();

            InternetAddress fromAddress;
            if(InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD) {
                fromAddress = new InternetAddress(vpServer.getMailServerEmail(), "Visual Paradigm Online");
            } else {
                fromAddress = new InternetAddress(vpServer.getMailServerEmail());
            }

            MailSender.send(inviter.getInfo().getEmail(), "Visual Paradigm Online account invitation accepted", messages[0], messages[1], fromAddress);
        } catch (Throwable e) {
            Log2.error(e);
        }

        // Refreshes every non-deleted project the user reaches, whether directly or through
        // groups; a project reached both ways is refreshed twice.
        VPUser_TWProject[] assignProjects = user.vPUser_TWProject.toArray();
        if (assignProjects != null) {
            for (VPUser_TWProject u: assignProjects) {
                TWProject p = u.gettWProject();
                if (p != null && !p.getDeleted()) {
                    RefreshHashService.getInstance().refreshProject(p.getProjectId(), now, null);
                }
            }
        }
        VPUserGroup[] groups = user.groups.toArray();
        if (groups != null) {
            for (VPUserGroup g: groups) {
                VPUserGroup_TWProject[] assignProjects2 = g.vPUserGroup_TWProject.toArray();
                if (assignProjects2 != null) {
                    for (VPUserGroup_TWProject v: assignProjects2) {
                        TWProject p = v.gettWProject();
                        if (p != null && !p.getDeleted()) {
                            RefreshHashService.getInstance().refreshProject(p.getProjectId(), now, null);
                        }
                    }
                }
            }
        }

        // The license update runs last, and the method always returns null.
        MemberResource.updateNewUserLicense(user.getInfo().getUserInfoId());

        return null;
    }

    /**
     * Returns true once the mail is sent and false on any Throwable, which is logged. The reset
     * link always uses https and the organization domain, whatever the mode.
     */
    public static boolean sendForgotPasswordEmail(String name, String email, String code){
        try {

            String[] messages = TemplateLoader.getInstance().loadTemplates("forgotPw.txt", "forgotPw.html");
            for (int index = 0; index < messages.length; index++){

                final String imagePath = "https://online.visual-paradigm.com/images";
                messages[index] = messages[index].replaceAll("\\$\\{imagePath\\}", Matcher.quoteReplacement(imagePath));
                messages[index] = messages[index].replaceAll("\\$\\{userName\\}", Matcher.quoteReplacement(name));
                messages[index] = messages[index].replaceAll("\\$\\{resetLink\\}", Matcher.quoteReplacement("https://"
                        + InstanceConfig.getCurrentOrganization().getDomain()+ "/ForgotPwServlet?code=" + code));
            }

            VPServer vpServer = AuthConfig.getServer();

            InternetAddress fromAddress;
            if(InstanceConfig.getInstance().getMode() == InstanceConfig.MODE_CLOUD) {
                fromAddress = new InternetAddress(vpServer.getMailServerEmail(), "Visual Paradigm Online");
            } else {
                fromAddress = new InternetAddress(vpServer.getMailServerEmail());
            }

            MailSender.send(email, "Reset Visual Paradigm Online account password", messages[0], messages[1], fromAddress);

            return true;
        } catch (Throwable e) {
            Log2.error(e);
        }
        return false;
    }

    /**
     * Generates fresh values for both the vpId and the baggage id.
     */
    public static VPUser createUser(String email) {
        return createUser(email, IdGenerator.generate(), IdGenerator.generate());
    }

    /**
     * Returns an unsaved user, or null when the email is not allowed. Mode value 1 gets an online
     * license; any other mode gets a 30-day trial.
     */
    public static VPUser createUser(String email, String vpId, String baggageId) {
        if(!InstanceConfig.isEmailAllowed(email)) {
            Log2.warn("Create user failed, email " + email + " are not within: " + InstanceConfig.getCurrentOrganization().getRestrictedEmailDomains());
            return null;
        }
        VPUser user = VPUserDAO.createVPUser();

        VPUserInfo info = VPUserInfoDAO.createVPUserInfo();

        info.setEmail(email);
        info.setVpId(vpId);
        info.setBaggageId(baggageId);

        user.setInfo(info);

        if (InstanceConfig.getInstance().getMode() == 1) {
            assignOnlineLicense(user);
        } else {
            setTrialLicense(user, 30);
        }

        // Task notifications are on by default for new users.
        user.setEnableTaskNotify(true);
        return user;
    }

    /**
     * Writes an encoded trial license with an expiry of now plus the given days; for example, 30
     * days adds 2,592,000,000 ms.
     */
    public static void setTrialLicense(VPUser user, int days) {
        LicenseDetails licenseDetails = new LicenseDetails();
        licenseDetails.setType(1);
        licenseDetails.setEdition(14);
        licenseDetails.setVersion(VersionConstants.VERSION);
        String email = user.getInfo().getEmail();
        licenseDetails.setEmail(email);

        long date = System.currentTimeMillis();
        // The 1000L makes the last multiplication long; the product before it is computed as an
        // int.
        date += (days * 24 * 60 * 60 * 1000L); //add trial period

        licenseDetails.setExpiryDate(date);

        // put trial license in user's license field
        user.setLicense(new LicenseCodec().encodeDetails(email, licenseDetails));
    }

    /**
     * Encodes a non-evaluation online license for the user's email and stores it on the user.
     */
    private static void assignOnlineLicense(VPUser user) {
        ProductLicense pl = new ProductLicense();
        pl.setEvaluation(false);
        pl.setEdition(0);
        pl.setEmail(user.getInfo().getEmail());

        user.setOnlineLicense(pl.encode(user.getInfo().getEmail()));
    }

    /**
     * Same fields as setTrialLicense, but the expiry comes from getEvaluationExpiry, which may
     * rewrite and save the organization.
     */
    public static void assignEvaluationLicense(VPUser user) throws PersistentException  {
        LicenseDetails licenseDetails = new LicenseDetails();
        licenseDetails.setType(1);
        licenseDetails.setEdition(14);
        licenseDetails.setVersion(VersionConstants.VERSION);
        String email = user.getInfo().getEmail();
        licenseDetails.setEmail(email);

        long date = getEvaluationExpiry();
        licenseDetails.setExpiryDate(date);

        // put trial license in user's license field
        user.setLicense(new LicenseCodec().encodeDetails(email, licenseDetails));
    }

    /**
     * Decodes the existing online license, or starts a new one if decoding yields null. It marks
     * the license as evaluation, clears the evaluation edition, and sets the end date only when
     * none exists, so a renewal never moves an existing end date.
     */
    public static void refreshOnlineLicense(VPUser user) throws PersistentException {
        ProductLicense pl;
        String strLic = user.getOnlineLicense();

        pl = ProductLicense.decode(user.getInfo().getEmail(), strLic);
        if(pl == null) {
            pl = new ProductLicense();
            pl.setEmail(user.getInfo().getEmail());
        }

        pl.setEvaluation(true);
        pl.setEvaluationEdition(null);
        if(pl.getEvaluationEndDate() == null) {
            pl.setEvaluationEndDate(getEvaluationExpiry());
        }

        user.setOnlineLicense(pl.encode(user.getInfo().getEmail()));
    }

    /**
     * renewLicense, renewOnlineLicense and resetOnlineLicense all delegate to refreshOnlineLicense
     * with no further change.
     */
    public static void renewLicense(VPUser user) throws PersistentException {
        refreshOnlineLicense(user);
    }

    public static void renewOnlineLicense(VPUser user) throws PersistentException {
        refreshOnlineLicense(user);
    }

    public static void resetOnlineLicense(VPUser user) throws PersistentException {
        refreshOnlineLicense(user);
    }

    /**
     * A missing or unverifiable organization date gives the current time. The special constant is
     * replaced by now plus 30 days, re-signed and saved, so later calls return the stored date.
     */
    private static long getEvaluationExpiry() throws PersistentException {
        long date;
        VPOrganization org = InstanceConfig.getCurrentOrganization();
        String expiryDate = org.getEvaluationExpiryDate();
        if(expiryDate != null){
            Long d = Signatures.verifyTimestamp(org.getName(), expiryDate);
            if (d != null) {
                date = d;
                if(d == 17164671205000L) {
                    date = System.currentTimeMillis();
                    date += (30 * 24 * 60 * 60 * 1000L);
                    org.setEvaluationExpiryDate(Signatures.sign(org.getName(), date));
                    VPOrganizationDAO.save(org);
                }
            }else{
                date = System.currentTimeMillis();
            }
        } else {
            date = System.currentTimeMillis();
        }

        return date;
    }

    /**
     * Returns false when there is no date or verification fails, and true for the special
     * constant. Otherwise more than 60,000 ms must remain; for example, an expiry 30 seconds away
     * gives false.
     */
    public static boolean isEvaluationActive() {
        boolean active = false;
        VPOrganization org = InstanceConfig.getCurrentOrganization();
        String expiryDate = org.getEvaluationExpiryDate();
        if(expiryDate != null) {
            Long d = Signatures.verifyTimestamp(org.getName(), expiryDate);
            if (d != null) {
                if (d == 17164671205000L) {
                    active = true;
                }else{
                    active = d > System.currentTimeMillis() + 60000L;
                }
            }else{
                active = false;
            }
        }
        return active;
    }
}
