/*
 * Creates an organization and reports the outcome for its domain as a single character code
 * through ProgressReporter. It first checks an optional Google id token, then creates the
 * organization and runs OrganizationHooks in one transaction. On success it either restores the
 * organization from an existing backup folder for the domain or, when the email is not trusted,
 * stores a confirmation token and may send an activation email. The fields hold the request values
 * captured by the constructor, and run is the only method.
 */
package app.admin;

import com.vp.vpserver.server.model.VPOrganization;
import com.vp.vpserver.server.model.VPOrganizationDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;

import java.io.File;
import java.util.List;

import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.GoogleAuthUtil;
import app.project.InstanceConfig;

import app.config.OrganizationManager;
import app.config.ProgressReporter;
import app.hooks.OrganizationHooks;

import common.util.IdGenerator;
import core.log.Log2;

class CreateOrganizationTask implements Runnable {
    private final int orgId;
    private final String name;
    private final String domain;
    private final String workspaceId;
    private final String manager;
    private final String email;
    private final String hashedPassword;
    private final boolean emailTrusted;
    private final boolean sendConfirmation;
    private final String product;
    private String googleIdToken;
    private boolean eval;
    private boolean academic;
    private boolean onlineAcademic;
    private long expiryDate;
    /**
     * Null unless the organization is online academic.
     */
    private List<String> emailDomains;
    private String type;
    private boolean anonymous;
    
    public CreateOrganizationTask(CreateOrganizationService service, int orgId, String name, String domain, String workspaceId, String manager, String email, String hashedPassword, String googleIdToken, String product, boolean emailTrusted, boolean sendConfirmation, String type, boolean eval, boolean onlineAcademic, boolean academic, boolean anonymous, long expiryDate, List emailDomains) {
        this.orgId = orgId;
        this.name = name;
        this.domain = domain;
        this.workspaceId = workspaceId;
        this.manager = manager;
        this.email = email;
        this.hashedPassword = hashedPassword;
        this.googleIdToken = googleIdToken;
        this.product = product;
        this.emailTrusted = emailTrusted;
        this.sendConfirmation = sendConfirmation;
        this.type = type;
        this.eval = eval;
        this.onlineAcademic = onlineAcademic;
        this.academic = academic;
        this.anonymous = anonymous;
        this.expiryDate = expiryDate;
        this.emailDomains = emailDomains;
    }
    
    @Override
    public void run() {
        char code = 'q';
        boolean success = true;
        
        String googleEmail = null;
        // A non-empty token must resolve to a Google email. If it does not, creation is skipped
        // entirely and the code becomes e.
        if(googleIdToken != null && googleIdToken.length()>0) {
            googleEmail = GoogleAuthUtil.getGoogleEmail(googleIdToken);
            if(googleEmail == null) {
                success = false;
                Log2.warn("Fail on create organization: " + orgId + ", " + domain + ", " + name + ", " + manager + " (" + email + "), invalid google id token.");
            }
        }
        
        if(success) {
            PersistentTransaction transaction = null;
            try {
                transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
                
                // createOrganization's boolean result becomes success, but the hooks still run and
                // the transaction still commits when it returns false.
                success = new OrganizationManager().createOrganization(orgId, name, domain, workspaceId, manager, email, emailTrusted, hashedPassword, googleEmail, this.type, this.eval, this.product, this.onlineAcademic, this.academic, this.anonymous, this.expiryDate, this.emailDomains);
                OrganizationHooks.update();
                OrganizationHooks.flush();
                
                transaction.commit();
            } catch(Throwable e) {
                success = false;
                Log2.error(e);
                Log2.warn("Fail on create organization: " + orgId + ", " + domain + ", " + name + ", " + manager + " (" + email + ")");
                if(transaction != null) { try { transaction.rollback(); } catch(PersistentException e1) { Log2.error(e1); } }
            }
        }
        // Code r marks success and e failure; h may replace r below when a backup restore fails.
        if(success) {
            code = 'r';
        } else{
            code = 'e';
        }
        
        if(success) {
            // A backup folder for the domain takes priority: when it exists, the activation step
            // is skipped even for untrusted emails.
            File f = OrganizationBackupService.getOrganizationFolder(domain);
            if(f.exists() && f.isDirectory()) {
                if(!RestoreOrganizationService.restoreOrganization(domain, f, orgId, manager, email, hashedPassword, googleEmail, true)) {
                    code = 'h';
                }
            }
            else if(!emailTrusted) {
                // send activation email
                PersistentTransaction transaction = null;
                try {
                    transaction = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
                    // The organization is taken from InstanceConfig rather than loaded by orgId,
                    // so this step depends on it being current here. The token is committed before
                    // sending, so the link in the email refers to a stored token.
                    VPOrganization org = InstanceConfig.getCurrentOrganization();
                    org.setConfirmationToken(IdGenerator.generate());
                    VPOrganizationDAO.save(org);
                    transaction.commit();
                    
                    if(sendConfirmation) 
                        CreateOrganizationService.sendActivationEmail(manager, email, this.type);
                } catch(Throwable e) {
                    // A failure in the token or email step is logged and rolled back but leaves
                    // the reported code at r.
                    Log2.error(e);
                    if(transaction != null) { try { transaction.rollback(); } catch(PersistentException e1) { Log2.error(e1); } }
                }
            }
        }
        
        // Reported once per run, whichever path was taken.
        ProgressReporter.getInstance().report(domain, code);
    }
}
