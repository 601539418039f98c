/*
 * Deletes one organization through OrganizationManager and resets IdSequence after a successful
 * delete. Unless the caller asked for a synchronous result, it reports d or e for the domain.
 */
package app.admin;

import app.config.IdSequence;
import app.config.OrganizationManager;
import app.config.ProgressReporter;

import core.log.Log2;

class DeleteOrganizationTask implements Runnable {
    private final int orgId;
    private final boolean sync;
    private final String domain;
    /**
     * Package-visible so the service can read the outcome after run returns.
     */
    boolean deleted;
    
    DeleteOrganizationTask(DeleteOrganizationService service, int orgId, String domain, boolean sync) {
        this.orgId = orgId;
        this.domain = domain;
        this.sync = sync;
    }
    
    @Override
    public void run() {
        deleted = new OrganizationManager().deleteOrganization(orgId);
        
        if(!deleted)
            Log2.warn("Fail on delete organization: " + orgId);
        else
            IdSequence.reset();
        
        if(!sync) {
            int code = deleted ? 'd' : 'e';
            ProgressReporter.getInstance().report(domain, (char) code);
        }
    }
}
