/*
 * Answers tenant queries from the organization table. Every criteria is pinned to the organization
 * id from InstanceConfig, so results never go beyond the current organization, and the name
 * filters can only narrow that further. If persistence fails, count logs and returns 0, while list
 * logs and throws ProcessEngineException.
 */
package app.identity;

import com.vp.vpserver.server.model.VPOrganizationCriteria;

import java.util.List;

import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.identity.Tenant;
import org.camunda.bpm.engine.impl.Page;
import org.camunda.bpm.engine.impl.TenantQueryImpl;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.interceptor.CommandExecutor;
import org.hibernate.criterion.Projections;
import org.orm.PersistentException;

import app.project.InstanceConfig;

import core.log.Log2;

public class OrmTenantQuery extends TenantQueryImpl {

    public OrmTenantQuery(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    public OrmTenantQuery() {
        super();
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        try {
            VPOrganizationCriteria c = buildCriteria();
            c.setProjection(Projections.rowCount());
            return ((Number) c.uniqueResult()).longValue();
        } catch (PersistentException e) {
            Log2.error(e);
        }
        return 0;
    }

    @Override
    public List<Tenant> executeList(CommandContext commandContext, Page page) {
        try {
            // The page argument is not applied, so every match is returned.
            return OrmTenant.wrapAll(buildCriteria().list());
        } catch (PersistentException e) {
            Log2.error(e);
            throw new ProcessEngineException("Failed to list tenants", e);
        }
    }

    private VPOrganizationCriteria buildCriteria() throws PersistentException {
        VPOrganizationCriteria c = new VPOrganizationCriteria();
        // This id restriction is added unconditionally. Any tenant id set on the query is not read
        // here.
        c.id.eq(InstanceConfig.getCurrentOrganizationId());
        if (getName() != null) {
            c.name.eq(getName());
        }
        if (getNameLike() != null) {
            c.name.like(getNameLike());
        }
        return c;
    }
}
