/*
 * Read-only identity provider that OrmSessionFactory opens once per session. User and group
 * lookups go to OrmUserQuery and OrmGroupQuery. The no-argument create methods attach the
 * transaction-required command executor taken from the current Context, so those queries can run
 * on their own. The CommandContext variants and the find methods build queries with no executor.
 * Tenants are loaded by numeric organization id.
 */
package app.identity;

import com.vp.vpserver.server.model.VPOrganizationDAO;

import org.camunda.bpm.engine.identity.Group;
import org.camunda.bpm.engine.identity.GroupQuery;
import org.camunda.bpm.engine.identity.NativeUserQuery;
import org.camunda.bpm.engine.identity.Tenant;
import org.camunda.bpm.engine.identity.TenantQuery;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.identity.UserQuery;
import org.camunda.bpm.engine.impl.context.Context;
import org.camunda.bpm.engine.impl.identity.ReadOnlyIdentityProvider;
import org.camunda.bpm.engine.impl.interceptor.CommandContext;
import org.camunda.bpm.engine.impl.persistence.AbstractManager;
import org.orm.PersistentException;

import core.log.Log2;

public class OrmIdentityProvider extends AbstractManager implements ReadOnlyIdentityProvider {

    public OrmIdentityProvider() {
        super();
    }

    /**
     * Nothing is buffered or held open, so flush and close have no work to do.
     */
    @Override
    public void flush() {

    }

    @Override
    public void close() {

    }

    @Override
    public User findUserById(String userId) {
        // The query is built with no command executor, so this lookup must run while an engine
        // command is active.
        return new OrmUserQuery().userId(userId).singleResult();
    }

    @Override
    public UserQuery createUserQuery() {
        return new OrmUserQuery(Context.getProcessEngineConfiguration().getCommandExecutorTxRequired());
    }

    @Override
    public UserQuery createUserQuery(CommandContext commandContext) {
        return new OrmUserQuery();
    }

    @Override
    public NativeUserQuery createNativeUserQuery() {
        // Native user queries are not supported, and callers get null.
        return null;
    }

    @Override
    public Group findGroupById(String groupId) {
        return new OrmGroupQuery().groupId(groupId).singleResult();
    }

    @Override
    public GroupQuery createGroupQuery() {
        return new OrmGroupQuery(Context.getProcessEngineConfiguration().getCommandExecutorTxRequired());
    }

    @Override
    public GroupQuery createGroupQuery(CommandContext commandContext) {
        return new OrmGroupQuery();
    }

    @Override
    public Tenant findTenantById(String tenantId) {
        try {
            // The tenant id must parse as an integer organization id. An unparsable id or a failed
            // load is logged and yields null.
            return OrmTenant.wrap(VPOrganizationDAO.loadVPOrganizationByORMID(Integer.parseInt(tenantId)));
        } catch (NumberFormatException e) {
            Log2.error(e);
        } catch (PersistentException e) {
            Log2.error(e);
        }
        return null;
    }

    @Override
    public TenantQuery createTenantQuery() {
        return new OrmTenantQuery(Context.getProcessEngineConfiguration().getCommandExecutorTxRequired());
    }

    @Override
    public TenantQuery createTenantQuery(CommandContext commandContext) {
        return new OrmTenantQuery();
    }

    @Override
    public boolean checkPassword(String userId, String password) {
        // Every password check returns false, so no login can succeed through this provider.
        return false;
    }
}
