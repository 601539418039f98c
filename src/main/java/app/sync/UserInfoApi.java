package app.sync;

import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserDetachedCriteria;
import com.vp.vpserver.server.model.VPUserInfo;
import com.vp.vpserver.server.model.VPUserInfoCriteria;

import io.leangen.graphql.annotations.GraphQLArgument;
import io.leangen.graphql.annotations.GraphQLQuery;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.orm.PersistentException;

import app.command.LdapEnabledCheck;
import app.install.TeamworkServerSetup;
import app.repository.ProjectHandle;
import app.repository.ProjectService;
import app.session.SamlLoginHandler;

/**
 * The GraphQL query of the members (user infos) of a project.
 */
public class UserInfoApi {

	/**
	 * The active, non-system members who can sign in the way the server authenticates now (LDAP
	 * members when LDAP is on, otherwise the others within the SAML restrictions) and who are
	 * assigned to the project directly or through a group. Without a twProjectId every such member
	 * is given; an unknown project gives none. "from" leaves out infos modified before it.
	 */
	@SuppressWarnings("unchecked")
	@GraphQLQuery(name = "allVPUserInfos")
	public List<VPUserInfo> allVPUserInfos(@GraphQLArgument(name = "twProjectId") String twProjectId,
			@GraphQLArgument(name = "from") Long from) throws PersistentException {
		ProjectHandle handle = null;
		if (twProjectId != null) {
			handle = ProjectService.findProject(twProjectId, false);
			if (handle == null) {
				return new ArrayList<VPUserInfo>();
			}
		}

		VPUserCriteria prim = new VPUserCriteria();
		Boolean ldapAuth = TeamworkServerSetup.getModule().getLdapAuthentication();
		boolean ldapEnabled = (ldapAuth != null && ldapAuth) || LdapEnabledCheck.isEnabled();
		if (ldapEnabled) {
			prim.LdapAuthentication.eq(ldapEnabled);
		} else {
			prim.LdapDN.isNull();
			SamlLoginHandler.restrictToActiveIdp(prim);
		}
		prim.SystemUser.eq(false);
		VPUserInfoCriteria infoCriteria = new VPUserInfoCriteria(prim.createCriteria("info", "info"));
		infoCriteria.active.eq(true);
		if (from != null) {
			infoCriteria.modifiedAt.ge(from);
		}

		if (handle != null) {
			// users assigned to the project (or branch) directly
			VPUserDetachedCriteria projectUserCriteria = new VPUserDetachedCriteria();
			projectUserCriteria.setProjection(Projections.id());
			if (handle.getDirectProject() != null)
				projectUserCriteria.createVPUser_TWProjectCriteria().createTWProjectCriteria().TwId.eq(twProjectId);
			else
				projectUserCriteria.createVPUser_TWProjectCriteria().createTWBranchCriteria().TwId.eq(handle.getBranch().getTwId());

			// users assigned to it through a group
			VPUserDetachedCriteria groupUserCriteria = new VPUserDetachedCriteria();
			groupUserCriteria.setProjection(Projections.id());
			if (handle.getDirectProject() != null)
				groupUserCriteria.createGroupsCriteria().createVPUserGroup_TWProjectCriteria().createTWProjectCriteria().TwId.eq(twProjectId);
			else
				groupUserCriteria.createGroupsCriteria().createVPUserGroup_TWProjectCriteria().createTWBranchCriteria().TwId.eq(handle.getBranch().getTwId());

			prim.add(Restrictions.disjunction().add(Subqueries.propertyIn("Id", projectUserCriteria.getDetachedCriteria())).add(
					Subqueries.propertyIn("Id", groupUserCriteria.getDetachedCriteria())));
		}

		prim.setProjection(Projections.property("info"));
		return (List<VPUserInfo>) prim.list();
	}
}
