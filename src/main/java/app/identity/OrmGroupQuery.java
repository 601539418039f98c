/*
 * Answers the engine's group queries from the user-group tables through ORM criteria. Count and
 * list each build a fresh criteria from the filters set on the query. Count swaps in a row-count
 * projection, while list applies paging and wraps each row as an OrmGroup. A persistence failure
 * makes count log and return 0, but makes list log and throw ProcessEngineException.
 */
package app.identity;

import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserGroupDetachedCriteria;

import java.util.List;

import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.impl.GroupQueryImpl;
import org.camunda.bpm.engine.impl.Page;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;
import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import core.log.Log2;

public class OrmGroupQuery extends GroupQueryImpl {

    public OrmGroupQuery(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    public OrmGroupQuery() {
        super();
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        try {
            VPUserGroupCriteria c = buildCriteria();
            c.setProjection(Projections.rowCount());
            return ((Number) c.uniqueResult()).longValue();
        } catch (PersistentException e) {
            Log2.error(e);
        }
        // Reached only after a PersistentException, so a failed count reports zero matches.
        return 0;
    }

    @Override
    public List<Group> executeList(CommandContext commandContext, Page page) {
        try {
            VPUserGroupCriteria c = buildCriteria();
            // A null page means no paging, and every matching group is returned.
            if (page != null) {
                c.setFirstResult(page.getFirstResult());
                c.setMaxResults(page.getMaxResults());
            }
            return OrmGroup.wrapAll(c.list());
        } catch (PersistentException e) {
            Log2.error(e);
            throw new ProcessEngineException("Failed to list groups", e);
        }
    }

    /**
     * Each filter that is set on the query adds one restriction, and all of them must hold. With
     * no filters set, the criteria matches every group.
     */
    private VPUserGroupCriteria buildCriteria() throws PersistentException {
        VPUserGroupCriteria c = new VPUserGroupCriteria();
        if (getId() != null) {
            c.TwId.eq(getId());
        }
        if (getIds() != null) {
            c.TwId.in(getIds());
        }
        if (getName() != null) {
            c.Name.eq(getName());
        }
        if (getNameLike() != null) {
            c.Name.like(getNameLike());
        }
        // Membership uses a subquery. It walks from groups to users to info, keeps the groups
        // whose userInfoId equals the parsed user id, and projects their distinct Id values for
        // the outer Id filter. A non-numeric user id throws NumberFormatException.
        if (getUserId() != null) {
            VPUserGroupDetachedCriteria dc = new VPUserGroupDetachedCriteria();
            dc.createUsersCriteria().createInfoCriteria().userInfoId.eq(Integer.parseInt(getUserId()));
            dc.setProjection(Projections.distinct(Projections.property("Id")));
            c.Id.in(dc);
        }
        return c;
    }
}
