/*
 * Answers engine user queries from the user table joined to its info record. buildCriteria first
 * requires AccessTeamwork true, SystemUser false and PmViewer false. It then applies
 * SamlLoginHandler.restrictToActiveIdp and adds one restriction for each filter set on the query.
 * Count uses a row-count projection and returns 0 after a persistence error. List projects the
 * info, sorts it by name, pages it and wraps it as OrmUser, throwing ProcessEngineException on
 * failure.
 */
package app.identity;

import com.vp.vpserver.server.model.VPUserCriteria;

import java.util.List;

import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.impl.Page;
import org.camunda.bpm.engine.impl.UserQueryImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.orm.PersistentException;

import app.session.SamlLoginHandler;

import core.log.Log2;

public class OrmUserQuery extends UserQueryImpl {

    public OrmUserQuery(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    public OrmUserQuery() {
        super();
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        try {
            VPUserCriteria c = buildCriteria();
            c.setProjection(Projections.rowCount());
            return ((Number) c.uniqueResult()).longValue();
        } catch (PersistentException e) {
            Log2.error(e);
        }
        return 0;
    }

    @Override
    public List<User> executeList(CommandContext commandContext, Page page) {
        try {
            VPUserCriteria c = buildCriteria();
            // Projecting the joined info makes the list hold VPUserInfo rows, which is what
            // OrmUser.wrapAll takes.
            c.setProjection(Projections.property("info"));
            // Results are sorted by name.
            c.addOrder(Order.asc("info.name"));
            // With a page, the window is cut from the name-sorted rows. For example, firstResult
            // 20 and maxResults 10 give rows 21 to 30. A null page returns all rows.
            if (page != null) {
                c.setFirstResult(page.getFirstResult());
                c.setMaxResults(page.getMaxResults());
            }
            return OrmUser.wrapAll(c.list());
        } catch (PersistentException e) {
            Log2.error(e);
            throw new ProcessEngineException(e);
        }
    }

    private VPUserCriteria buildCriteria() throws PersistentException {
        VPUserCriteria c = new VPUserCriteria();
        c.AccessTeamwork.eq(true);
        c.SystemUser.eq(false);
        c.PmViewer.eq(false);
        SamlLoginHandler.restrictToActiveIdp(c);
        // Every info.* property used by the restrictions, the projection and the ordering resolves
        // through this alias.
        c.createAlias("info", "info");
       
        if (getId() != null) {
            // Ids are numeric user info ids. A non-numeric id throws NumberFormatException, which
            // the PersistentException handlers do not catch.
            c.add(Restrictions.eq("info.userInfoId", Integer.parseInt(getId())));
        }
        if (getIds() != null) {
            c.add(Restrictions.in("info.userInfoId", AppConfig.parseIds(getIds())));
        }
        if (getFirstName() != null) {
            c.add(Restrictions.eq("info.name", getFirstName()));
        }
        if (getFirstNameLike() != null) {
            // The pattern is used as given, so callers supply their own wildcards, such as "Jo%".
            c.add(Restrictions.like("info.name", getFirstNameLike()));
        }
        if (getEmail() != null) {
            c.add(Restrictions.eq("info.email", getEmail()));
        }
        if (getEmailLike() != null) {
            c.add(Restrictions.like("info.email", getEmailLike()));
        }
        // Joins through the user's groups and matches each group's TwId against the requested
        // group id.
        if (getGroupId() != null) {
            c.createGroupsCriteria().TwId.eq(getGroupId());
        }
        return c;
    }
}
