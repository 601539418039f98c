/*
 * Exposes a VPOrganization as a read-only engine Tenant. The id is the organization's id as a
 * string, the name passes through, and both setters ignore their argument. wrapAll wraps each
 * organization in input order.
 */
package app.identity;

import com.vp.vpserver.server.model.VPOrganization;

import java.util.ArrayList;
import java.util.List;

import org.camunda.bpm.engine.identity.Tenant;

public class OrmTenant implements Tenant {
    private VPOrganization organization;

    private OrmTenant(VPOrganization organization) {
        this.organization = organization;
    }

    public static Tenant wrap(VPOrganization organization) {
        return new OrmTenant(organization);
    }

    public static List<Tenant> wrapAll(List<VPOrganization> organizations) {
        List<Tenant> result = new ArrayList<Tenant>();
        for (VPOrganization o : organizations) {
            result.add(wrap(o));
        }
        return result;
    }

    @Override
    public void setId(String id) {
    }

    @Override
    public String getId() {

        return String.valueOf(organization.getId());
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public String getName() {

        return organization.getName();
    }

}
