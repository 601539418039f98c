/*
 * Lists the users eligible for a project, each with a membership flag. A first query picks active,
 * non-system users of the current login mode and returns info id, name, email and user id; the
 * results are indexed by user id. Two more queries find users linked to the project with
 * UpdateProject set, directly or through a group, and mark the matching entries as members. Ids
 * from those queries that are not in the first list are ignored, and any exception is logged and
 * gives null.
 */
package app.handler;

import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUserInfoCriteria;
import com.vp.vpserver.server.model.VPUser_TWProjectCriteria;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.criterion.Projections;

import app.command.LdapEnabledCheck;
import app.install.TeamworkServerSetup;
import app.session.SamlLoginHandler;
import app.user.LicenseHolder;
import core.log.Log2;
import core.protocol.UserInfo;

public class ListProjectUsers extends TaskHandler<String, UserInfo[]> {

    public ListProjectUsers() {
        super(String.class);
    }

    @Override
    protected UserInfo[] handle(LicenseHolder session, String projectId) {
        try {
            Boolean ldapUser = TeamworkServerSetup.getModule().getLdapAuthentication();
            // LDAP mode is on if the module setting is true or the LDAP check reports it enabled;
            // a null setting counts as false.
            boolean isldap = ldapUser != null && ldapUser || LdapEnabledCheck.isEnabled();
            VPUserCriteria usercrit = new VPUserCriteria();
            if (isldap) {
                // isldap is always true here, so this keeps only users flagged for LDAP
                // authentication.
                usercrit.LdapAuthentication.eq(isldap);
            } else {
                // Outside LDAP mode, only users without an LDAP DN are kept, further narrowed to
                // the active identity provider.
                usercrit.LdapDN.isNull();
                SamlLoginHandler.restrictToActiveIdp(usercrit);
            }

            usercrit.setReadOnly(true);
            usercrit.SystemUser.eq(false);
            usercrit.TwActive.eq(true);
            // Active users only, with their user info
            new VPUserInfoCriteria(usercrit.createCriteria("info", "info")).active.eq(true);
            // Each row is an Object[] in this order: info id, name, email, user id. The loop below
            // reads the row by those indexes.
            usercrit.setProjection(Projections.projectionList()
                .add(Projections.property("info.userInfoId"))
                .add(Projections.property("info.name"))
                .add(Projections.property("info.email"))
                .add(Projections.property("Id"))
            );
            List projectUsers = usercrit.list();
            Object[] vals;
            UserInfo[] userInfos = new UserInfo[projectUsers.size()];
            Map<Integer, UserInfo> infoIdMap = new HashMap<Integer, UserInfo>();
            for (int i = 0; i < userInfos.length; i++) {
                vals = (Object[]) projectUsers.get(i);
                UserInfo userInfo = new UserInfo();
                userInfo.setUserId(((Number) vals[0]).intValue());
                userInfo.setName((String) vals[1]);
                userInfo.setEmail((String) vals[2]);
                int id = ((Number) vals[3]).intValue();
                userInfos[i] = userInfo;
                // Keyed by the user's own id rather than the info id, because the membership
                // queries below return user ids.
                infoIdMap.put(Integer.valueOf(id), userInfo);
            }
            // Set user status
            VPUserCriteria usercrit0 = new VPUserCriteria();
            usercrit0.setProjection(Projections.id());
            VPUser_TWProjectCriteria childcrit = usercrit0.createVPUser_TWProjectCriteria();
            childcrit.UpdateProject.eq(true);
            childcrit.createTWProjectCriteria().TwId.eq(projectId);
            // This projection replaces the one set above, so the query returns user ids.
            usercrit0.setProjection(Projections.property("Id"));
            List list = usercrit0.list();
            UserInfo userInfo;
            // Direct membership: the user-project link must have UpdateProject set for this
            // project's tw id.
            for (Object o : list) {
                int VPUser_Id = ((Number) o).intValue();
                userInfo = infoIdMap.get(VPUser_Id);
                if (userInfo != null) {
                    userInfo.setProjectMember(true);
                }
            }
            // Users that reach the project through a group
            VPUserCriteria usercrit1 = new VPUserCriteria();
            usercrit1.setProjection(Projections.id());
            VPUserGroup_TWProjectCriteria groupcrit = usercrit1.createGroupsCriteria().createVPUserGroup_TWProjectCriteria();
            groupcrit.UpdateProject.eq(true);
            groupcrit.createTWProjectCriteria().TwId.eq(projectId);
            usercrit1.setProjection(Projections.property("Id"));
            list = usercrit1.list();
            for (Object o : list) {
                int VPUser_Id = ((Number) o).intValue();
                userInfo = infoIdMap.get(VPUser_Id);
                if (userInfo != null) {
                    userInfo.setProjectMember(true);
                }
            }
            return userInfos;
        } catch (Exception ex) {
            Log2.error(ex);
            return null;
        }
    }
}
